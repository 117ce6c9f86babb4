/*
 * Base view type that pairs each bubble with its JBox2D body and kind.
 */
package com.galdazo.actions.ui.colorselector.physics

import android.content.Context
import android.view.View

import org.jbox2d.dynamics.Body

abstract class BubbleView(context: Context) : View(context) {
    abstract val body: Body?
    abstract val type: BubbleType
}
