/*
 * Shows a month calendar inside an action-details bottom sheet so the user can pick the action's
 * due date. onCreateView inflates the layout and hands it to the base class as constraintLayout.
 * bindViews styles the calendar and background for a light or dark theme, and setUpListeners
 * installs the single-date listener and highlights the current due date. A tap becomes a Due in
 * the device's default time zone, is emitted on scheduleDateSubject as a ScheduleDate, and the
 * sheet dismisses itself. onActionChanged redraws the highlight and background when the due date
 * changes to a non-null value.
 */
package com.galdazo.actions.actiondetails

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.Theme
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.color
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.views.DayDecorator
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.CalendarDay
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.TimeZone

class CalendarDialogFragment : ActionDetailsBottomSheet() {

    /**
     * Returned as parentTag, tying this sheet to the schedule dialog's tag.
     */
    private var parentDialogTag: String = ScheduleDialog.FACTORY.getTag()
    /**
     * Captured once at construction; every pick is pushed here, so whoever subscribes to
     * scheduleDateSubject receives the date.
     */
    private val selectionSubject: PublishSubject<ScheduleDate> = scheduleDateSubject

    /**
     * Nothing to load up front; the calendar is filled from the action in setUpListeners.
     */
    override fun loadContent() {}

    override fun setUpListeners() {
        // view!! throws unless onCreateView has already returned the inflated layout.
        val calendarView = view!!.findViewById<MaterialCalendarView>(ViewIds.calendarView)
        calendarView.selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE
        calendarView.setOnDateChangedListener { _, date, _ ->
            val month = date.month + 1
            val selectedDate = Due(date.year, month, date.day, TimeZone.getDefault())

            // Emitting before dismiss() publishes the pick before the sheet closes.
            selectionSubject.onNext(ScheduleDate(selectedDate))
            dismiss()
        }

        // Does nothing when there is no action or it has no due date.
        showSelectedDate(action)
    }

    private fun showSelectedDate(action: Action?) {
        if (action == null || action.due == null) {
            return
        }
        // The action's due date; the other fields keep the current time.
        val dueDate = Calendar.getInstance()
        // Calendar.set takes a zero-based month, so the month goes through zeroBasedIndex while
        // year and day pass straight through.
        dueDate.set(action.due!!.date.year, zeroBasedIndex(action.due!!.date), action.due!!.date.dayOfMonth)
        val calendarView = view!!.findViewById<MaterialCalendarView>(ViewIds.calendarView)
        val dueDay = CalendarDay.from(dueDate)
        // Clearing first leaves only one decorated day; without it, repeated calls from
        // onActionChanged would keep highlighting earlier dates.
        calendarView.removeDecorators()
        val theme = resolveTheme()
        calendarView.addDecorator(DayDecorator(theme.textColor, theme.actionCardColor, dueDay))
        // Setting selectedDate as well keeps the calendar's own selection on the decorated day.
        calendarView.selectedDate = dueDay
    }

    /**
     * The background is then painted with the action list's color, else the dark-mode resolver's
     * background for this context, else DEFAULT_THEME's; the cast needs the layout background to
     * be a GradientDrawable.
     */
    override fun bindViews() {
        val dateStyle: Int
        val headerStyle: Int
        val weekDayStyle: Int
        val arrowColor: Int
        val selectionColor: Int

        // A white-background theme gets light text styles with dark arrows and selection; every
        // other theme gets dark styles with light accents.
        if (resolveTheme()
                        .compareBackgroundColor(Theme.WHITE_THEME)) {
            dateStyle = R.style.CalendarThemeLightDate
            headerStyle = R.style.CalendarThemeLightHeader
            weekDayStyle = R.style.CalendarThemeLightWeekday
            arrowColor = ContextCompat.getColor(context!!, R.color.calendar_dark_color)
            selectionColor = ContextCompat.getColor(context!!, R.color.calendar_dark_color)
        } else {
            dateStyle = R.style.CalendarThemeDarkDate
            headerStyle = R.style.CalendarThemeDarkHeader
            weekDayStyle = R.style.CalendarThemeDarkWeekday
            arrowColor = ContextCompat.getColor(context!!, R.color.calendar_light_color)
            selectionColor = ContextCompat.getColor(context!!, R.color.calendar_light_color)
        }

        val calendarView = view!!.findViewById<MaterialCalendarView>(ViewIds.calendarView)

        calendarView.setDateTextAppearance(dateStyle)
        calendarView.setHeaderTextAppearance(headerStyle)
        calendarView.setWeekDayTextAppearance(weekDayStyle)
        calendarView.arrowColor = arrowColor
        calendarView.selectionColor = selectionColor

        (constraintLayout.background as GradientDrawable)
                .setColor(action?.actionsList?.color
                        ?: context?.run { ThemePreferences.getDarkModeThemeResolver().invoke(this).backgroundColor }
                        ?: DEFAULT_THEME.backgroundColor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast needs dialog_action_choose_date's root to be a ConstraintLayout; attachToRoot
        // is false so the fragment framework does the attaching.
        val constraintLayout = inflater.inflate(R.layout.dialog_action_choose_date, container, false)
                as ConstraintLayout
        // Stored on the base class so bindViews and tintBackground can recolor it.
        super.constraintLayout = constraintLayout
        return super.constraintLayout
    }

    override fun onActionChanged(oldAction: Action, newAction: Action) {
        super.onActionChanged(oldAction, newAction)
        // Clearing the due date to null leaves the previous highlight and tint in place.
        if (oldAction.due != newAction.due && newAction.due != null) {
            showSelectedDate(newAction)
            tintBackground(newAction)
        }
    }

    override val parentTag get() = parentDialogTag
    /**
     * simpleName of this named class is non-null, so TAG!! does not throw.
     */
    override val fragmentTag get() = TAG!!

    companion object {
        private val TAG: String? = CalendarDialogFragment::class.simpleName

        fun newInstance(action: Action, useCustomTheme: Boolean): CalendarDialogFragment {
            return CalendarDialogFragment().apply {
                // Sets the theme flag and stores the action as an argument.
                isCustomTheme = useCustomTheme
                putActionArgument(action)
            }
        }
    }

}
