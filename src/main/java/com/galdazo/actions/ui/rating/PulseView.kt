/*
 * Draws a filled centre circle with two rings pulsing out behind it. Each ring grows from half the
 * view's width to the full width while fading from opaque to transparent, and this repeats
 * forever. Each pulse is an AnimatorSet of two infinite ValueAnimators, whose update listeners
 * write a radius or a paint alpha and then invalidate. onDraw only reads that state. The sets are
 * kept in pulses so that cancelAnimations can stop them.
 */
package com.galdazo.actions.ui.rating

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class PulseView : View {
    private var innerRadius: Float = 0f
    private var outerRadius: Float = 0f

    private val innerPaint: Paint = Paint()
    private val outerPaint: Paint = Paint()
    private val centerPaint: Paint = Paint()
    /**
     * Holds the running sets. Cancelling them here is the only way the infinite animators in this
     * class are stopped.
     */
    private val pulses = mutableListOf<AnimatorSet>()

    constructor(context: Context) : super(context) {
        innerPaint.color = Color.WHITE
        innerPaint.style = Paint.Style.FILL
        innerPaint.isAntiAlias = true

        outerPaint.color = Color.WHITE
        outerPaint.style = Paint.Style.FILL
        outerPaint.isAntiAlias = true

        centerPaint.color = Color.BLACK
        centerPaint.style = Paint.Style.FILL
        centerPaint.isAntiAlias = true
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        innerPaint.color = Color.WHITE
        innerPaint.style = Paint.Style.FILL
        innerPaint.isAntiAlias = true

        outerPaint.color = Color.WHITE
        outerPaint.style = Paint.Style.FILL
        outerPaint.isAntiAlias = true

        centerPaint.color = Color.BLACK
        centerPaint.style = Paint.Style.FILL
        centerPaint.isAntiAlias = true
    }

    private fun startInnerPulse() {
        val animatorEnlarge = ValueAnimator.ofFloat(1f, 2f).apply {
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val value = it.animatedValue as Float
                // width/2 is integer division before scaling. With width 101 it gives 50, so the
                // radius runs from 50 to 100.
                innerRadius = (width / 2).times(value)
                invalidate()
            }
        }

        val animatorAlpha = ValueAnimator.ofInt(255, 0).apply {
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val value = it.animatedValue as Int
                innerPaint.alpha = value
                invalidate()
            }
        }
        val animatorSetLocal = AnimatorSet().apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 2500L
            // The inner ring starts 400 ms before the outer one (1500 ms against 1900 ms), which
            // staggers the rings. The duration set on the set is passed to both child animators.
            startDelay = 1500L
            playTogether(animatorEnlarge, animatorAlpha)
        }
        pulses.add(animatorSetLocal.apply { start() })
    }

    private fun startOuterPulse() {
        val animatorEnlarge = ValueAnimator.ofFloat(1f, 2f).apply {
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val value = it.animatedValue as Float
                outerRadius = (width / 2).times(value)
                invalidate()
            }
        }

        val animatorAlpha = ValueAnimator.ofInt(255, 0).apply {
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val value = it.animatedValue as Int
                outerPaint.alpha = value
                invalidate()
            }
        }
        // Unlike the inner pulse, this set has no interpolator assigned, so its animators keep
        // their default easing.
        val animatorSetLocal = AnimatorSet().apply {
            duration = 2500L
            startDelay = 1900L
            playTogether(animatorEnlarge, animatorAlpha)
        }
        pulses.add(animatorSetLocal.apply { start() })
    }

    /**
     * Each call replaces the two endless animator sets; detaching the view cancels them.
     */
    fun startAnimations() {
        cancelAnimations()
        startInnerPulse()
        startOuterPulse()
    }

    private fun cancelAnimations() {
        pulses.forEach { it.cancel() }
        pulses.clear()
    }

    override fun onDetachedFromWindow() {
        cancelAnimations()
        super.onDetachedFromWindow()
    }

    /**
     * Paint.setColor also sets alpha, so the ring paints take the new colour's alpha until the
     * next alpha animator update overwrites it.
     */
    fun setColors(color: Int, centerColor: Int) {
        innerPaint.color = color
        outerPaint.color = color
        centerPaint.color = centerColor
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // pivotX and pivotY default to the view's centre. The rings are drawn first so that the
        // centre circle paints over them.
        canvas?.drawCircle(pivotX, pivotY, innerRadius, innerPaint)
        canvas?.drawCircle(pivotX, pivotY, outerRadius, outerPaint)
        // A radius of width/2.1 is slightly smaller than the rings' starting radius of width/2, so
        // a thin band of each ring stays visible around the centre even when the ring is at its
        // smallest.
        canvas?.drawCircle(pivotX, pivotY, width / 2.1f, centerPaint)
    }
}
