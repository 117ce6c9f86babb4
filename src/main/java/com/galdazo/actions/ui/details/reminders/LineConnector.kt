/*
 * Draws separate segments between points 0–1, 2–3 and so on; an odd point count throws.
 */
package com.galdazo.actions.ui.details.reminders

import android.graphics.PointF

internal data class LineConnector(
    val points: List<PointF>
) : PathShape() {

    fun drawLines() = (points.indices step 2).forEach {
        path.moveTo(points[it].x, points[it].y)
        path.lineTo(points[it + 1].x, points[it + 1].y)
    }
}
