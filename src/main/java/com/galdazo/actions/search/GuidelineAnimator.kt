/*
 * Animates the search fragment's two guidelines, for the list and the action bar, from the list
 * guideline's current percent to `to`. Both run in parallel over 500 ms, and the list scrolls up
 * slightly once the first animation ends. Each update writes the new percent into the guideline's
 * layout params and reassigns them so the layout is redone.
 */
package com.galdazo.actions.search

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds

fun animateGuidelines(fragment: SearchFragment, to: Float) {
    val guidelineList = fragment.requireView().findViewById<Guideline>(ViewIds.guidelineSearchList)

    val layoutParams1 = guidelineList.layoutParams as ConstraintLayout.LayoutParams

    val anim1 = ValueAnimator.ofFloat(layoutParams1.guidePercent, to).apply {
        addUpdateListener { valueAnimator ->
            if (fragment.view == null) return@addUpdateListener
            val value = valueAnimator.animatedValue as Float

            layoutParams1.guidePercent = value
            fragment.requireView().findViewById<Guideline>(ViewIds.guidelineSearchList).layoutParams = layoutParams1
        }

        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Same guard as the update listeners, as the view may be gone by the end.
                if (fragment.view == null) return
                // scroll the list up a tad
                fragment.requireView().findViewById<RecyclerView>(ViewIds.list).smoothScrollBy(0, -25, OvershootInterpolator(1.1f))
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
    }

    val guidelineActionBar = fragment.requireView().findViewById<Guideline>(ViewIds.guidelineActionBar)

    val layoutParams2 = guidelineActionBar.layoutParams as ConstraintLayout.LayoutParams
    // Starts from the list guideline's percent, not the action bar guideline's own.
    val anim2 = ValueAnimator.ofFloat(layoutParams1.guidePercent, to).apply {
        // Only this guideline overshoots; the first uses the default interpolator.
        interpolator = OvershootInterpolator(1.1f)

        addUpdateListener { valueAnimator ->
            if (fragment.view == null) return@addUpdateListener
            val value = valueAnimator.animatedValue as Float

            layoutParams2.guidePercent = value
            fragment.requireView().findViewById<Guideline>(ViewIds.guidelineActionBar).layoutParams = layoutParams2
        }
    }

    AnimatorSet().apply {
        // The set's duration applies to both child animations.
        duration = 500
        playTogether(anim1, anim2)
        start()
    }
}
