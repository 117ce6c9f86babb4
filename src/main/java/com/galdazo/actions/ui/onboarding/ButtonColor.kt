/*
 * Holds background and arrow colours as strings and parses them with Color.parseColor on every
 * read, which throws for unparseable strings; the extension properties expose the same values
 * property-style.
 */
package com.galdazo.actions.ui.onboarding

import android.graphics.Color

data class ButtonColor(private val background: String, private val arrow: String){
    fun getBackgroundColor() = Color.parseColor(background)
    fun getArrowColor() = Color.parseColor(arrow)
}

val ButtonColor.backgroundColor get() = getBackgroundColor()
val ButtonColor.arrowColor get() = getArrowColor()
