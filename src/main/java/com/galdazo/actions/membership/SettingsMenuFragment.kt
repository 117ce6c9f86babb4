/*
 * Root settings menu, which has no title. Its list uses an LTR layout manager and a
 * SettingsListAdapter fed by mainMenuFlow, and each tapped item's id is mapped to a settings
 * fragment that is pushed with navigateTo.
 */
package com.galdazo.actions.membership

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.auth.MembershipOptionsFragment
import com.galdazo.actions.account.form.SettingsPreferencesFragment
import com.galdazo.actions.search.SearchFragment
import com.galdazo.actions.util.LTRLinearLayoutManager
import mu.KLogging

/**
 * SettingsMenuFragment
 *
 * Just Lists Menu Items
 *
 */
class SettingsMenuFragment: SettingsFragment() {

    override fun getTitle(): String? {
        return null
    }

    // Fragment lifecycle

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Clearing the touch listener removes the swipe-back and safe-area handling that the base
     * class installed in setupBackButton.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // item layout
        val menuItems: RecyclerView = requireView().findViewById(ViewIds.menu)
        val layoutManager = LTRLinearLayoutManager(requireContext())
        menuItems.layoutManager = layoutManager

        // listeners
        view.setOnTouchListener(null)

        requireView().findViewById<RecyclerView>(ViewIds.menu).adapter = SettingsListAdapter(resources, ::mainMenuFlow).apply {

            setItemClickListener { menuItem, position ->
                openMenuItem(menuItem)
            }
        }
    }

    /**
     * For example, "HELP" pushes a new HelpFragment. "ON_BOARDING" only plays the push sound and
     * notifies the navigator, and any unknown id does nothing, because a null result skips
     * navigateTo.
     */
    private fun openMenuItem(menuItem: MenuItem) {
        val nextFragment: SettingsFragment? = when (menuItem.id) {
            "SEARCH" -> SearchFragment()
            "ACCOUNT" -> AccountFragment()
            "ON_BOARDING" -> { pushAnimated(); null }
            "PREFERENCES" -> SettingsPreferencesFragment()
            "HELP" -> HelpFragment()
            "ABOUT" -> AboutFragment()
            "ACCOUNT_STATUS" -> MembershipOptionsFragment()
            else -> null
        }

        nextFragment?.let { navigateTo(nextFragment) }
    }

    companion object : KLogging()
}
