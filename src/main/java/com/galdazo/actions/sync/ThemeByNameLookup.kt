/*
 * Maps a theme name to its Theme in THEME_COLOR_MAP_DEFAULT, falling back to DEFAULT_THEME for
 * unknown names.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP_DEFAULT
import com.galdazo.actions.model.Theme

object ThemeByNameLookup : (String) -> Theme {
    override fun invoke(name: String): Theme = THEME_COLOR_MAP_DEFAULT[name] ?: DEFAULT_THEME
}
