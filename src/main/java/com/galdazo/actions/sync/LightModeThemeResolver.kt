package com.galdazo.actions.sync

import android.content.Context
import com.galdazo.actions.model.Theme
import com.galdazo.actions.sync.ThemePreferences.getLightThemeColor
import com.galdazo.actions.sync.ThemePreferences.getTheme
import com.galdazo.actions.sync.ThemePreferences.getThemeLookup

// Resolves to the dark theme unless dark mode is the stored theme
object LightModeThemeResolver : (Context) -> Theme {
    /**
     * The condition is the negation of DarkModeThemeResolver's, so LIGHT and AUTO select
     * "DarkMode".
     */
    override fun invoke(c: Context) = getThemeLookup().invoke(if (getTheme(c) != ThemeMode.DARK.value)
        "DarkMode"
    else getLightThemeColor(c))
}
