/*
 * Base for shapes that draw into a shared Path. samplePoints takes one point per whole unit of
 * path length, truncated to ints: a length of 10.7 yields 10 points at distances 0 to 9.
 */
package com.galdazo.actions.ui.details.reminders

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point

open class PathShape {

    val path = Path()

    fun samplePoints(): Array<Point> {
        val measure = PathMeasure(path, false)
        val result = Array(measure.length.toInt()) { Point() } // Number of samples
        val pos = floatArrayOf(0.toFloat(), 0.toFloat())
        for (i in result.indices) {
            measure.getPosTan(i.toFloat(), pos, null)
            result[i] = Point(pos[0].toInt(), pos[1].toInt())
        }
        return result
    }
}
