package com.galdazo.actions.ui.views

import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DayDecorator(private val dotColor: Int, private val textColor: Int, private val day: CalendarDay) : DayViewDecorator {
    override fun decorate(view: DayViewFacade) {
        view.addSpan(com.prolificinteractive.materialcalendarview.c0.a(4f, dotColor))
        view.addSpan(ForegroundColorSpan(textColor))
    }

    /**
     * A match compares these three fields one by one, not the whole objects. Only these fields
     * decide whether a day is decorated.
     */
    override fun shouldDecorate(other: CalendarDay): Boolean =
        day.c() == other.c()
                && day.d() == other.d()
                && day.e() == other.e()
}
