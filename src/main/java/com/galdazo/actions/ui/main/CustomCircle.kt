/*
 * Draws a small circular emblem of four arc segments and eight tick marks, and morphs it between a
 * light look and a dark look. Once the first layout gives the view a size, ThemeLayoutListener
 * reads the stored theme, builds the tick path and calls applyTheme to set the static state.
 * animate tweens sweep, scale, tick colour and canvas rotation together, rebuilding the arc paths
 * on every frame. reverseAnimate jumps straight to a direction's end state instead. onDraw only
 * reads the shared fields (segments, markPath, markPaint, canvasAngle), so every change to them
 * ends with invalidate().
 */
package com.galdazo.actions.ui.main

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import com.galdazo.actions.model.DARK_THEME
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.util.halve
import com.galdazo.actions.ui.colorselector.physics.negate
import kotlin.math.sin
import kotlin.math.sqrt

class CustomCircle : View {
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val translucentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Placeholder bounds until applyTheme sizes them to the laid-out view.
     */
    private var arcBounds = RectF(0f, 0f, 50f, 50f)
    /**
     * Degrees the whole drawing is rotated about the centre in onDraw: -45 in the dark look, 0 in
     * the light one.
     */
    private var canvasAngle = 0f
    private var markPath = Path()
    private var markPaint = Paint()
    /**
     * Each segment owns its own Path, but ONE and FOUR share the thinner translucent paint and TWO
     * and THREE share the opaque white one, so changing a shared paint restyles both of its
     * segments.
     */
    private var segments: Map<Digit, Pair<Path, Paint>>

    /**
     * Both constructors set up the same paints and segments. They leave all geometry to a one-shot
     * layout listener, because width and height are still zero here.
     */
    constructor(context: Context) : super(context) {
        whitePaint.color = Color.parseColor("#FFFFFFFF")
        whitePaint.style = Paint.Style.STROKE
        whitePaint.strokeWidth = 2.5f

        translucentPaint.color = Color.parseColor("#88FFFFFF")
        translucentPaint.style = Paint.Style.STROKE
        translucentPaint.strokeWidth = 1.5f

        markPaint.color = Color.parseColor("#FFFFFFFF")
        markPaint.style = Paint.Style.STROKE
        markPaint.strokeWidth = 2.5f

        this.segments = hashMapOf(
            Digit.ONE to (Path() to translucentPaint), Digit.TWO to (Path() to whitePaint), Digit.THREE to (Path() to whitePaint),
            Digit.FOUR to (Path() to translucentPaint))

        viewTreeObserver.addOnGlobalLayoutListener(ThemeLayoutListener(this))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        whitePaint.color = Color.parseColor("#FFFFFFFF")
        whitePaint.style = Paint.Style.STROKE
        whitePaint.strokeWidth = 2.5f

        translucentPaint.color = Color.parseColor("#88FFFFFF")
        translucentPaint.style = Paint.Style.STROKE
        translucentPaint.strokeWidth = 1.5f

        markPaint.color = Color.parseColor("#FFFFFFFF")
        markPaint.style = Paint.Style.STROKE
        markPaint.strokeWidth = 2.5f

        this.segments = hashMapOf(
            Digit.ONE to (Path() to translucentPaint), Digit.TWO to (Path() to whitePaint), Digit.THREE to (Path() to whitePaint),
            Digit.FOUR to (Path() to translucentPaint))

        viewTreeObserver.addOnGlobalLayoutListener(ThemeLayoutListener(this))
    }

    /**
     * Returns an action that appends an arc to a segment's path, so callers must reset the paths
     * first or arcs pile up. Callers pass 360 and 180. With sweep 270, TWO starts at 180 with
     * sweep -90 and FOUR starts at 360 with sweep 270. ONE and THREE pass negate() of sweep and of
     * 180 - sweep.
     */
    private fun createArcUpdater(startAngle: Float, offsetAngle: Float, sweep: Float): (Map.Entry<Digit, Pair<Path, Paint>>) -> Unit {
        return { entry ->
            val path = entry.value.first
            when (entry.key) {
                Digit.ONE -> { path.addArc(arcBounds, startAngle, sweep.negate()) }
                Digit.TWO -> { path.addArc(arcBounds, offsetAngle, offsetAngle - sweep) }
                Digit.THREE -> { path.addArc(arcBounds, offsetAngle, (offsetAngle - sweep).negate()) }
                Digit.FOUR -> { path.addArc(arcBounds, startAngle, sweep) }
            }
        }
    }

    /**
     * Each read builds a fresh lambda that empties a segment's Path.
     */
    private val resetAction: (Map.Entry<Digit, Pair<Path, Paint>>) -> Unit
        get() {
            val resetAction: (Map.Entry<Digit, Pair<Path, Paint>>) -> Unit = { it.value.first.reset() }
            return resetAction
        }

    // Four diagonal and four axis-aligned tick marks around the centre
    private fun buildMarkPath() {
        // For width 200, leftXCor = 50 * sin 45° ≈ 35.36 and rightXCor = 141.42 * sin 45° / 2 =
        // 50. The top-left diagonal tick therefore runs from (35.36, 35.36) to (50, 50), and the
        // other three mirror it through width.
        val leftXCor = (width / 4.0 * sin(Math.toRadians(45.0))).toFloat()
        val leftYCor = leftXCor
        val rightXCor = (sqrt((width / 2.0) * (width / 2.0) + (width / 2.0) * (width / 2.0)) * sin(Math.toRadians(45.0)) / 2.0).toFloat()
        val rightYCor = rightXCor
        val leftXCor2 = width - rightXCor
        val leftYCor2 = rightXCor
        val rightXCor2 = width - leftXCor
        val rightYCor2 = leftXCor
        val leftXCor3 = leftXCor
        // Diagonal y values are taken from width, so the ticks sit symmetrically only in a square
        // view.
        val leftYCor3 = width - leftXCor
        val rightXCor3 = rightXCor
        val rightYCor3 = width - rightXCor
        val leftXCor4 = width - rightXCor
        val leftYCor4 = width - rightXCor
        val rightXCor4 = width - leftXCor
        val rightYCor4 = width - leftXCor

        // For width 200, the axis ticks start at 33.33 * sin 45° ≈ 23.57. Dividing the diagonal's
        // 14.64 offset by sin 45° gives 20.71, the diagonal tick's length, so rightXCor5 ≈ 44.28
        // and all eight ticks have one length.
        val leftXCor5 = (width / 6.0 * sin(Math.toRadians(45.0))).toFloat()
        val leftYCor5 = height / 2f
        val rightXCor5 = ((rightXCor - leftXCor) / sin(Math.toRadians(45.0))).toFloat() + leftXCor5
        val rightYCor5 = height / 2f
        val leftXCor6 = width - leftXCor5
        val leftYCor6 = height / 2f
        val rightXCor6 = width - rightXCor5
        val rightYCor6 = height / 2f

        // Vertical ticks reuse the horizontal x offsets as y offsets from the top and bottom.
        val downXCor1 = width / 2f
        val downYCor1 = leftXCor5
        val upXCor1 = width / 2f
        val upYCor1 = rightXCor5
        val downXCor2 = width / 2f
        val downYCor2 = width - leftXCor5
        val upXCor2 = width / 2f
        val upYCor2 = width - rightXCor5

        // markPath is appended to and never reset, so this must run only once; the layout listener
        // removes itself to keep it so.
        markPath.moveTo(leftXCor.toFloat(), leftYCor.toFloat())
        markPath.lineTo(rightXCor.toFloat(), rightYCor.toFloat())
        markPath.moveTo(leftXCor2.toFloat(), leftYCor2.toFloat())
        markPath.lineTo(rightXCor2.toFloat(), rightYCor2.toFloat())
        markPath.moveTo(leftXCor3.toFloat(), leftYCor3.toFloat())
        markPath.lineTo(rightXCor3.toFloat(), rightYCor3.toFloat())
        markPath.moveTo(leftXCor4.toFloat(), leftYCor4.toFloat())
        markPath.lineTo(rightXCor4.toFloat(), rightYCor4.toFloat())
        markPath.moveTo(leftXCor5.toFloat(), leftYCor5.toFloat())
        markPath.lineTo(rightXCor5.toFloat(), rightYCor5.toFloat())
        markPath.moveTo(leftXCor6.toFloat(), leftYCor6.toFloat())
        markPath.lineTo(rightXCor6.toFloat(), rightYCor6.toFloat())
        markPath.moveTo(downXCor1.toFloat(), downYCor1.toFloat())
        markPath.lineTo(upXCor1.toFloat(), upYCor1.toFloat())
        markPath.moveTo(downXCor2.toFloat(), downYCor2.toFloat())
        markPath.lineTo(upXCor2.toFloat(), upYCor2.toFloat())
    }

    /**
     * Tweens into the look named by darkTheme, starting from the other look. Toward dark, the
     * sweep goes 360→270, the scale goes 1→2.33→2 with an overshoot midway, the ticks fade from
     * opaque to transparent white, and the rotation goes 0→-45.
     */
    fun animate(darkTheme: Boolean) {
        val beginSweep = if (darkTheme) 360f else 270f
        val endSweep = if (darkTheme) 270f else 360f
        val beginBigZoom = if (darkTheme) 1f else 2f
        val endBigZoom = if (darkTheme) 2f else 1f
        val beginMarkColor = if (darkTheme) Color.parseColor("#FFFFFFFF") else Color.parseColor("#00FFFFFF")
        val endMarkColor = if (darkTheme) Color.parseColor("#00FFFFFF") else Color.parseColor("#FFFFFFFF")
        val beginCanvasAngle = if (darkTheme) 0f else -45f
        val endCanvasAngle = if (darkTheme) -45f else 0f

        val zoomAnimator = ValueAnimator.ofFloat(beginBigZoom, 2.33f, endBigZoom).apply {
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val value = valueAnimator.getAnimatedValue() as Float
                    scaleX = value
                    scaleY = value
                    // The pivot is recomputed each frame from the current size.
                    pivotX = width.halve().toFloat()
                    pivotY = height.halve().toFloat()
                }
            })
        }

        val arcAnimator = ValueAnimator.ofFloat(beginSweep, endSweep).apply {
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val value = valueAnimator.getAnimatedValue() as Float
                    // Clearing before adding keeps only this frame's arcs; without it, every
                    // earlier frame's arc would stay drawn.
                    segments.forEach(resetAction)
                    val action = createArcUpdater(360f, 180f, value)
                    segments.forEach(action)
                    invalidate()
                }
            })
        }

        val markColorAnimator = ValueAnimator.ofArgb(beginMarkColor, endMarkColor).apply {
            addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    markPaint.color = valueAnimator.animatedValue as Int
                    invalidate()
                }
            })
        }

        val canvasAngleAnimator = ValueAnimator.ofFloat(beginCanvasAngle, endCanvasAngle).apply {
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    canvasAngle = valueAnimator.animatedValue as Float
                    invalidate()
                }
            })
        }

        // The set's 250 ms duration applies to all four animators, and they start together.
        AnimatorSet().apply {
            duration = 250
            playTogether(zoomAnimator, arcAnimator, markColorAnimator, canvasAngleAnimator)
            start()
        }
    }

    /**
     * Sets the static look for the current size. arcBounds spans 37.5% to 62.5% of each side, e.g.
     * 75 to 125 for a 200-pixel view. Dark adds the sweep-270 arcs. Light adds one full circle to
     * TWO only and leaves the other paths untouched.
     */
    fun applyTheme(darkTheme: Boolean) {
        arcBounds = RectF(width * 0.375f, height * 0.375f, width * 0.625f, height * 0.625f)
        canvasAngle = if (darkTheme) -45f else 0f
        markPaint.color = if (darkTheme) Color.parseColor("#00FFFFFF") else Color.parseColor("#FFFFFFFF")

        if (darkTheme) {
            val action = createArcUpdater(360f, 180f, 270f)
            segments.forEach(action)
        } else
            segments[Digit.TWO]?.first?.addArc(arcBounds, 0f, 360f)
        invalidate()
    }

    /**
     * Applies a direction's end state at once, without animating. Unlike applyTheme, it clears the
     * paths first and also sets the scale and pivot.
     */
    fun reverseAnimate(toDarkTheme: Boolean) {
        val endSweep = if (toDarkTheme) 270f else 360f
        val endBigZoom = if (toDarkTheme) 2f else 1f
        val endMarkColor = if (toDarkTheme) Color.parseColor("#00FFFFFF") else Color.parseColor("#FFFFFFFF")
        val endCanvasAngle = if (toDarkTheme) -45f else 0f

        segments.forEach(resetAction)
        val action = createArcUpdater(360f, 180f, endSweep)
        segments.forEach(action)

        scaleX = endBigZoom
        scaleY = endBigZoom
        pivotX = width.halve().toFloat()
        pivotY = height.halve().toFloat()
        markPaint.color = endMarkColor
        canvasAngle = endCanvasAngle
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Rotating before any drawing turns the arcs and ticks together about the centre.
        canvas?.rotate(canvasAngle, width / 2f, height / 2f)
        segments.forEach { (_, pair) ->
            val (path, paint) = pair
            canvas?.drawPath(path, paint)
        }
        canvas?.drawPath(markPath, markPaint)
    }

    /**
     * Runs once, after the first layout gives the view a size, then unregisters itself. Inside
     * run, this is the circle, so the listener has to be named with a label.
     */
    private class ThemeLayoutListener(private val circle: CustomCircle) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            circle.run {
                val darkTheme = ThemePreferences.darkModeThemeResolver(context) == DARK_THEME
                buildMarkPath()
                applyTheme(darkTheme)
                viewTreeObserver.removeOnGlobalLayoutListener(this@ThemeLayoutListener)
            }
        }
    }
}
