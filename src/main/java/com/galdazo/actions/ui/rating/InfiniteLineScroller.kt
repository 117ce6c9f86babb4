/*
 * Draws evenly spaced vertical lines that slide sideways under a finger drag and wrap around at
 * the view's edges, and turns the drag into an integer that it reports through ratingUpdater. A
 * layout listener that runs once builds the lines and centres scrollOffset after width and height
 * are known. Each touch move then shifts every x coordinate, updates the offset and redraws.
 */
package com.galdazo.actions.ui.rating

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import com.galdazo.actions.util.clampFloat
import com.galdazo.actions.ui.colorselector.physics.negate
import com.galdazo.actions.util.isOdd

class InfiniteLineScroller : View, View.OnTouchListener {
    /**
     * Flat x0, y0, x1, y1 groups in the form Canvas.drawLines expects, so even indices hold x
     * values and odd indices hold y values.
     */
    private var linePoints: List<Float>? = null
    private var scrollOffset = 0f
    private var lastTouchX = 0f
    private val linePaint: Paint = Paint()
    var ratingUpdater: PositionCallback? = null

    constructor(context: Context) : super(context) {
        setLineColor(Color.WHITE)
        linePaint.strokeWidth = 2f
        linePaint.style = Paint.Style.FILL
        linePaint.alpha = 0.3.times(0xFF).toInt()

        setOnTouchListener(this)

        viewTreeObserver.addOnGlobalLayoutListener(ScrollerLayoutListener(this))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setLineColor(Color.WHITE)
        linePaint.strokeWidth = 2f
        linePaint.style = Paint.Style.FILL
        linePaint.alpha = 0.3.times(0xFF).toInt()

        setOnTouchListener(this)
        viewTreeObserver.addOnGlobalLayoutListener(ScrollerLayoutListener(this))
    }

    private fun buildLines() {
        val points = arrayListOf<Float>()
        // This builds forty lines: i steps through 0, 4, …, 156, so i/4+1 runs from 1 to 40. With
        // width 400 the gap is 10, and the lines sit at x = 10 through 400.
        val gap = width.toFloat().div(40f)
        for (i in 0 until 160 step 4) {
            points.add(gap.times(i / 4 + 1))
            points.add(0f)
            points.add(gap.times(i / 4 + 1))
            points.add(height.toFloat())
        }
        linePoints = points
    }

    fun setLineColor(color: Int) {
        linePaint.color = color
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        linePoints?.toFloatArray()?.let {
            canvas?.drawLines(it, 0, it.size, linePaint)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event?.let { motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = motionEvent.rawX
                }
                MotionEvent.ACTION_MOVE -> {
                    val currentX = motionEvent.rawX
                    val deltaX = (lastTouchX - currentX).negate()
                    // clampFloat is given the bounds 0 and width, which keeps the rating below in
                    // the range 0..240. For example, width 400 and offset 200 give 200*240/400 =
                    // 120.
                    scrollOffset = clampFloat(scrollOffset - deltaX, 0f, width.toFloat())

                    val rating = (scrollOffset.times(240).toInt() / width)
                    ratingUpdater?.onPositionChanged(rating)
                    linePoints = linePoints!!.mapIndexed { index, point ->
                        if (index.isOdd) {
                            point
                        } else {
                            // Shifted x values wrap by one width so the lines never run out. With
                            // width 400, a point at 395 moved by 10 becomes 405 and then 5.
                            point.plus(deltaX).let { newPoint ->
                                when {
                                    newPoint < 0 -> newPoint.plus(width.toFloat())
                                    newPoint > width -> newPoint.minus(width.toFloat())
                                    else -> newPoint
                                }
                            }
                        }
                    }
                    invalidate()
                    lastTouchX = currentX
                }
            }
        }
        // Returning true consumes ACTION_DOWN, so the move events that follow keep arriving here.
        return true
    }

    class ScrollerLayoutListener(private val scroller: InfiniteLineScroller) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            scroller.buildLines()
            // Starting at the middle makes the first reported value 120 when width*120 divides
            // evenly, as with width 400.
            scroller.scrollOffset = scroller.width / 2.0f

            // Lines only need to be built once, after the first layout
            scroller.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
