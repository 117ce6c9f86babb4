/*
 * Lets callers attach an optional callback that runs when an AnimatorSet ends; with a null
 * callback, a listener is still added but does nothing.
 */
package com.galdazo.actions.ui.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

fun AnimatorSet.addEndAction(func: (() -> Unit)?) {
    attachEndAction(func)
}

private fun AnimatorSet.attachEndAction(func: (() -> Unit)?) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)

            func?.invoke()
        }
    })
}
