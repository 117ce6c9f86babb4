package com.galdazo.actions.ui.colorselector.layout

import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import i.c.a.b_2
import i.c.a.c_2
import i.c.b.p.g_2
import i.c.d.p.d_2

/**
 * Registered on the world in setupEngine. Only one contact callback does anything; the other three
 * are empty.
 */
internal class CollisionListener internal constructor() : c_2 {
    override fun b(contact: d_2?) {}

    // Plays the collision sound when the contact involves a circle shape.
    override fun a(contact: d_2?) {
        // A null contact gives a null type, so no sound plays.
        val type = contact?.c()?.d()
        if (type == g_2.CIRCLE) {
            SoundPlayer.playSound(SoundEffect.ColorScreenBubbleCollisionFast)
        }
    }

    override fun a(contact: d_2?, manifold: i.c.b.g_2?) {}

    override fun a(contact: d_2?, impulse: b_2?) {}
}
