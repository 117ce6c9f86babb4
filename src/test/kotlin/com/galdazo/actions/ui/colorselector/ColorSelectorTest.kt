/*
 * Robolectric tests of the colour selector, where each theme colour's bubble is a body in a JBox2D
 * world and CanvasRenderer places and draws the bubble views from those bodies. The first two
 * tests host the selector fragment and tap a bubble, then check that the chosen colour reaches the
 * listener and storage. The rest build a layout and a world by hand to check the body-to-pixel
 * mapping and the starting scene.
 */
package com.galdazo.actions.ui.colorselector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.galdazo.actions.bubbles.physics.bodies.BoundaryBubbleView
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.sync.listOnceAndStream
import com.galdazo.actions.ui.colorselector.circle.CircleView
import com.galdazo.actions.ui.colorselector.layout.ColorSelectorLayout
import com.galdazo.actions.ui.colorselector.layout.addBorders
import com.galdazo.actions.ui.colorselector.layout.addThemeCircles
import com.galdazo.actions.ui.colorselector.physics.ColorSelectorFragment
import com.galdazo.actions.ui.colorselector.render.CanvasRenderer
import org.jbox2d.common.Vec2
import org.jbox2d.dynamics.BodyDef
import org.jbox2d.dynamics.World
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ColorSelectorTest {

    /**
     * Serves as the selector's host activity and records the picked colour, which the tests
     * compare with what was stored.
     */
    class Host : FragmentActivity(), ColorSelectorFragment.ColorPickedListener {
        var picked: String? = null
        override fun onColorPicked(color: String, screenX: Float, screenY: Float) {
            picked = color
        }
    }

    /**
     * Runs the main looper two seconds ahead so that posted work, such as layout and tap handling,
     * has run before state is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /**
     * Draws one frame into an offscreen bitmap; drawing sets each bubble view's position, as the
     * renderer tests below show, so tapABubble can aim where a bubble is shown.
     */
    private fun frame(layout: ColorSelectorLayout) =
            layout.draw(Canvas(Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)))

    private fun open(fragment: ColorSelectorFragment): Pair<Host, ColorSelectorLayout> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        val layout = host.findViewById<ColorSelectorLayout>(R.id.customListsColorSelector)
        frame(layout)
        return host to layout
    }

    /** Taps the top-most bubble where it is drawn; returns its colour. */
    private fun tapABubble(layout: ColorSelectorLayout): String {
        // Children are walked from last to first because later children draw on top, so the first
        // CircleView found is the one a touch at its centre would reach.
        val bubble = (layout.childCount - 1 downTo 0).map(layout::getChildAt).filterIsInstance<CircleView>().first()
        val x = bubble.x + bubble.width / 2f
        val y = bubble.y + bubble.height / 2f
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart, with no move between them, form a tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        return bubble.themeId!!
    }

    @Test
    fun tappingABubbleGivesTheListItsColour() {
        val list = ActionsList(identifierUntyped = "colour-list", titleUntyped = "Errands", themeIdUntyped = "White")
        val (host, layout) = open(ColorSelectorFragment.newInstance(false, list))

        val colour = tapABubble(layout)

        assertEquals(colour, host.picked)
        assertEquals(colour, listOnceAndStream("colour-list").blockingFirst().themeId)
    }

    @Test
    fun tappingABubbleFromSettingsKeepsItAsTheThemeColour() {
        // newInstance(true) opens the selector from settings with no list, so the pick lands in
        // the light theme colour preference instead.
        val (host, layout) = open(ColorSelectorFragment.newInstance(true))

        val colour = tapABubble(layout)

        assertEquals(colour, host.picked)
        assertEquals(colour, ThemePreferences.getLightThemeColor(host))
    }

    /** A selector laid out at 1000 x 1600 px in a plain activity, with an empty world for its bodies. */
    private fun laidOutScene(): Triple<FragmentActivity, ColorSelectorLayout, World> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val layout = ColorSelectorLayout(host)
        // At 1000 x 1600 px the scale is 120 px per world unit, which is 12% of the width, in the
        // tests below.
        layout.layout(0, 0, 1000, 1600)
        return Triple(host, layout, World(Vec2(0f, 0f)))
    }

    @Test
    fun everyBubbleIsDrawnAtItsBodyScaledToTheLayoutWithYFlipped() {
        val (host, layout, world) = laidOutScene()
        val bubbles = listOf(Vec2(2f, 3f), Vec2(5f, 10f)).map { position ->
            CircleView(host).apply {
                body = world.createBody(BodyDef().also { it.position = position })
                bodyRadius = 0.5f
                layoutParams = android.widget.RelativeLayout.LayoutParams(120, 120)
                layout.addView(this)
            }
        }

        CanvasRenderer(world, layout).draw(Canvas(Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888)))

        // scale = 12% of the width = 120 px per unit; radius 0.5 unit = 60 px
        assertEquals(listOf(240f - 60, 1600f - 360 - 60), listOf(bubbles[0].x, bubbles[0].y))
        // Second bubble: x = 5 x 120 - 60 = 540 and y = 1600 - 10 x 120 - 60 = 340, because world
        // y grows upward while view y grows downward.
        assertEquals(listOf(600f - 60, 1600f - 1200 - 60), listOf(bubbles[1].x, bubbles[1].y))
    }

    @Test
    fun aBoundaryIsDrawnAsWideAsItsViewAroundItsBody() {
        val (host, layout, world) = laidOutScene()
        BoundaryBubbleView(host).apply {
            body = world.createBody(BodyDef().also { it.position = Vec2(2f, 3f) })
            layout.addView(this)
            layout(0, 0, 200, 20)
        }
        val drawn = mutableListOf<Float>()

        // This canvas records what drawRect receives instead of painting; the 200 x 20 view
        // spreads 100 px to each side and 10 px above and below the body's mapped point.
        CanvasRenderer(world, layout).draw(object : Canvas(Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                drawn += listOf(left, top, right, bottom)
            }
        })

        // centred on the body at (240, 1240)
        assertEquals(listOf(140f, 1230f, 340f, 1250f), drawn)
    }

    @Test
    fun theSelectorHoldsFourBordersAndOneBubblePerColourWithTheCurrentOneInTheMiddle() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val layout = ColorSelectorLayout(host)
        host.setContentView(layout)
        idle()
        val world = World(Vec2(0f, 0f))

        addBorders(layout, world)
        // The current colour is White, and circles.first() below is taken as the circle placed for
        // it.
        addThemeCircles(layout, world, "White", false)
        idle()

        val children = (0 until layout.childCount).map(layout::getChildAt)
        assertEquals(4, children.count { it is BoundaryBubbleView })
        val circles = children.filterIsInstance<CircleView>()
        // Checking the set and the count together requires exactly one circle per colour, with
        // none repeated.
        assertEquals(THEME_COLOR_MAP.keys, circles.map { it.themeId }.toSet())
        assertEquals(THEME_COLOR_MAP.size, circles.size)
        val middle = circles.first().body
        assertNotNull(middle)
        // Body positions are in world units, so the centre is half the layout size divided by 12%
        // of the width; a 1000 px wide layout, for example, has 120 px per unit and a centre x of
        // about 4.17.
        val unit = layout.width * 12f / 100f
        assertEquals(layout.width / 2f / unit, middle!!.position.x, 0.001f)
        assertEquals(layout.height / 2f / unit, middle.position.y, 0.001f)
    }
}
