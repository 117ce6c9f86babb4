package com.galdazo.actions.ui.colorselector.layout

import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import org.jbox2d.callbacks.ContactImpulse as b_2
import org.jbox2d.callbacks.ContactListener as c_2
import org.jbox2d.collision.shapes.ShapeType as g_2
import org.jbox2d.dynamics.contacts.Contact as d_2

/**
 * Registered on the world in setupEngine. Only one contact callback does anything; the other three
 * are empty.
 */
internal class CollisionListener internal constructor() : c_2 {
    override fun endContact(contact: d_2?) {}

    // Plays the collision sound when the contact involves a circle shape.
    override fun beginContact(contact: d_2?) {
        // A null contact gives a null type, so no sound plays.
        val type = contact?.fixtureA?.type
        if (type == g_2.CIRCLE) {
            SoundPlayer.playSound(SoundEffect.ColorScreenBubbleCollisionFast)
        }
    }

    override fun preSolve(contact: d_2?, manifold: org.jbox2d.collision.Manifold?) {}

    override fun postSolve(contact: d_2?, impulse: b_2?) {}
}
