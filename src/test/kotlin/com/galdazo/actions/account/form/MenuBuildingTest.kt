/*
 * Checks the settings menus built from stored preferences, with no screen, by taking the first
 * value each menu stream emits. Each test first writes preferences through putPreferenceInt or
 * setTheme, then reads the built rows' ids or checked values.
 */
package com.galdazo.actions.account.form

import com.galdazo.actions.account.form.field.darkModeSetting
import com.galdazo.actions.account.form.field.generalMenuPrefOnceAndStream
import com.galdazo.actions.account.form.field.listsEdgeSetting
import com.galdazo.actions.account.form.permission.calendarMenuItemsOnceAndStream
import com.galdazo.actions.account.form.permission.showEventsItem
import com.galdazo.actions.settings.menu.actionsPrefsMenuOnceAndStream
import com.galdazo.actions.settings.menu.itemOrder
import com.galdazo.actions.settings.menu.swipeItem
import com.galdazo.actions.sync.ThemePreferences.setTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MenuBuildingTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesMenuListsTheFourSections() {
        assertEquals(listOf("GENERAL", "ACTIONS", "SOUNDS", "CALENDAR"),
                preferencesMenuOnceAndStream().blockingFirst().menuItems!!.map { it.id })
    }

    @Test
    fun checkboxRowsCarryStoredValueOrMenuDefault() {
        // A checkbox row's checked value is 0 or 1. With nothing stored the two rows read [0, 1];
        // after 1 is stored under swipeItem's id they read [1, 1].
        assertEquals(listOf(0, 1), actionsPrefsMenuOnceAndStream(context, itemOrder).blockingFirst().menuItems!!.map { it.checked })
        putPreferenceInt(context, swipeItem.id, 1)
        assertEquals(listOf(1, 1), actionsPrefsMenuOnceAndStream(context, itemOrder).blockingFirst().menuItems!!.map { it.checked })
    }

    @Test
    fun generalMenuReadsThemeAndEdgeSwipe() {
        setTheme(context, "DARK")
        putPreferenceInt(context, listsEdgeSetting.id, 1)
        val items = generalMenuPrefOnceAndStream(context).blockingFirst().menuItems!!
        // The DARK theme shows as 1 on the dark mode row and the stored edge swipe as 1 on its
        // row. The RESET_HEADER row reads 0.
        assertEquals(1, items.first { it.id == darkModeSetting.id }.checked)
        assertEquals(1, items.first { it.id == listsEdgeSetting.id }.checked)
        assertEquals(0, items.first { it.id == "RESET_HEADER" }.checked)
    }

    @Test
    fun calendarMenuWithoutPermissionHasOnlyTheShowEventsRow() {
        // No READ_CALENDAR grant is made in this test, so the menu holds only the show events row.
        assertEquals(listOf(showEventsItem.id), calendarMenuItemsOnceAndStream().blockingFirst().menuItems!!.map { it.id })
    }
}
