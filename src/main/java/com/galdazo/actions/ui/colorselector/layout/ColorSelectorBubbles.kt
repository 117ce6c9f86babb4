/*
 * Builds the physics scene for the color selector. addBorders gives each of the four layout edges
 * a zero-thickness BoundaryBubbleView with a body in the world, and addThemeCircles spawns one
 * CircleView per THEME_COLOR_MAP entry, each with a grow animation on its radius scale. Pixel
 * positions become world positions by going through divide with scaleUnit(layout.width), so both
 * axes share the width-based scale. Both functions read width and height, so they must run after
 * the layout has been measured.
 */
package com.galdazo.actions.ui.colorselector.layout

import android.animation.ValueAnimator
import android.widget.RelativeLayout
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.bubbles.physics.bodies.BoundaryBubbleView
import com.galdazo.actions.ui.colorselector.circle.CircleView
import com.galdazo.actions.ui.colorselector.circle.scaleUnit
import com.galdazo.actions.ui.colorselector.physics.divide
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.World
import kotlin.random.Random

/**
 * Both bounds are truncated to Int and the upper one is exclusive, so it must exceed the lower
 * after truncation or Random.nextInt throws.
 */
private fun randomBetween(a: Float, b: Float): Float = Random.nextInt(a.toInt(), b.toInt()).toFloat()

/**
 * Each edge passes createBody a point on that edge and a second vector whose only nonzero part
 * runs along the edge: first the top at y 0, then left, right, and finally the one at y equal to
 * height.
 */
fun addBorders(layout: ColorSelectorLayout, world: World) {
    var boundaryBubble = BoundaryBubbleView(layout.context)
    var position = (layout.width / 2f).divide(scaleUnit(layout.width))
    boundaryBubble.createBody(world,
            Vec2(
                    position,
                    0f
            ),
            Vec2(
                    position,
                    0f
            )
    )
    // A zero height keeps the view as a thin line across the full width.
    boundaryBubble.layoutParams = RelativeLayout.LayoutParams(layout.width, 0)
    layout.addView(boundaryBubble)

    // left
    boundaryBubble = BoundaryBubbleView(layout.context)
    position = (layout.height / 2f).divide(scaleUnit(layout.width))
    boundaryBubble.createBody(world,
            Vec2(
                    0f,
                    (layout.height / 2f).divide(scaleUnit(layout.width))
            ),
            Vec2(
                    0f,
                    position
            )
    )
    boundaryBubble.layoutParams = RelativeLayout.LayoutParams(0, layout.height)
    layout.addView(boundaryBubble)

    // right
    boundaryBubble = BoundaryBubbleView(layout.context)
    position = (layout.height / 2f).divide(scaleUnit(layout.width))
    boundaryBubble.createBody(world,
            Vec2(
                    layout.width.toFloat().divide(scaleUnit(layout.width)) - 0f,
                    (layout.height / 2f).divide(scaleUnit(layout.width))
            ),
            Vec2(
                    0f,
                    position
            )
    )
    boundaryBubble.layoutParams = RelativeLayout.LayoutParams(0, layout.height)
    layout.addView(boundaryBubble)

    boundaryBubble = BoundaryBubbleView(layout.context)
    position = (layout.width / 2f).divide(scaleUnit(layout.width))
    boundaryBubble.createBody(world,
            Vec2(
                    position,
                    layout.height.toFloat().divide(scaleUnit(layout.width))
            ),
            Vec2(
                    position,
                    0f
            )
    )
    boundaryBubble.layoutParams = RelativeLayout.LayoutParams(layout.width, 0)
    layout.addView(boundaryBubble)
}

/**
 * Spawns the circle for the currently selected theme at the layout's center, passing true as the
 * last spawn argument, which the random circles omit.
 */
private fun addSelectedCircle(layout: ColorSelectorLayout, world: World, selectedThemeId: String, unit: Float, radius: Float) {
    // Create the selected circle in the center of the screen.
    val centerX = (layout.width.toFloat() / 2f).divide(scaleUnit(layout.width))
    val centerY = (layout.height.toFloat() / 2f).divide(scaleUnit(layout.width))
    val bubble = CircleView(layout.context)
    bubble.spawn(world,
            Vec2(
                    centerX,
                    centerY
            ),
            selectedThemeId,
            radius.divide(scaleUnit(layout.width)),
            layout,
            true
    )

    bubble.layoutParams = RelativeLayout.LayoutParams(unit.toInt(), unit.toInt())
    layout.addView(bubble)

    // Starting at zero keeps the circle hidden until the delayed animation begins.
    bubble.radiusScaleFactor = 0f
    val anim = ValueAnimator.ofFloat(0f, 2f, 1f)
    anim.startDelay = 300
    // Duration is delay plus 600, so 300 + 600 = 900 ms, during which the scale overshoots to 2
    // before settling at 1.
    anim.duration = anim.startDelay + 600
    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            bubble.radiusScaleFactor = animation.animatedValue as Float
        }
    })
    anim.start()
}

/**
 * With instant false the selected theme sits in the center and every other theme is scattered;
 * with instant true there is no center circle and every theme, including the selected one, is
 * scattered.
 */
fun addThemeCircles(layout: ColorSelectorLayout, world: World, selectedThemeId: String, instant: Boolean) {
    val unit = scaleUnit(layout.width)
    val radius = unit / 2

    // Create the selected circle in the center of the screen.
    if (!instant) {
        addSelectedCircle(layout, world, selectedThemeId, unit, radius)
    }

    // Create all other circles at random places around the screen.
    for ((key) in THEME_COLOR_MAP) {
        if (key == selectedThemeId && !instant) continue

        // Dividing unit by the same scale gives the margin that keeps each random center away from
        // the edges.
        val position = unit.divide(scaleUnit(layout.width))
        val randomX = randomBetween(position, layout.width.toFloat().divide(scaleUnit(layout.width)) - position)
        val randomY = randomBetween(position, layout.height.toFloat().divide(scaleUnit(layout.width)) - position)

        val bubble = CircleView(layout.context)
        bubble.spawn(world,
                Vec2(
                        randomX,
                        randomY
                ),
                key,
                radius.divide(scaleUnit(layout.width)),
                layout
        )
        bubble.layoutParams = RelativeLayout.LayoutParams(unit.toInt(), unit.toInt())

        val grow = ValueAnimator.ofFloat(0f, 1.33f, 1f)
        // Random delay of 0 to 249 ms, plus 300 ms when not instant so the scattered circles grow
        // after the center one starts; for example a draw of 120 gives a 420 ms delay and a 1020
        // ms duration.
        grow.startDelay = Random.nextLong(250) + (if (instant) 0L else 300L)
        grow.duration = grow.startDelay + 600
        grow.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                bubble.radiusScaleFactor = animation.animatedValue as Float
            }
        })
        grow.start()

        // Set after start so the circle stays invisible through the start delay instead of drawing
        // at full size.
        bubble.radiusScaleFactor = 0f
        layout.addView(bubble)
    }
}
