/*
 * Reads, writes and observes the theme mode, the light colour and the sign-in nag date, all in one
 * private preferences file. Synchronous getters serve the theme resolvers. The Rx streams built on
 * the same file emit again whenever the matching setter writes. Setters use apply, so memory
 * updates at once while the disk write happens in the background.
 */
package com.galdazo.actions.sync

import android.content.Context
import android.content.SharedPreferences
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP_DEFAULT
import com.galdazo.actions.model.Theme
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.combineLatest
import java.util.Date

object ThemePreferences {
/**
 * A null name and an unknown name both give DEFAULT_THEME.
 */
fun getThemeByName(name: String?) = name?.let {
    THEME_COLOR_MAP_DEFAULT[it] ?: DEFAULT_THEME
} ?: DEFAULT_THEME

@JvmField val lightModeThemeResolver: (Context) -> Theme = LightModeThemeResolver

fun getLightModeThemeResolver() = lightModeThemeResolver

@JvmField val darkModeThemeResolver: (Context) -> Theme = DarkModeThemeResolver

fun getDarkModeThemeResolver() = darkModeThemeResolver

private fun createThemeLookup(): (String) -> Theme = ThemeByNameLookup

fun getThemeLookup() = createThemeLookup()

/**
 * With nothing stored, the default of 0 gives the Date at the Unix epoch.
 */
fun getSignInNagDate(c: Context): Date =
        Date(c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
                .getLong("com.galdazo.actions.SIGN_IN_NAG_DATE", 0L))

fun setSignInNagDate(c: Context, d: Date) = c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE).edit()
        .putLong("com.galdazo.actions.SIGN_IN_NAG_DATE", d.time)
        .apply()

fun getLightThemeColor(c: Context) = readLightThemeColor(c)

/**
 * The elvis fallback covers the nullable platform return type of getString.
 */
private fun readLightThemeColor(c: Context) = c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        .getString("com.galdazo.actions.LIGHT_THEME_COLOR", "White") ?: "White"

fun setLightThemeColor(c: Context, color: String) = c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE).edit()
        .putString("com.galdazo.actions.LIGHT_THEME_COLOR", color)
        .apply()

/**
 * Emits a theme name once both sources have emitted, then again whenever the mode or the light
 * colour changes; DarkModeOverrideMapper chooses the name.
 */
fun observeDarkModeTheme(c: Context): Flowable<String> = darkModeOnceAndStream(c).combineLatest(
        observeLightThemeColor(c))
        .map(DarkModeOverrideMapper)

/**
 * RxSharedPreferences emits the current value on subscription and then every change; LATEST
 * backpressure drops intermediate values if the consumer lags.
 */
private fun observeLightThemeColor(c: Context): Flowable<String> = RxSharedPreferences.create(getPreferences(c))
        .getString("com.galdazo.actions.LIGHT_THEME_COLOR", "White")
        .asObservable()
        .toFlowable(BackpressureStrategy.LATEST)

fun getTheme(c: Context) = readTheme(c)

/**
 * Defaults to LIGHT when no mode is stored.
 */
private fun readTheme(c: Context): String = c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        .getString("com.galdazo.actions.THEME", ThemeMode.LIGHT.value)
        ?: ThemeMode.LIGHT.value

fun setTheme(c: Context, theme: String) = c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE).edit()
        .putString("com.galdazo.actions.THEME", theme)
        .apply()

/**
 * Emits the raw stored mode string, current value first, defaulting to LIGHT.
 */
fun darkModeOnceAndStream(c: Context): Flowable<String> = RxSharedPreferences.create(getPreferences(c))
        .getString("com.galdazo.actions.THEME", ThemeMode.LIGHT.value)
        .asObservable()
        .toFlowable(BackpressureStrategy.LATEST)

/**
 * This is the same file every other accessor uses, so Rx streams created from it observe their
 * writes.
 */
fun getPreferences(c: Context): SharedPreferences =
        c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
}
