/*
 * The nested settings page's menu RecyclerView; it has the same id as the general page's menu but
 * sits in its own package.
 */
package kotlinx.android.synthetic.main.fragment_settings_nested

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R

val Fragment.menu: RecyclerView get() = requireView().findViewById(R.id.menu)
