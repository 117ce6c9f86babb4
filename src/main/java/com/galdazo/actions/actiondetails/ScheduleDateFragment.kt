/*
 * Shows a calendar in a bottom sheet, preselected from the action's first repeat rule. newInstance
 * stores the action and the cancel setting; onCreateView inflates the layout and keeps its root in
 * constraintLayout; setUpListeners sets the earliest selectable day, attaches the pick handler and
 * preselects a day; bindViews chooses light or dark calendar styles and tints the background.
 * Because calendarView() unwraps view with !!, these steps work only once onCreateView has
 * returned. When the action's due changes to a non-null value, the selection and tint are
 * reapplied.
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
import com.galdazo.actions.model.color
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.darkModeThemeResolver
import com.galdazo.actions.ui.views.DayDecorator
import com.galdazo.actions.util.RecurrenceRule
import com.galdazo.actions.util.startOfDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import org.threeten.bp.LocalDateTime
import java.util.Calendar

/**
 * Dialog with a calendar on which the date an action's repeat ends on is picked.
 * The picked date is handed to [listener]. Instances are made with [newInstance].
 */
class ScheduleDateFragment : ActionDetailsBottomSheet() {

  companion object {
    private val TAG = CalendarDialogFragment::class.simpleName

    /**
     * A null action leaves the arguments untouched; cancelable sets whether the dialog can be
     * dismissed by back press or an outside touch.
     */
    fun newInstance(action: Action?, cancelable: Boolean): ScheduleDateFragment {
      val fragment = ScheduleDateFragment()
      action?.let(fragment::putActionArgument)
      fragment.isCancelable = cancelable
      return fragment
    }
  }

  var listener: DetailSchedulePresenter.DateSelectListener? = null
  /**
   * Returned as parentTag; it starts as the presenter's TAG and is not reassigned in this class.
   */
  private var titleText = DetailSchedulePresenter.TAG

  /**
   * Re-read on each access, so the fallback is the moment it is used.
   */
  private val DEFAULT_ENDS_ON_DATE: LocalDateTime
    get() = LocalDateTime.now()

  /**
   * Throws if view is null.
   */
  private fun calendarView(): MaterialCalendarView =
    view!!.findViewById(ViewIds.calendarView)

  /**
   * Does nothing for a null action. Uses the first repeat's until date, and falls back to now when
   * there is no repeat or the let yields null.
   */
  private fun applyDateSelection(action: Action?) {
    action?.let { current ->
      val date = current.repeats.firstOrNull()?.let {
        RecurrenceRule(it.rule).until
      } ?: DEFAULT_ENDS_ON_DATE

      val cal = Calendar.getInstance()
      // Calendar.set(year, month, day) expects a 0-based month; the time of day stays that of
      // getInstance().
      cal[date.year, zeroBasedIndex(date)] = date.dayOfMonth

      calendarView().apply {
        val selectedDay = CalendarDay.from(cal)
        // Clears earlier decorators first, so repeated calls from onActionChanged leave a single
        // highlighted day.
        removeDecorators()
        val theme = resolveTheme()
        addDecorator(DayDecorator(
          theme.textColor,
          theme.actionCardColor,
          selectedDay))
        setSelectedDate(selectedDay)
      }
    }
  }

  override fun loadContent() {
  }

  /**
   * Keeps the calendar from going before today and passes the picked date on to the listener.
   */
  override fun setUpListeners() {
    calendarView().apply {
      val builder: MaterialCalendarView.StateBuilder = state().edit()
      // The calendar's state change takes effect only on commit().
      builder.setMinimumDate(CalendarDay.from(startOfDay(Calendar.getInstance())))
      builder.commit()

      setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE)
      setOnDateChangedListener(object : OnDateSelectedListener {
        override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
          listener?.onDateSelected(2, date.year, date.month, date.day)
          // The sheet closes right after reporting, so each opening reports at most one pick.
          dismiss()
        }
      })

      // Preselection runs after the calendar's limits and listener are in place.
      applyDateSelection(action)
    }
  }

  /**
   * Tints the calendar according to the theme, using colors from [R.color], and colors the
   * background after the action's list.
   */
  override fun bindViews() {
    val titleStyle: Int
    val weekStyle: Int
    val dateStyle: Int
    val arrowColor: Int
    val selectionColor: Int

    val lightBackground = resolveTheme().compareBackgroundColor(Theme.WHITE_THEME)
    // The light branch pairs the light calendar styles with the dark color resource, and the dark
    // branch does the reverse.
    if (lightBackground) {
      dateStyle = R.style.CalendarThemeLightDate
      titleStyle = R.style.CalendarThemeLightHeader
      weekStyle = R.style.CalendarThemeLightWeekday
      // context!! throws if the fragment is not attached when this runs.
      arrowColor = ContextCompat.getColor(context!!, R.color.calendar_dark_color)
      selectionColor = ContextCompat.getColor(context!!, R.color.calendar_dark_color)
    } else {
      dateStyle = R.style.CalendarThemeDarkDate
      titleStyle = R.style.CalendarThemeDarkHeader
      weekStyle = R.style.CalendarThemeDarkWeekday
      arrowColor = ContextCompat.getColor(context!!, R.color.calendar_light_color)
      selectionColor = ContextCompat.getColor(context!!, R.color.calendar_light_color)
    }
    calendarView().apply {
      setDateTextAppearance(dateStyle)
      setHeaderTextAppearance(titleStyle)
      setWeekDayTextAppearance(weekStyle)
      setArrowColor(arrowColor)
      setSelectionColor(selectionColor)
    }

    (constraintLayout.background as GradientDrawable).setColor(
      action?.actionsList?.color
        ?: context?.let { darkModeThemeResolver.invoke(it).backgroundColor }
        ?: DEFAULT_THEME.backgroundColor)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // The cast throws unless the inflated root is a ConstraintLayout; bindViews later tints its
    // background.
    inflater.inflate(R.layout.dialog_action_choose_date, container, false).also {
      it as ConstraintLayout
      constraintLayout = it
    }
    return constraintLayout
  }

  override fun onActionChanged(old: Action, new: Action) {
    super.onActionChanged(old, new)

    // A due that is unchanged or becomes null leaves the selection and tint as they are.
    if (old.due != new.due && new.due != null) {
      applyDateSelection(new)
      tintBackground(new)
    }
  }

  /**
   * Throws if TAG is null.
   */
  override val fragmentTag: String get() = TAG!!

  override val parentTag get() = titleText
}
