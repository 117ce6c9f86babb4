package com.galdazo.actions.ui.list

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

fun createSpringAnimation(
    view: View, finalPosition: Float, dampingRatio: Float, stiffness: Float
): SpringAnimation {
    // Animates horizontal scale only, so finalPosition is a SCALE_X value where 1f is natural
    // width.
    val animation = SpringAnimation(view, DynamicAnimation.SCALE_X)
    val spring = SpringForce(finalPosition)
    spring.setDampingRatio(dampingRatio)
    spring.setStiffness(stiffness)
    animation.setSpring(spring)
    return animation
}
