package com.galdazo.actions.ui.lists.colours

/**
 * One cell of the colour grid: the THEME_COLOR_MAP key and its background colour.
 */
data class ColourItem(val key: String, val colour: Int)
