/*
 * Plays a short collision sound from the physics world's contact callbacks, which the color
 * selector layout registers on its world; only the begin callback does anything.
 */
package com.galdazo.actions.ui.colorselector.layout

import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import org.jbox2d.callbacks.ContactImpulse
import org.jbox2d.callbacks.ContactListener
import org.jbox2d.collision.Manifold
import org.jbox2d.collision.shapes.ShapeType
import org.jbox2d.dynamics.contacts.Contact

internal class CollisionListener internal constructor() : ContactListener {
    override fun endContact(contact: Contact?) {}

    // Plays the collision sound when the contact involves a circle shape.
    override fun beginContact(contact: Contact?) {
        // Only fixtureA is inspected, so the sound depends on the first fixture of the pair; a
        // null contact or fixture gives a null type and no sound.
        val type = contact?.fixtureA?.type
        if (type == ShapeType.CIRCLE) {
            SoundPlayer.playSound(SoundEffect.ColorScreenBubbleCollisionFast)
        }
    }

    override fun preSolve(contact: Contact?, manifold: Manifold?) {}

    override fun postSolve(contact: Contact?, impulse: ContactImpulse?) {}
}
