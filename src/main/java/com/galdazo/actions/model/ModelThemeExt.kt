/*
 * Resolves an ActionsList's colors by looking up its themeId in a fixed table that maps names to
 * Theme, and picks random theme ids from that table. Action colors go through the owning list and
 * the list goes through its Theme, so a missing list, a null themeId or an unlisted themeId gives
 * null at every step. DEFAULT_THEME, DARK_THEME and the map with DarkMode added are not read by
 * these lookups.
 */
package com.galdazo.actions.model

import java.util.Random

/**
 * This is a HashMap, so the order of its keys is not the order listed here; every entry except
 * White is built from two colors.
 */
val THEME_COLOR_MAP = hashMapOf(
    "Blank" to Theme("#B18F68", "#FFFFFF"),
    "Kraft Brown" to Theme("#B18F68", "#FFFFFF"),
    "Sunflower Yellow" to Theme("#CF9F34", "#FFFFFF"),
    "Orange Yellow" to Theme("#E78E2B", "#FFFFFF"),
    "Cadmium Orange" to Theme("#DB4319", "#FFFFFF"),
    "Red" to Theme("#BB211D", "#FFFFFF"),
    "Scarlet Red" to Theme("#9D052C", "#FFFFFF"),
    "Peach Blossom Pink" to Theme("#BB8A7F", "#FFFFFF"),
    "Fluorescent Pink" to Theme("#C41751", "#FFFFFF"),
    "Wednesday Pink" to Theme("#BD6CA7", "#FFFFFF"),
    "Mauve Purple" to Theme("#9C2B78", "#FFFFFF"),
    "Brilliant Violet" to Theme("#483C9A", "#FFFFFF"),
    "Royal Blue" to Theme("#19579d", "#FFFFFF"),
    "Antwerp Blue" to Theme("#1574B9", "#FFFFFF"),
    "Underwater Blue" to Theme("#1C95A0", "#FFFFFF"),
    "Sky Blue" to Theme("#4B9BB8", "#FFFFFF"),
    "Arctic Blue" to Theme("#9DB7D3", "#FFFFFF"),
    "Seaweed Green" to Theme("#558687", "#FFFFFF"),
    "Bonobo Green" to Theme("#1A9B7F", "#FFFFFF"),
    "Oxide Green" to Theme("#168758", "#FFFFFF"),
    "Kiwi Green" to Theme("#7B952A", "#FFFFFF"),
    "Pebble Grey" to Theme("#949380", "#FFFFFF"),
    "Bonobo Grey" to Theme("#2A454C", "#FFFFFF"),
    "Luna Black" to Theme("#191E22", "#FFFFFF"),
    "White" to Theme("#FAFAFA", "#000000", "#000000")
)

val DEFAULT_THEME = Theme("#FAFAFA", "#000000", "#000000")

val DARK_THEME = Theme("#191E22", "#FAFAFA", "#FAFAFA")

/**
 * Map plus builds a new map, so THEME_COLOR_MAP itself never gains the DarkMode entry.
 */
val THEME_COLOR_MAP_DEFAULT: Map<String, Theme> = THEME_COLOR_MAP + hashMapOf("DarkMode" to DARK_THEME)

/**
 * Null when the action has no list or the list's theme does not resolve.
 */
val Action.cardColor: Int?
    get() {
        return actionsList?.actionCardColor
    }

val ActionsList.actionCardColor: Int?
    get() {
        val theme = this.theme
        return theme?.actionCardColor
    }

val Action.cardTextColor: Int?
    get() {
        return actionsList?.textColor
    }

val ActionsList.color: Int?
    get() {
        val theme = this.theme
        return theme?.backgroundColor
    }

val ActionsList.hintTextColor: Int?
    get() {
        val theme = this.theme
        return theme?.hintTextColor
    }

val ActionsList.textColor: Int?
    get() {
        val theme = this.theme
        return theme?.textColor
    }

val ActionsList.uiColor: Int?
    get() {
        val theme = this.theme
        return theme?.uiColor
    }

val ActionsList.theme: Theme?
    get() {
        val themeId = this.themeId
        // Only THEME_COLOR_MAP is searched, so "DarkMode" or a null id gives null.
        return THEME_COLOR_MAP[themeId]
    }

// Random value within the range, both ends included
fun IntRange.random(): Int {
    // Example: 0..25 calls nextInt(26), which yields 0 to 25 after adding start. If end is below
    // start, the bound is zero or less, and nextInt throws IllegalArgumentException.
    return Random().nextInt(endInclusive + 1 - start) + start
}

fun randomThemeId(): String {
    // The upper end equals size, so with 25 entries the index runs from 0 to 25, and 25 skips
    // every key.
    val index = IntRange(0, THEME_COLOR_MAP.size).random()
    // Dropping index keys leaves the key at that position first; when none remain, White is
    // returned.
    return THEME_COLOR_MAP.keys.drop(index).firstOrNull() ?: "White"
}
