/*
 * Steps the JBox2D world once per draw call and paints each child of the layout at its body's
 * position. draw advances the world a fixed 1/60 s with 8 velocity and 3 position iterations, so
 * simulation speed follows the frame rate. It then dispatches each child by its BubbleType and
 * invalidates the view, which schedules the next draw and keeps the loop running. Physics
 * coordinates become pixels by scaling with scaleUnit of the view width, with y taken against the
 * view height. Children whose body is still null are skipped, and circles require the view to be a
 * ColorSelectorLayout.
 */
package com.galdazo.actions.ui.colorselector.render

import android.graphics.Canvas
import android.view.ViewGroup
import com.galdazo.actions.ui.colorselector.physics.BubbleType
import com.galdazo.actions.ui.colorselector.physics.BubbleView
import com.galdazo.actions.bubbles.physics.bodies.BoundaryBubbleView
import com.galdazo.actions.ui.colorselector.circle.CircleView
import com.galdazo.actions.ui.colorselector.circle.scaleUnit
import com.galdazo.actions.ui.colorselector.layout.ColorSelectorLayout
import com.galdazo.actions.ui.colorselector.physics.multiply
import com.galdazo.actions.ui.colorselector.physics.rangeFrom
import com.galdazo.actions.ui.colorselector.physics.subtractFromInt
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.World

class CanvasRenderer(private val world: World, private val view: ViewGroup) {

    fun draw(canvas: Canvas) {
        world.step(1 / 60f, 8, 3)
        for (i in view.childCount.rangeFrom(0)) {
            // Every child must be a BubbleView, or this cast throws ClassCastException.
            val bubble = view.getChildAt(i) as BubbleView

            when (bubble.type) {
                BubbleType.BOUNDARY -> drawBoundary(canvas, bubble, view)
                BubbleType.CIRCLE -> drawCircle(canvas, bubble, view, i)
            }
        }

        view.invalidate()
    }


    /**
     * Draws a rectangle of the boundary view's own pixel width and height, centered on its body's
     * position.
     */
    private fun drawBoundary(canvas: Canvas, bubble: BubbleView, view: ViewGroup) {
        val boundary = bubble as BoundaryBubbleView
        val body = boundary.body
        body?.run {
            canvas.drawRect(position.x.multiply(scaleUnit(view.width)) - boundary.width/2,
                    position.y.multiply(scaleUnit(view.width)).subtractFromInt(view.height) - boundary.height/2,
                    position.x.multiply(scaleUnit(view.width)) + boundary.width/2,
                    position.y.multiply(scaleUnit(view.width)).subtractFromInt(view.height) + boundary.height/2,
                    boundary.paint)
        }
    }

    private fun drawCircle(canvas: Canvas, bubble: BubbleView, view: ViewGroup, index: Int) {
        val circle = bubble as CircleView
        val body = circle.body
        body?.run {
            val colorSelector = view as ColorSelectorLayout
            // A dragged circle is clamped with positionInBounds and drawn at the view's top-left
            // plus its radius, i.e. the view's center, rather than from the body's position; e.g.
            // x 100 with a 60 px radius centers it at 160.
            if (circle == colorSelector.circleBeingDragged) {
                // Only position in bounds when the circle is being dragged by the user.
                colorSelector.positionInBounds(this, circle)

                val radius = circle.bodyRadius.multiply(scaleUnit(colorSelector.width))
                canvas.drawCircle(
                        circle.x + radius,
                        circle.y + radius,
                        radius * circle.radiusScaleFactor,
                        circle.paint
                )
            } else {
                val radius = circle.bodyRadius.multiply(scaleUnit(colorSelector.width))
                val x = (position?.x ?: 0f).multiply(scaleUnit(colorSelector.width))
                val y = (position?.y ?: 0f).multiply(scaleUnit(colorSelector.width)).subtractFromInt(colorSelector.height)

                // Offsets are computed against the current left and top so the view ends up
                // centered on the body, keeping its bounds in step with the physics position; e.g.
                // x 300, radius 60, left 200 moves it 40 px to left 240.
                circle.offsetLeftAndRight((x - radius).toInt() - circle.left)
                circle.offsetTopAndBottom((y - radius).toInt() - circle.top)

                // Pushes the body by the circle's attraction force on every frame.
                this.applyForceToCenter(Vec2(circle.attractionForceX, circle.attractionForceY))

                canvas.drawCircle(
                        x,
                        y,
                        radius * circle.radiusScaleFactor,
                        circle.paint
                )
            }
        }
    }
}
