/*
 * Shows the action settings as a list built from the preference menu stream and writes a toggled
 * row back to its preference. onViewCreated sets a left-to-right list layout and gives the adapter
 * a factory for the stream, so the stream is built only when the adapter calls it. Row clicks go
 * to onItemToggled, which picks a handler by item id. The stream function and both handlers are
 * open values, so a subclass can swap them out.
 */
package com.galdazo.actions.settings.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsListAdapter
import com.galdazo.actions.account.form.putPreferenceInt
import com.galdazo.actions.util.LTRLinearLayoutManager
import io.reactivex.Flowable
import mu.KLogging

open class ActionsSettingsFragment : SettingsFragment() {

    open val menuStreamFunction = ::actionsPrefsMenuOnceAndStream
    /**
     * Stores the clicked position under the item's id; context!! throws if the fragment is no
     * longer attached when the click arrives.
     */
    open val swipeToggleHandler = { position: Int ->
        putPreferenceInt(context!!, swipeItem.id, position)
    }
    open val colouredToggleHandler = { position: Int ->
        putPreferenceInt(context!!, colouredItem.id, position)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.menu).apply {
            layoutManager = LTRLinearLayoutManager(context)
            adapter = SettingsListAdapter(resources, createMenuStream()).apply {
                setItemClickListener { item: MenuItem, position: Int? -> onItemToggled(item, position) }
            }
        }
    }

    private fun onItemToggled(item: MenuItem, position: Int?) {
        // A null position changes nothing, and ids other than the two known items are skipped.
        position?.let { p ->
            when (item.id) {
                swipeItem.id -> swipeToggleHandler(p)
                colouredItem.id -> colouredToggleHandler(p)
            }
        }
    }

    private fun createMenuStream(): () -> Flowable<MenuItemsDiff> {
        // itemOrder serves as the defaults, and context is read only when the lambda runs.
        return { menuStreamFunction(context!!, itemOrder) }
    }

    override fun getTitle(): String {
        return resources.getString(R.string.actions_settings)
    }

    companion object : KLogging()
}
