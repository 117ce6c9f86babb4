/*
 * Decorates one calendar day in a MaterialCalendarView with a dot and a recoloured label; other
 * days are left as they are.
 */
package com.galdazo.actions.ui.views

import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan

class DayDecorator(private val dotColor: Int, private val textColor: Int, private val day: CalendarDay) : DayViewDecorator {
    override fun decorate(view: DayViewFacade) {
        view.addSpan(DotSpan(4f, dotColor))
        view.addSpan(ForegroundColorSpan(textColor))
    }

    /**
     * Compares day, month and year one by one, so any CalendarDay instance holding the same date
     * matches.
     */
    override fun shouldDecorate(other: CalendarDay): Boolean =
        day.day == other.day
                && day.month == other.month
                && day.year == other.year
}
