/*
 * Shows the top-level preferences list and opens the matching settings screen when a section is
 * tapped. onViewCreated gives the RecyclerView an adapter that takes preferencesMenuOnceAndStream
 * as its source of menu diffs. The click listener sends each tapped item to showSection, which
 * compares its id with the four section items from SettingsMenu.
 */
package com.galdazo.actions.account.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsListAdapter
import com.galdazo.actions.account.form.field.GeneralSettingsFragment
import com.galdazo.actions.settings.menu.ActionsSettingsFragment
import com.galdazo.actions.account.form.permission.CalendarSettingsFragment
import com.galdazo.actions.settings.sounds.SoundSettingsFragment
import com.galdazo.actions.util.LTRLinearLayoutManager
import mu.KLogging

class SettingsPreferencesFragment : SettingsFragment() {
    companion object : KLogging()

    override fun getTitle(): String {
        return resources.getString(R.string.preferences)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView works here because onViewCreated runs after onCreateView has returned the
        // inflated layout, which must contain ViewIds.menu.
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.menu)
        val layoutManager = LTRLinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        // The adapter receives a function reference rather than a running stream, so it controls
        // when the menu is built and subscribed.
        val adapter = SettingsListAdapter(recyclerView.resources, ::preferencesMenuOnceAndStream)
        // The position argument is ignored; only the item decides the destination.
        adapter.setItemClickListener { item: MenuItem, _: Int? -> showSection(item) }
        recyclerView.adapter = adapter
    }

    /**
     * Matches by id rather than by instance, so copies of a section item still navigate. An id
     * matching no section does nothing.
     */
    private fun showSection(item: MenuItem) {
        when {
            item.id == generalSection.id -> {
                navigateTo(GeneralSettingsFragment())
            }
            item.id == actionsSection.id -> {
                navigateTo(ActionsSettingsFragment())
            }
            item.id == soundsSection.id -> {
                navigateTo(SoundSettingsFragment())
            }
            item.id == calendarSection.id -> {
                navigateTo(CalendarSettingsFragment())
            }
        }
    }
}
