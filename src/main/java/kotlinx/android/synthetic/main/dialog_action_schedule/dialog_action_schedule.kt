/*
 * Extension properties that let a Fragment reach the schedule dialog's two headers, down button,
 * schedule list, repeats list and repeats layout by id. Each read calls requireView(), so it
 * throws while the fragment has no view, and it searches the tree afresh every time.
 */
package kotlinx.android.synthetic.main.dialog_action_schedule

import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R

val Fragment.scheduleHeader get() = requireView().findViewById<TextView>(R.id.scheduleHeader)
val Fragment.repeatsHeader get() = requireView().findViewById<TextView>(R.id.repeatsHeader)
val Fragment.buttonDown get() = requireView().findViewById<ImageButton>(R.id.buttonDown)
val Fragment.scheduleListView get() = requireView().findViewById<ListView>(R.id.scheduleListView)
val Fragment.repeatsRecyclerView get() = requireView().findViewById<RecyclerView>(R.id.repeatsRecyclerView)
val Fragment.repeatsLayout get() = requireView().findViewById<View>(R.id.repeatsLayout)
