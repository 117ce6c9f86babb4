/*
 * Fragment properties for the list details dialog's title field and down button, looked up through
 * requireView() on every read.
 */
package kotlinx.android.synthetic.main.dialog_list_details

import android.widget.Button
import androidx.fragment.app.Fragment
import com.galdazo.actions.release.R
import com.galdazo.actions.util.KeyboardEditText

val Fragment.editTextListTitle get() = requireView().findViewById<KeyboardEditText>(R.id.editTextListTitle)
val Fragment.buttonDown get() = requireView().findViewById<Button>(R.id.buttonDown)
