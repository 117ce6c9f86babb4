/*
 * Stored theme mode strings. The resolvers and mapper here compare only against DARK, so LIGHT and
 * AUTO are treated alike.
 */
package com.galdazo.actions.sync

enum class ThemeMode(val value: String) {
    LIGHT("LIGHT"), DARK("DARK"), AUTO("AUTO")
}
