/*
 * The same list details lookups keyed on a View rather than a Fragment, so an inflated dialog view
 * is searched directly; an absent id gives null.
 */
package kotlinx.android.synthetic.main.dialog_list_details.view

import android.view.View
import android.widget.Button
import com.galdazo.actions.release.R
import com.galdazo.actions.util.KeyboardEditText

val View.editTextListTitle get() = findViewById<KeyboardEditText>(R.id.editTextListTitle)
val View.spacerViewTop get() = findViewById<View>(R.id.spacerViewTop)
val View.buttonDown get() = findViewById<Button>(R.id.buttonDown)
