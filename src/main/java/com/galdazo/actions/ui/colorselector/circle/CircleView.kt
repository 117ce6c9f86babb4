/*
 * Colored bubble view for the color selector, backed by a JBox2D dynamic body. spawn records the
 * theme right away but defers body creation to the next global layout pass, because forces are
 * scaled from the container's width; the listener then removes itself, so each spawn call creates
 * one body. Each circle receives a random one-off push, optionally delayed 450 ms, plus a small
 * attraction force that CanvasRenderer applies every frame. The fixture's userData points back to
 * this view, linking the body to its circle.
 */
package com.galdazo.actions.ui.colorselector.circle

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.model.Theme
import com.galdazo.actions.ui.colorselector.physics.BubbleType
import com.galdazo.actions.ui.colorselector.physics.BubbleView
import com.galdazo.actions.ui.colorselector.physics.divide
import com.galdazo.actions.ui.colorselector.physics.toSign
import org.jbox2d.collision.shapes.CircleShape
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body
import org.jbox2d.dynamics.BodyDef
import org.jbox2d.dynamics.BodyType
import org.jbox2d.dynamics.FixtureDef
import org.jbox2d.dynamics.World
import kotlin.random.Random

class CircleView(context: Context) : BubbleView(context) {

    /**
     * Starts black and is recolored to the theme's action card color at layout.
     */
    internal val paint = Paint().apply {
        color = Color.parseColor("#000000")
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    var attractionForceX = 0.0f
    var attractionForceY = 0.0f
    /**
     * Scales only the drawn radius; the physics fixture keeps radius.
     */
    var radiusScaleFactor = 1f
    /**
     * In physics units; CanvasRenderer multiplies by scaleUnit of the container width to get
     * pixels.
     */
    var bodyRadius = 0f
    var theme: Theme = THEME_COLOR_MAP["White"]!!
    override var body: Body? = null
    var themeId: String? = null
    override val type: BubbleType = BubbleType.CIRCLE

    fun spawn(world: World, position: Vec2, themeId: String, radius: Float, container: ViewGroup, shouldAnimate: Boolean = false) {
        // An unknown id falls back to DEFAULT_THEME, while themeId still keeps the raw id.
        this.theme = THEME_COLOR_MAP[themeId] ?: DEFAULT_THEME
        this.themeId = themeId
        viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        paint.color = theme.actionCardColor
                        bodyRadius = radius
                        // Both axes use the same width-derived magnitude; only the toSign factor,
                        // drawn separately per axis, differs.
                        attractionForceX = divide(0.025f, scaleUnit(container.width)) * (Random.nextBoolean().toSign())
                        attractionForceY = divide(0.025f, scaleUnit(container.width)) * (Random.nextBoolean().toSign())

                        // Dynamic body at the given position with a circular fixture that points back to this view.
                        val b2Body = BodyDef()
                        b2Body.type = BodyType.DYNAMIC
                        b2Body.position = position
                        val body = world.createBody(b2Body)

                        val b2Shape = CircleShape()
                        // Radius in physics units, matching bodyRadius.
                        b2Shape.m_radius = radius

                        val b2Fd = FixtureDef()
                        b2Fd.shape = b2Shape
                        b2Fd.userData = this@CircleView
                        b2Fd.friction = 0.3f
                        // High restitution makes circles bounce off each other and the boundaries.
                        b2Fd.restitution = 0.9f
                        // Low density keeps each body's mass small, so small forces still move it.
                        b2Fd.density = 0.01f

                        // Each component is an integer pixel offset drawn from [-width/4,
                        // width/4), e.g. -250 to 249 for a 1000 px container, then scaled by
                        // scaleUnit; widths under 4 px make the range empty and nextInt throws.
                        val appliedForce = Vec2(
                                divide(Random.nextInt((-container.width / 4), (container.width / 4)).toFloat(), scaleUnit(container.width)),
                                divide(Random.nextInt((-container.width / 4), (container.width / 4)).toFloat(), scaleUnit(container.width)))

                        if (shouldAnimate) {
                            // Handler() binds to the calling thread's looper, here the one running
                            // layout callbacks.
                            Handler().postDelayed(
                                    { body.applyForceToCenter(appliedForce) },
                                    450)
                        } else {
                            body.applyForceToCenter(appliedForce)
                        }

                        body.createFixture(b2Fd)
                        // Assigning body is what makes CanvasRenderer start drawing and moving
                        // this circle; it skips views whose body is still null.
                        this@CircleView.body = body
                        // Damping bleeds off speed that the constant per-frame attraction would
                        // otherwise keep adding.
                        body.linearDamping = 0.5f
                        // Removed so the body is created only once per spawn call.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
    }
}
