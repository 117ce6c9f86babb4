/*
 * Draws a colour swatch: a filled circle at the view's pivot with a radius of a third of the
 * width, plus a thin ring while selected. applyTheme swaps both paint colours and redraws.
 */
package com.galdazo.actions.ui.lists.colours

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.galdazo.actions.model.Theme
import kotlin.math.roundToInt

internal class CircleView : View {

  constructor (context: Context):
    super(context)

  @Suppress("unused")
  constructor (context: Context, attributeSet: AttributeSet):
    super(context, attributeSet)

  private val backgroundPaint = Paint().apply {
    this.color = Color.parseColor("#00000000")
    this.style = Paint.Style.FILL
    this.isAntiAlias = true
  }

  private val ringPaint = Paint().apply {
    this.color = Color.parseColor("#FFFFFFFF")
    this.style = Paint.Style.STROKE
    // Alpha is 0.2 × 255 = 51 of 255, which makes the ring faint.
    this.alpha = 0.20.times(255).roundToInt()
    this.strokeWidth = 4.0F
    this.isAntiAlias = true
  }

  fun applyTheme(theme : Theme) {
    backgroundPaint.color = theme.backgroundColor
    ringPaint.color = theme.uiColor
    invalidate()
  }

  override fun onDraw (canvas: Canvas) {
    super.onDraw(canvas)

    val cx = this.pivotX
    val cy = this.pivotY
    val r = this.width.times(0.33F)

    canvas.drawCircle(cx, cy, r, backgroundPaint)

    if (this.isSelected) {
      // The ring radius is 0.33 × 4 px larger than the fill. At a width of 90 the fill radius is
      // 29.7 and the ring radius is 31.02.
      canvas.drawCircle(cx, cy, this.width.plus(4.0F).times(0.33F), ringPaint)
    }
  }
}
