/*
 * Draws a reminder-time slider made of three arcs joined by two line connectors, with a filled
 * indicator dot and two small end dots, and converts indicator positions to minutes of the day and
 * back. Kotlin runs property initializers and init blocks from top to bottom, so each piece is
 * built and drawn before the next piece reads it. Once all pieces exist, their sample points are
 * joined into one list, `points`, which every position lookup uses. Touches and `animateTo` move
 * the indicator along that list. `lastPoint` records where the next animation starts.
 */
package com.galdazo.actions.ui.details.reminders

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.galdazo.actions.actiondetails.RepeatChangeListener
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.ui.colorselector.physics.negate

class ReminderTimeSlider constructor(val width: Float, context: Context?)
    : View(context), View.OnTouchListener {

    private val startX = width * 0F
    /**
     * Fractions of `width` serve as both x and y coordinates of the curve bounding boxes, so the
     * drawing scales with the width passed in.
     */
    private val eighthX = width * 0.125F
    private val quarterX = width * 0.25F
    private val threeEighthsX = width * 0.375F
    private val halfX = width * 0.5F
    private val fiveEighthsX = width * 0.625F
    private val threeQuartersX = width * 0.75F

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lastPoint = Point(0, 0)
    private var strokeWidth = DimensionUtils.dpToPx(context!!, 1F).toFloat()

    var listener: RepeatChangeListener? = null
    var drawCircleIndicator: Boolean = true

    private lateinit var points: List<Point?>
    private lateinit var minimumPoint: Point
    private lateinit var maximumPoint: Point

    init {
        strokePaint.color = Color.BLACK
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth
        fillPaint.color = Color.BLACK
        fillPaint.style = Paint.Style.FILL_AND_STROKE
        fillPaint.strokeWidth = strokeWidth
    }

    /**
     * Each bounding box's bottom edge is pulled up by one stroke width.
     */
    private val leftCurve = Curve(RectF(startX, quarterX, quarterX, halfX - strokeWidth),
            PathMeasure(), Angles(90F, 60F.negate()), PointF())
    private val middleCurve =  Curve(RectF(threeEighthsX, eighthX, fiveEighthsX, threeEighthsX - strokeWidth),
            PathMeasure(), Angles(210F, 120F), PointF())
    private val rightCurve = Curve(RectF(threeQuartersX, quarterX, width, halfX - strokeWidth),
            PathMeasure(), Angles(150F, 60F.negate()), PointF())

    init {
        leftCurve.drawArc()
        middleCurve.drawArc()
        rightCurve.drawArc()
    }

    // The connectors are built from the curve end points, so the arcs have to be drawn first
    private val leftLine = LineConnector(listOf(leftCurve.pointAt(1F), middleCurve.pointAt(0F)))
    private val rightLine = LineConnector(listOf(middleCurve.pointAt(1F), rightCurve.pointAt(0F)))

    init {
        leftLine.drawLines()
        rightLine.drawLines()
    }

    /**
     * The indicator starts at the start point of the left curve, which is also where the left end
     * dot is drawn.
     */
    private var indicatorX = leftCurve.pointAt(0F).x
    private var indicatorY = leftCurve.pointAt(0F).y

    init {
        lastPoint = Point(indicatorX.toInt(), indicatorY.toInt())

        setOnTouchListener(this)

        findExtremePoints()
    }

    // List of points for controlling touches on the reminder picker slider
    private fun findExtremePoints() {
        // The pieces are joined in drawing order, left to right, so list index tracks progress
        // along the slider and the minute conversions below depend on that order.
        points = arrayOf(leftCurve.samplePoints(), leftLine.samplePoints(),
                middleCurve.samplePoints(), rightLine.samplePoints(),
                rightCurve.samplePoints()).flatten()
        val nonNullPoints = points.asSequence().filterNotNull()
        // The first non-null point with the smallest x (and below, the largest x) bounds touch
        // handling in `onTouch`.
        minimumPoint = nonNullPoints.firstOrNull { it.x == nonNullPoints.map { point -> point.x }.min() }!!
        maximumPoint = nonNullPoints.firstOrNull { it.x == nonNullPoints.map { point -> point.x }.max() }!!
    }


    private fun pointToMinutes(point : Point) : Int {
        // The list is split into 96 slices of 15 minutes, which span 1440 minutes. With 192
        // points, slice is 0.5, so index 72 gives 36 × 15 = 540 minutes.
        val slice = 96F / points.size.toFloat()
        val index = points.indexOf(point)
        return (slice * index).toInt() * 15
    }

    fun pointForMinutes(minutes : Int) : Point {
        val slice = points.size / 96F
        // Integer division by 15 happens first, so 547 minutes becomes 36. With 192 points, slice
        // is 2, which gives index 72 and reverses `pointToMinutes`. The index is then clamped to
        // the list bounds.
        var index = (minutes / 15 * slice).toInt()
        if (index >= points.size) {
            index = points.size - 1
        }
        if (index <= 0) {
            index = 0
        }
        return points[index] ?: Point(0, 0)
    }

    fun animateTo(point : Point) {
        // Only x is animated. Each frame picks the first point whose x matches the animated value,
        // and a frame with no match leaves the indicator where it is.
        val animator = ValueAnimator.ofInt(lastPoint.x, point.x)
        animator.addUpdateListener { update ->
            points
                    .asSequence()
                    .distinctBy { it!!.x }
                    .firstOrNull { it != null && it.x == update.animatedValue as Int }
                    ?.let {
                        indicatorX = it.x.toFloat()
                        indicatorY = it.y.toFloat()
                        invalidate()
                    }
        }
        animator.duration = 200
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                // `lastPoint` changes only when the animation ends, so a new animation started
                // mid-way still starts from the previous target's x.
                lastPoint = point
            }
        })
        animator.start()
    }

    fun selectDayPart(timeOfDay: TimeOfDay) {
        val point = pointForMinutes(timeOfDay.minutes)
        animateTo(point)
    }

    fun setAccentColor(color: Int) {
        strokePaint.color = color
        fillPaint.color = color
        invalidate()
    }

    // Touches are swallowed while the parent layout is disabled or not clickable
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // The parent must be a `FrameLayout`, otherwise the cast throws. Returning true consumes
        // the event so the touch listener never runs.
        return if ((parent as FrameLayout).isEnabled && (parent as FrameLayout).isClickable) {
            super.dispatchTouchEvent(event)
        } else {
            true
        }
    }

    override fun onDraw(canvas: Canvas) {

        canvas.drawPath(leftCurve.path, strokePaint)
        canvas.drawPath(middleCurve.path, strokePaint)
        canvas.drawPath(rightCurve.path, strokePaint)
        canvas.drawPath(leftLine.path, strokePaint)
        canvas.drawPath(rightLine.path, strokePaint)
        if (drawCircleIndicator) {
            // The indicator radius is a fixed 12 pixels, not converted from dp.
            canvas.drawCircle(indicatorX, indicatorY, 12F, fillPaint)
        }
        canvas.drawCircle(leftCurve.pointAt(0F).x, leftCurve.pointAt(0F).y, strokeWidth, fillPaint)
        canvas.drawCircle(rightCurve.pointAt(1F).x, rightCurve.pointAt(1F).y, strokeWidth, fillPaint)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // This stops ancestors such as scrolling containers from taking over the gesture while the
        // slider is dragged.
        v.parent.requestDisallowInterceptTouchEvent(true)
        val p: Point
        // Touches left of the first extreme point or right of the last one clamp to that point.
        if (event.x < minimumPoint.x) {
            indicatorX = minimumPoint.x.toFloat()
            indicatorY = minimumPoint.y.toFloat()
            p = minimumPoint
        } else if (event.x > maximumPoint.x) {
            indicatorX = maximumPoint.x.toFloat()
            indicatorY = maximumPoint.y.toFloat()
            p = maximumPoint
        } else {
            // Inside the range, the first point whose x equals the truncated touch x is chosen. If
            // none matches, the event is consumed without any change.
            p = points
                    .asSequence()
                    .distinctBy { it!!.x }
                    .firstOrNull { (it ?: return true).x == event.x.toInt() } ?: return true
            indicatorX = event.x
            indicatorY = p.y.toFloat()
        }

        // `ACTION_DOWN` animates toward the touched point. `ACTION_MOVE` reports the interval and
        // redraws. `ACTION_UP` and `ACTION_CANCEL` report the frequency and save the point as the
        // next animation start.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                animateTo(p)
            }
            MotionEvent.ACTION_MOVE -> {
                listener?.let {
                    it.onIntervalSelected(pointToMinutes(p))
                }
                invalidate()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                listener?.let {
                    it.onFrequencySelected(pointToMinutes(p))
                }
                lastPoint = p
            }

        }
        return true
    }

}
