/*
 * Resolves the current Theme by reading preferences on each call. A stored DARK mode looks up
 * "DarkMode". Any other mode, LIGHT or AUTO, looks up the stored light colour, which defaults to
 * "White".
 */
package com.galdazo.actions.sync

import android.content.Context
import com.galdazo.actions.model.Theme
import com.galdazo.actions.sync.ThemePreferences.getLightThemeColor
import com.galdazo.actions.sync.ThemePreferences.getTheme
import com.galdazo.actions.sync.ThemePreferences.getThemeLookup

object DarkModeThemeResolver : (Context) -> Theme {
    override fun invoke(c: Context) = getThemeLookup().invoke(if (getTheme(c) == ThemeMode.DARK.value)
        "DarkMode"
    else getLightThemeColor(c))
}
