/*
 * Start and sweep angles, in degrees, that Curve passes to Path.arcTo.
 */
package com.galdazo.actions.ui.details.reminders

data class Angles(
    val startAngle: Float,
    val sweepAngle: Float
)
