/*
 * A RelativeLayout that hosts the color bubbles, runs their physics world through a CanvasRenderer
 * and turns touches into drags or taps. setupEngine waits for the first layout pass, then builds
 * the world, its borders and circles, and the renderer that onDraw uses. Touches go to a
 * ViewDragHelper whose DragCallback reads and writes circleBeingDragged and tapPending here, and
 * calls positionInBounds and onColorSelected when a circle is released.
 */
package com.galdazo.actions.ui.colorselector.layout

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.ui.lists.databasePersistUpdate
import com.galdazo.actions.ui.colorselector.circle.CircleView
import com.galdazo.actions.ui.colorselector.physics.divide
import com.galdazo.actions.ui.colorselector.physics.multiply
import com.galdazo.actions.ui.colorselector.physics.subtractFromInt
import com.galdazo.actions.ui.colorselector.render.CanvasRenderer
import androidx.customview.widget.ViewDragHelper
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.World
import org.jbox2d.dynamics.Body
import kotlin.math.abs

class ColorSelectorLayout : RelativeLayout {

    private val dragHelper = ViewDragHelper.create(this, 1f, DragCallback(this))

    /**
     * Null until the first layout pass has built the world.
     */
    var engine: CanvasRenderer? = null
    var circleBeingDragged: CircleView? = null

    /**
     * Receives the tapped circle's theme id and its center x and y in window coordinates.
     */
    var onColorSelected: ((String, Float, Float) -> Unit)? = null

    var persistUpdate: (ActionsList, ActionsList) -> Unit = ::databasePersistUpdate

    private var startX: Float = 0f
    private var startY: Float = 0f

    /**
     * True from a down event until the finger moves more than 10 px on either axis; DragCallback
     * treats a release while still true as a tap.
     */
    internal var tapPending = false

    constructor(context: Context) : super(context) {
        // Clipping is off so circles scaled above 1, up to 2 during the grow animation, can draw
        // past their own and the layout's bounds.
        setClipChildren(false)
        setClipToPadding(false)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setClipChildren(false)
        setClipToPadding(false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setClipChildren(false)
        setClipToPadding(false)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setClipChildren(false)
        setClipToPadding(false)
    }

    /**
     * Clamps the circle view's pixel position so it lies within the layout, then moves its body
     * there. The diameter, taken through multiply with the view size, is the span checked against
     * the right and bottom edges; a circle past an edge is pulled back so its far side meets it.
     * The y value goes through subtractFromInt(height), measuring from the bottom, and bodyRadius
     * is added to x and subtracted from y to move from the view corner to the body center. The
     * body's angle is kept.
     */
    fun positionInBounds(body: Body, circle: CircleView) {
        val newX = when {
            circle.x < 0 -> 0f
            circle.x + (circle.bodyRadius * 2f).multiply(circle.width.toFloat()) > width -> width - (circle.bodyRadius * 2f).multiply(circle.height.toFloat())
            else -> circle.x
        }

        val newY = when {
            circle.y < 0 -> 0f
            circle.y + (circle.bodyRadius * 2f).multiply(circle.width.toFloat()) > height -> height - (circle.bodyRadius * 2f).multiply(circle.height.toFloat())
            else -> circle.y
        }

        body.setTransform(Vec2(newX.divide(circle.width.toFloat()) + circle.bodyRadius, (newY.subtractFromInt(height).divide(circle.height.toFloat())) - circle.bodyRadius), body.angle)
    }

    /**
     * Runs once, on the first global layout, so width and height are real when borders and circles
     * are placed; the renderer is created only after all bodies exist.
     */
    fun setupEngine(selectedThemeId: String, instant: Boolean) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // A ViewGroup skips onDraw by default, and the renderer draws in onDraw.
                setWillNotDraw(false)

                // Zero gravity, so bubbles move only by collisions and flings.
                val world = World(Vec2(0f, 0f))
                world.setContactListener(CollisionListener())

                addBorders(this@ColorSelectorLayout, world)
                addThemeCircles(this@ColorSelectorLayout, world, selectedThemeId, instant)

                engine = CanvasRenderer(world, this@ColorSelectorLayout)

                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        engine?.draw(canvas)
    }

    /**
     * On up or cancel the layout calls dragHelper.cancel() and never intercepts. Otherwise the result
     * of dragHelper.shouldInterceptTouchEvent(ev) decides whether this layout takes the gesture from the child.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Cancelling on up or cancel clears any drag state before the next gesture starts.
        return if (ev.actionMasked == MotionEvent.ACTION_CANCEL || ev.actionMasked == MotionEvent.ACTION_UP) {
            dragHelper.cancel()
            false
        } else {
            dragHelper.shouldInterceptTouchEvent(ev)
        }
    }

    /**
     * Records the down point for tap detection, then hands every event to the drag helper.
     * Returning true keeps the rest of the gesture coming here; a null event throws at the
     * non-null assertion.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev!!.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                tapPending = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (tapPending && (abs(startX - ev.x) > 10 || abs(startY - ev.y) > 10)) {
                    tapPending = false
                }
            }
        }

        dragHelper.processTouchEvent(ev)

        return true
    }
}
