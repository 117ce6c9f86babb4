/*
 * Maps a (stored theme mode, light colour) pair to a theme name, where a DARK mode overrides the
 * colour.
 */
package com.galdazo.actions.sync

import io.reactivex.functions.Function

object DarkModeOverrideMapper: Function<Pair<String, String>, String> {
    override fun apply(themeTuple: Pair<String, String>) =
            if (themeTuple.first == ThemeMode.DARK.value)
                "DarkMode"
            else themeTuple.second
}
