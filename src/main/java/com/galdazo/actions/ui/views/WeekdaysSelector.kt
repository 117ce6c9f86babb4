/*
 * Shows the seven weekdays as a row of toggle buttons and keeps the chosen days as a set ordered
 * Monday first. A click toggles a day through setSelectedValues, which stores the set and pushes
 * it into selectionSubject. The subscription made in onFinishInflate then, on the main thread,
 * passes the set to the listener and rebinds every row, so each DayViewHolder recolours itself
 * from selectedValues. setColors rebinds the rows the same way.
 */
package com.galdazo.actions.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.util.LTRLinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.DayOfWeek

class WeekdaysSelector : ConstraintLayout {

    private var accentColor = Color.WHITE
    private var tintColor = Color.BLACK

    /**
     * Always held in DayOfWeek ordinal order, Monday to Sunday, because setSelectedValues is its
     * only writer and sorts before storing.
     */
    private var selectedValues = emptySet<DayOfWeek>()

    // Emits the sorted selection every time it changes
    private val selectionSubject = PublishSubject.create<Set<DayOfWeek>>()
    private var listener: WeekdaysListener? = null

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context, attrs)
    }


    inner class SpacingItemDecoration(density: Float) : RecyclerView.ItemDecoration() {
        /**
         * One density-independent pixel turned into whole pixels and truncated: density 2.75 gives
         * 2 px, and density 0.75 gives 0, so no gap.
         */
        private val spacing = (1f * density).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val holder = parent.getChildViewHolder(view)
            val isNotFirst = holder.adapterPosition != 0

            // Gap on the left of every day except the first one
            if (isNotFirst) {
                outRect.left = spacing
            }
        }
    }

    enum class ButtonPosition {
        First, Middle, Last
    }

    inner class DayViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private var day: DayOfWeek? = null

        /**
         * Runs on every rebind; the day is kept in the holder so the click handler, replaced on
         * each call, reports the day the recycled holder shows now.
         */
        fun bind(buttonPosition: ButtonPosition, day: DayOfWeek, listener: OnDayClickListener) {
            this.day = day
            val dayButton = rootView.findViewById<Button>(ViewIds.weekdayButton)
            dayButton.text = getShortDayName(day)

            // Rounded corners go only on the outer ends: the left on the first button, the right
            // on the last, and a plain stroke in between.
            val background = when (buttonPosition) {
                ButtonPosition.First -> ContextCompat.getDrawable(dayButton.context, R.drawable.background_stroke_rounded_left)
                ButtonPosition.Middle -> ContextCompat.getDrawable(dayButton.context, R.drawable.background_stroke)
                ButtonPosition.Last -> ContextCompat.getDrawable(dayButton.context, R.drawable.background_stroke_rounded_right)
            }

            dayButton.background = background

            dayButton.setOnClickListener {
                listener.onDayClick(dayButton, this.day!!)
            }
        }

        /**
         * Selection swaps the two colours: with the defaults, a selected day gets a black
         * background and white text, and an unselected day the reverse.
         */
        fun setSelectedState(isSelected: Boolean) {
            val dayButton = rootView.findViewById<Button>(ViewIds.weekdayButton)

            dayButton.background?.apply {
                val color = if (isSelected) tintColor else accentColor
                dayButton.backgroundTintList = ColorStateList.valueOf(color)
            }

            val textColor = if (isSelected) accentColor else tintColor
            dayButton.setTextColor(textColor)
        }

        init {
            rootView.isSelected = false
        }
    }

    interface OnDayClickListener {
        fun onDayClick(view: View, day: DayOfWeek)
    }

    inner class DayAdapter : RecyclerView.Adapter<DayViewHolder>(), WeekdaysSelector.OnDayClickListener {

        private val days = DayOfWeek.values().toList()

        override fun getItemCount(): Int = days.size

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DayViewHolder {
            val view = LayoutInflater.from(group.context).inflate(R.layout.view_weekdays_selector_item, null)
            return DayViewHolder(view)
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            holder.bind(getButtonPosition(position), days[position], this)
            // Selection is read from the outer view's selectedValues at bind time, which is why
            // each change ends in notifyDataSetChanged.
            holder.setSelectedState(selectedValues.contains(days[position]))
        }

        /**
         * With seven days, position 0 is First, 6 is Last and 1 to 5 are Middle.
         */
        private fun getButtonPosition(position: Int): ButtonPosition {
            return when (position) {
                0 -> ButtonPosition.First
                days.size - 1 -> ButtonPosition.Last
                else -> ButtonPosition.Middle
            }
        }

        /**
         * Toggles the clicked day: with {MONDAY} selected, clicking MONDAY yields an empty set and
         * clicking FRIDAY yields {MONDAY, FRIDAY}.
         */
        override fun onDayClick(view: View, day: DayOfWeek) {
            if (selectedValues.contains(day)) {
                setSelectedValues(selectedValues - listOf(day))
            } else {
                setSelectedValues(selectedValues + listOf(day))
            }
        }
    }

    private fun getShortDayName(day: DayOfWeek): String {
        val st = resources.getStringArray(R.array.weekdays_short)
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so Monday reads index 0 and
        // Sunday index 6 of the resource array.
        return st[day.value - 1]
    }

    /**
     * Tints the strip's own background with tintColor, then rebinds all rows so each button picks
     * up the new colours.
     */
    private fun refreshViews() {
        val dayButtons = findViewById<RecyclerView>(ViewIds.weekdaySelector)
                .apply {
                    background.setTint(tintColor)
                }

        dayButtons.adapter?.notifyDataSetChanged()
    }

    private fun setSelectedValues(newValues: Set<DayOfWeek>) {
        // Sorting by ordinal and then collecting into a set keeps Monday-first order: {FRIDAY,
        // MONDAY} is stored and emitted as {MONDAY, FRIDAY}.
        selectedValues = newValues.sortedBy { it.ordinal }.toSet()

        // Emits on every call; setValues filters out unchanged input, and a click always changes
        // the set.
        selectionSubject.onNext(selectedValues)
    }

    fun setColors(accentColor: Int, tintColor: Int) {
        this.tintColor = tintColor
        this.accentColor = accentColor

        refreshViews()
    }

    fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.view_weekday_selector, this, true)
    }

    /**
     * The adapter, layout manager, spacing and selection subscription are set up only here, which
     * Android calls after inflating this view from XML.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<RecyclerView>(ViewIds.weekdaySelector).apply {
            adapter = DayAdapter()
            layoutManager = LTRLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            addItemDecoration(SpacingItemDecoration(resources.displayMetrics.density))
        }

        // The handler runs on the main thread after the emitting call returns; a PublishSubject
        // does not replay selections emitted before this subscription.
        selectionSubject.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    listener?.onWeekdaysChanged(it)

                    findViewById<RecyclerView>(ViewIds.weekdaySelector).adapter?.notifyDataSetChanged()
                }

    }

    fun setValues(daysOfWeek: Set<DayOfWeek>) {
        // Set equality ignores order, so passing the current days in any order emits nothing and
        // does not notify the listener.
        if (daysOfWeek != selectedValues) {
            setSelectedValues(daysOfWeek)
        }
    }

    fun setWeekdaySelectorListener(listener: WeekdaysListener?) {
        this.listener = listener
    }

    /**
     * Wraps a plain function in a WeekdaysListener; passing null clears the listener, whichever
     * overload set it.
     */
    fun setWeekdaySelectorListener(func: ((Set<DayOfWeek>) -> Unit)?) {
        if (func == null) {
            listener = null
        } else {
            setWeekdaySelectorListener(object : WeekdaysListener {
                override fun onWeekdaysChanged(weekdays: Set<DayOfWeek>) {
                    func(weekdays)
                }
            })
        }
    }
}
