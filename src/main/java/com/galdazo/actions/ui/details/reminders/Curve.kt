/*
 * An arc of the circle's bounds, drawn into the shared path by drawArc. pointAt takes a fraction
 * of the path length: 0.5 gives the midpoint and 1 gives the end.
 */
package com.galdazo.actions.ui.details.reminders

import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF

data class Curve(
    val circle: RectF,
    var pathMeasure: PathMeasure?,
    val angles: Angles,
    val point: PointF?
) : PathShape() {


    fun pointAt(distance: Float): PointF {
        val pos = floatArrayOf(0f, 0f)
        val measure = PathMeasure(path, false)
        measure.getPosTan(measure.length * distance, pos, null)
        return PointF(pos[0], pos[1])
    }


    fun drawArc() = path.arcTo(circle, angles.startAngle, angles.sweepAngle, true)
}
