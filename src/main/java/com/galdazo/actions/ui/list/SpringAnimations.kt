package com.galdazo.actions.ui.list

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

fun createSpringAnimation(
    view: View, finalPosition: Float, dampingRatio: Float, stiffness: Float
): SpringAnimation {
    // Animates the horizontal offset, so finalPosition is a TRANSLATION_X value where 0f is the
    // resting place.
    val animation = SpringAnimation(view, DynamicAnimation.TRANSLATION_X)
    val spring = SpringForce(finalPosition)
    spring.setDampingRatio(dampingRatio)
    spring.setStiffness(stiffness)
    animation.setSpring(spring)
    return animation
}
