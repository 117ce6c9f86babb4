/*
 * A physics boundary view whose only job is to own a static JBox2D box body. createBody waits for
 * the view's first global layout before it builds that body and stores it in body, so body stays
 * null until then.
 */
package com.galdazo.actions.bubbles.physics.bodies

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewTreeObserver

import com.galdazo.actions.ui.colorselector.physics.BubbleType
import com.galdazo.actions.ui.colorselector.physics.BubbleView

import org.jbox2d.collision.shapes.PolygonShape
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.Body
import org.jbox2d.dynamics.BodyDef
import org.jbox2d.dynamics.BodyType
import org.jbox2d.dynamics.FixtureDef
import org.jbox2d.dynamics.World

internal class BoundaryBubbleView(context: Context) : BubbleView(context) {

    internal val paint = Paint()

    override var body: Body? = null
    override val type: BubbleType = BubbleType.BOUNDARY

    init {
        paint.color = Color.parseColor("#00000000")
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
    }

    fun createBody(world: World, position: Vec2, size: Vec2) {
        // The listener removes itself after its first run, so each call to createBody adds at most
        // one body to the world.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val shape = PolygonShape()
            // setAsBox takes half extents, so size holds half the width and height: a size of (2,
            // 1) gives a 4 by 2 box.
            shape.setAsBox(size.x, size.y)

            val fixtureDef = FixtureDef()
            fixtureDef.shape = shape
            fixtureDef.friction = 0.3F
            fixtureDef.restitution = 0.5F
            fixtureDef.density = 0.01F

            val bodyDef = BodyDef()
            bodyDef.type = BodyType.STATIC
            bodyDef.position = Vec2(position.x, position.y)

            val createdBody = world.createBody(bodyDef)
            createdBody.createFixture(fixtureDef)
            body = createdBody

            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        })
    }
}
