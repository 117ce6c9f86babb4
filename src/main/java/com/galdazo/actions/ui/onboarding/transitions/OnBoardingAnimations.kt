/*
 * Runs the onboarding screen's hand-driven animations on views found by id inside an
 * OnBoardingConstraintLayout: it scales the next-page images, replays or cancels entrance
 * animations on the first three action-card holders, slides the completing card down and blends
 * the list card and details-button colours. Views are looked up through findViewById rather than
 * stored, so each function relies on those ids being present in the layout it is given.
 * scaleNextPageDummy returns an animator that has not been started, for the caller to run.
 * animateNextPageIn, animateCardDown and animateListColors start their own animators.
 */
package com.galdazo.actions.ui.onboarding.transitions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.ui.onboarding.CompletingOnBoardingView
import com.galdazo.actions.ui.onboarding.OnBoardingConstraintLayout
import com.galdazo.actions.ui.onboarding.OnBoardingCustomListCardView
import com.galdazo.actions.ui.onboarding.SwipeableActionAdapter

/**
 * Adapter positions 0, 1 and 2 of the action list; resetActionCards and hideActionCards walk
 * exactly these three holders.
 */
internal val pageIndices = listOf(0, 1, 2)

/**
 * Returns a 500 ms animator from scale 1 to the given scale on nextPageDummy, not yet started, so
 * the caller decides when it runs; for scale 0.8 the image ends at 80% size and stays there.
 */
internal fun scaleNextPageDummy(layout: OnBoardingConstraintLayout, scale: Float): ValueAnimator {
    return ValueAnimator.ofFloat(1f, scale).apply {
        duration = 500
        addUpdateListener { animator ->
            val scaleFactor = animator.animatedValue as Float
            layout.findViewById<ImageView>(ViewIds.nextPageDummy).scaleX = scaleFactor
            layout.findViewById<ImageView>(ViewIds.nextPageDummy).scaleY = scaleFactor
        }
    }
}

internal fun animateNextPageIn(layout: OnBoardingConstraintLayout) {
    // Sets nextPage to zero size before the animator starts, so it stays hidden through the 200 ms
    // start delay instead of showing at full size first.
    layout.findViewById<ImageView>(ViewIds.nextPage).scaleX = 0f
    layout.findViewById<ImageView>(ViewIds.nextPage).scaleY = 0f

    ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 800
        startDelay = 200
        // Tension 0.8 lets the scale pass slightly above 1 before settling back, giving a mild
        // pop-in over the 800 ms.
        interpolator = OvershootInterpolator(0.8F)
        addUpdateListener { animator ->
            val scaleFactor = animator.animatedValue as Float
            layout.findViewById<ImageView>(ViewIds.nextPage).scaleX = scaleFactor
            layout.findViewById<ImageView>(ViewIds.nextPage).scaleY = scaleFactor
        }
        start()
    }
}

/**
 * Positions 0 to 2 that have no bound holder yet (the list is not laid out) are skipped.
 */
internal fun resetActionCards(layout: OnBoardingConstraintLayout) {
    pageIndices.forEach {
        (layout.findViewById<RecyclerView>(ViewIds.list)
            .findViewHolderForAdapterPosition(it) as? SwipeableActionAdapter.SwipeItemViewHolder)
            ?.playEntranceAnimation()
    }
}

/**
 * Stops the running animation on each of the first three card holders; unlike resetActionCards it
 * uses a plain cast, so all three positions must be bound when it is called.
 */
internal fun hideActionCards(layout: OnBoardingConstraintLayout) {
    pageIndices.forEach {
        (layout.findViewById<RecyclerView>(ViewIds.list)
            .findViewHolderForAdapterPosition(it) as SwipeableActionAdapter.SwipeItemViewHolder)
            .cancelAnimation()
    }
}

internal fun animateCardDown(layout: OnBoardingConstraintLayout, onEnd: (() -> Unit)?) {
    // Animates the card's y from its current value to the bottom coordinate of
    // completingContainer.
    animateY(
        layout.findViewById<CompletingOnBoardingView>(ViewIds.card),
        layout.findViewById<FrameLayout>(ViewIds.card).y,
        layout.findViewById<ConstraintLayout>(ViewIds.completingContainer).bottom.toFloat()
    ).apply {
        duration = 250
        startDelay = 100
        // onEnd fires after the 100 ms delay plus the 250 ms slide, about 350 ms after the call; a
        // null onEnd just skips the callback.
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                onEnd?.invoke()
            }
        })
        start()
    }
}

internal fun resetListColors(layout: OnBoardingConstraintLayout) {
    // One parsed colour is shared by both views, so the card background and the details text are
    // set to the same black at once, with no tween.
    Color.parseColor("#000000").let {
        layout.findViewById<OnBoardingCustomListCardView>(ViewIds.listCardView).setCardBackgroundColor(it)
        layout.findViewById<TextView>(ViewIds.listDetailsButton).setTextColor(it)
    }
}

/**
 * Starts two separate animators with equal duration, one for the card background and one for the
 * details text, so both colour changes begin and finish together.
 */
internal fun animateListColors(
    layout: OnBoardingConstraintLayout,
    @ColorInt startCardColor: Int,
    @ColorInt endCardColor: Int,
    @ColorInt startTextColor: Int,
    @ColorInt endTextColor: Int,
    duration: Long
) {
    // ArgbEvaluator blends each channel separately; for example, halfway from black to white the
    // card is mid grey.
    ValueAnimator.ofObject(ArgbEvaluator(), startCardColor, endCardColor).apply {
        this.duration = duration
        addUpdateListener { animator ->
            layout.findViewById<OnBoardingCustomListCardView>(ViewIds.listCardView)
                .setCardBackgroundColor(animator.animatedValue as Int)
        }
            start()
    }

    ValueAnimator.ofObject(ArgbEvaluator(), startTextColor, endTextColor).apply {
        this.duration = duration
        addUpdateListener { animator ->
            layout.findViewById<TextView>(ViewIds.listDetailsButton).setTextColor(animator.animatedValue as Int)
        }
        start()
    }
}
