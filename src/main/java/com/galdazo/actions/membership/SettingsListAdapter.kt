/*
 * Shows a settings menu in a RecyclerView, taking its rows from a stream of MenuItemsDiff values
 * that replace the item list and dispatch change notifications. Each MenuItemType ordinal picks a
 * layout and one of five holder classes, and each holder turns user input into a call of the
 * single item click listener. Every holder keeps its own CompositeDisposable, which is cleared at
 * the start of each bind and also registered in the adapter's shared disposables. Detaching from
 * the RecyclerView therefore disposes the item stream and all holder subscriptions together.
 */
package com.galdazo.actions.membership

import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.settings.sounds.hapticPref
import com.galdazo.actions.settings.sounds.soundEffectsPref
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import mu.KLogging
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The item stream is subscribed once, when the adapter is built. resources supplies the strings
 * shown in text, button and checkbox rows.
 */
class SettingsListAdapter(
    resources: Resources,
    menuItemsOnceAndStream: () -> Flowable<MenuItemsDiff>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object : KLogging()
    /**
     * Holds the item-stream subscription and each holder's touch, click and check subscriptions,
     * until the adapter leaves its RecyclerView.
     */
    private val disposables = CompositeDisposable()
    /**
     * Receives the tapped item and a value that depends on the holder: the radio button's index, 1
     * or 0 for a checkbox or calendar toggle, 0 for a button, and null for a text row. While this
     * is null, user input is not reported to anyone.
     */
    private var itemClickListener: ((MenuItem, Int?) -> Unit)? = null

    /**
     * Replaced whole by each stream emission. The positions passed to onBindViewHolder and
     * getItemViewType index into it.
     */
    private var items = emptyList<MenuItem>()

    fun setItemClickListener(listener: (MenuItem, Int?) -> Unit) {
        itemClickListener = listener
    }

    init {
        // Each emission sets items before dispatching the diff, so the notifications the
        // RecyclerView receives already see the new list. A null list becomes empty, and a null
        // diff updates the list without sending any notification here.
        menuItemsOnceAndStream()
            .subscribe(
                { (newMenuItems, diff) ->
                    items = newMenuItems.orEmpty()
                    diff?.dispatchUpdatesTo(this@SettingsListAdapter)
                },
                // log the stream error through the companion's logger
                { t -> logger.error("menuItemsOnceAndStream Error: $t") }
            )
            .addTo(disposables)
    }

    override fun getItemCount(): Int = items.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // clear disposes the item stream and every holder's bindings composite, because each was
        // added here. After this the adapter receives no more item lists.
        disposables.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // TITLE, HEADING, GROUP, INFO and ACCOUNT_STATUS all end in TextViewHolder below, and
        // GROUP and INFO share one layout. A viewType of -1, which comes from an item with no
        // type, gets an empty View.
        val listItem: View = when {
            viewType == MenuItemType.TITLE.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_title_item, parent, false)
            viewType == MenuItemType.HEADING.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_heading_item, parent, false)
            viewType == MenuItemType.GROUP.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_setting_item, parent, false)
            viewType == MenuItemType.INFO.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_setting_item, parent, false)
            viewType == MenuItemType.RADIO_GROUP.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_radio_group_item, parent, false)
            viewType == MenuItemType.CHECKBOX.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_checkbox, parent, false)
            viewType == MenuItemType.ACCOUNT_STATUS.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_account_status_item, parent, false)
            viewType == MenuItemType.BUTTON.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_button, parent, false)
            viewType == MenuItemType.CALENDAR_ACCOUNT.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_calendar_item, parent, false)
            else -> View(parent.context)
        }

        // Only RADIO_GROUP, BUTTON, CHECKBOX and CALENDAR_ACCOUNT get their own holder. Every
        // other view type, including -1, falls to TextViewHolder.
        return when {
            viewType == MenuItemType.RADIO_GROUP.ordinal ->
                RadioGroupViewHolder(listItem)
            viewType == MenuItemType.BUTTON.ordinal ->
                ButtonViewHolder(listItem)
            viewType == MenuItemType.CHECKBOX.ordinal ->
                CheckBoxViewHolder(listItem)
            viewType == MenuItemType.CALENDAR_ACCOUNT.ordinal ->
                CalendarViewHolder(listItem)
            else -> TextViewHolder(listItem)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Chooses the bind call by holder class, which onCreateViewHolder fixed from the view type
        // of this position.
        when (holder) {
            is TextViewHolder -> holder.bind(items[position])
            is RadioGroupViewHolder -> holder.bind(items[position])
            is ButtonViewHolder -> holder.bind(items[position])
            is CheckBoxViewHolder -> holder.bind(items[position])
            is CalendarViewHolder -> holder.bind(items[position])
        }
    }

    /**
     * The enum ordinal is the view type that onCreateViewHolder compares against. A null type
     * gives -1, which no branch there matches.
     */
    override fun getItemViewType(position: Int): Int = items[position].type?.ordinal ?: -1

    inner class RadioGroupViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // The previous binding's subscriptions, dropped with their listeners when bound again.
        private val bindings = CompositeDisposable().also { disposables.add(it) }

        fun bind(item: MenuItem) {
            bindings.clear()
            val context = itemView.context
            // The group is rebuilt from scratch on each bind, so a recycled holder never keeps
            // buttons from an earlier item.
            itemView.findViewById<RadioGroup>(ViewIds.radioGroup)
                .also { radioGroup ->
                    if (radioGroup.childCount > 0) {
                        itemView.findViewById<RadioGroup>(ViewIds.radioGroup).removeAllViews()
                    }
                }

            // Each option is a string resource id. For three options, buttons with ids 0, 1 and 2
            // are added in that order, and the one whose index equals item.checked starts checked.
            // A null options list leaves the group empty.
            item.options?.forEachIndexed { index: Int, option: Int ->

                RadioButton(itemView.context).apply {

                    text = context.getString(option)
                    setTextColor(Color.WHITE)
                    layoutParams = RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        DimensionUtils.dpToPx(context, 35.0f)
                    )

                    setButtonDrawable(context.getDrawable(R.drawable.button_settings_radio))
                    // The RTL layout direction places the radio drawable after the text, at the
                    // row's end.
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    gravity = Gravity.CENTER_VERTICAL
                    isChecked = item.checked == index
                    // The view id is set to the button's position in the group, and the click
                    // handler below relies on this to match buttons.
                    id = index

                    // dim the button while pressed, without consuming the touch
                    RxView.touches(this) {
                        alpha = when (it.action) {
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> 0.33f
                            else -> 1f
                        }
                        false
                    }
                        .subscribe()
                        .addTo(bindings)

                    // throttleFirst lets the first tap through and drops further taps within one
                    // second of it.
                    RxView.clicks(this)
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The listener gets the tapped button's index in the group, which
                            // equals its id. For example, tapping the third button reports 2; the
                            // loop then checks the child with id 2 and unchecks ids 0 and 1.
                            itemClickListener?.invoke(
                                item,
                                itemView.findViewById<RadioGroup>(ViewIds.radioGroup).indexOfChild(this)
                            )
                            // check only the button whose id matches the tapped button's position
                            for (radioButtonIndex in 0 until itemView.findViewById<RadioGroup>(ViewIds.radioGroup).childCount) {
                                val radioButton = itemView.findViewById<RadioGroup>(ViewIds.radioGroup)
                                    .getChildAt(radioButtonIndex) as RadioButton
                                radioButton.isChecked =
                                    itemView.findViewById<RadioGroup>(ViewIds.radioGroup)
                                        .indexOfChild(this) == radioButton.id
                            }
                        }
                        .addTo(bindings)

                }.apply {
                    itemView.findViewById<RadioGroup>(ViewIds.radioGroup).addView(this)
                }
            }
        }
    }

    inner class ButtonViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // The previous binding's subscriptions, dropped with their listeners when bound again.
        private val bindings = CompositeDisposable().also { disposables.add(it) }

        fun bind(item: MenuItem) {
            bindings.clear()
            itemView.findViewById<TextView>(ViewIds.settingsMenuButton).apply {
                // item.title is a string resource id, resolved through the adapter's resources.
                text = resources.getString(item.title)
                // dim the row while pressed, without consuming the touch
                RxView.touches(this) {
                    itemView.alpha = when (it.action) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> 0.33f
                        else -> 1f
                    }
                    false
                }
                    .subscribe()
                    .addTo(bindings)
                RxView.clicks(this)
                    .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // The sound and haptic run before the listener, on the main thread, for at
                        // most one tap per second.
                        SoundPlayer.playSound(SoundEffect.ButtonTap)
                        SoundPlayer.playHaptic(itemView.findViewById<TextView>(ViewIds.settingsMenuButton))
                        // Always reports 0 as the second argument, whatever the item.
                        itemClickListener?.invoke(item, 0)
                    }
                    .addTo(bindings)

            }
        }
    }

    inner class CalendarViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // The previous binding's subscriptions, dropped with their listeners when bound again.
        private val bindings = CompositeDisposable().also { disposables.add(it) }

        fun bind(item: MenuItem) {
            bindings.clear()
            itemView.findViewById<CheckBox>(ViewIds.settingsCalendarCheckbox).apply {
                setButtonDrawable(context.getDrawable(R.drawable.button_settings_radio))
                // A null checked value shows as unchecked. Any non-zero value shows as checked.
                // A recycled row still has the previous binding's listener: drop it first.
                setOnCheckedChangeListener(null)
                isChecked = item.checked?.isNonZero() ?: false
            }

            // A missing calendar shows "Untitled" as the title and leaves the email view empty.
            itemView.findViewById<TextView>(ViewIds.calendarTitle).text =
                (item.calendar?.name ?: "Untitled")

            itemView.findViewById<TextView>(ViewIds.calendarEmail).text =
                (item.calendar?.email)

            itemView.findViewById<ImageView>(ViewIds.calendarColorIndicator).apply {
                // Tints the indicator's drawable in place with the calendar's color, or blue when
                // there is no calendar.
                drawable.setTint(item.calendar?.color ?: Color.BLUE)
            }

            // This is subscribed after isChecked is set above, and skipInitialValue drops the
            // value emitted on subscription. Only later changes, such as a user toggle, reach the
            // listener.
            RxCompoundButton.checkedChanges(itemView.findViewById<CheckBox>(ViewIds.settingsCalendarCheckbox))
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it) {
                        SoundPlayer.playSound(SoundEffect.SettingsTurnOn)
                        SoundPlayer.playHaptic(itemView.findViewById<CheckBox>(ViewIds.settingsCalendarCheckbox))
                    } else {
                        // Turning off the sound effects row plays no turn-off sound, and turning
                        // off the haptic row gives no haptic feedback. Turning any row on gives
                        // both.
                        if (item.id != soundEffectsPref.id) {
                            SoundPlayer.playSound(SoundEffect.SettingsTurnOff)
                        }
                        if (item.id != hapticPref.id) {
                            SoundPlayer.playHaptic(itemView.findViewById<CheckBox>(ViewIds.settingsCalendarCheckbox))
                        }
                    }
                    // Reports 1 when checked and 0 when unchecked.
                    itemClickListener?.invoke(item, if (it) 1 else 0)
                }
                .addTo(bindings)
        }
    }


    inner class CheckBoxViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // The previous binding's subscriptions, dropped with their listeners when bound again.
        private val bindings = CompositeDisposable().also { disposables.add(it) }

        fun bind(item: MenuItem) {
            bindings.clear()
            itemView.findViewById<CheckBox>(ViewIds.settingsCheckbox).apply {
                text = resources.getString(item.title)
                setButtonDrawable(context.getDrawable(R.drawable.button_settings_radio))
                // A recycled row still has the previous binding's listener: drop it before setting
                // the state, so that only checkedChanges subscribed below reports this row.
                setOnCheckedChangeListener(null)
                // For example, a checked value of 0 or null shows unchecked, and 2 shows checked.
                isChecked = item.checked?.isNonZero() ?: false
                // dim the row while pressed, without consuming the touch
                RxView.touches(this) {
                    itemView.alpha = when (it.action) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> 0.33f
                        else -> 1f
                    }
                    false
                }
                    .subscribe()
                    .addTo(bindings)
                // skipInitialValue drops the state emitted on subscribing, so binding a row never
                // reports the value that was just set.
                RxCompoundButton.checkedChanges(this)
                    .skipInitialValue()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { isChecked ->
                        if (isChecked) {
                            SoundPlayer.playSound(SoundEffect.SettingsTurnOn)
                            SoundPlayer.playHaptic(itemView.findViewById<CheckBox>(ViewIds.settingsCheckbox))
                        } else {
                            // Same rule as the calendar row: the sound effects row stays silent
                            // when turned off, and the haptic row gives no haptic when turned off.
                            if (item.id != soundEffectsPref.id) {
                                SoundPlayer.playSound(SoundEffect.SettingsTurnOff)
                            }
                            if (item.id != hapticPref.id) {
                                SoundPlayer.playHaptic(itemView.findViewById<CheckBox>(ViewIds.settingsCheckbox))
                            }

                        }
                        // Reports 1 when checked and 0 when unchecked, after any sound or haptic.
                        itemClickListener?.invoke(item, if (isChecked) 1 else 0)
                    }
                    .addTo(bindings)
            }
        }
    }

    inner class TextViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        // The previous binding's subscriptions, dropped with their listeners when bound again.
        private val bindings = CompositeDisposable().also { disposables.add(it) }

        fun bind(item: MenuItem) {
            // Clearing also disposes a click subscription left from an earlier item, so a recycled
            // row cannot report the old item. A row that skips the click subscription below then
            // has no handler.
            bindings.clear()

            itemView.findViewById<TextView>(ViewIds.title)
                .apply {

                    // For ACCOUNT_STATUS rows, the title and subtitle trade places: the resolved
                    // subtitle goes in the title view and the title string goes in the subtitle
                    // view. A null result shows as an empty string.
                    text = when (item.type) {
                        MenuItemType.ACCOUNT_STATUS -> item.resolveSubtitle(resources)
                        else -> resources.getString(item.title)
                    } ?: ""

                    // Uppercases the text chosen above, using the device's default locale.
                    if (item.titleUpperCase) text = text.toString().uppercase(Locale.getDefault())
                }

            itemView.findViewById<TextView>(ViewIds.subtitle)
                .apply {

                    text = when (item.type) {
                        MenuItemType.ACCOUNT_STATUS -> resources.getString(item.title)
                        else -> item.resolveSubtitle(resources)
                    } ?: ""

                    // findViewById on the subtitle view returns the view itself, so this tests the
                    // text just set. Empty text hides the view with GONE, which removes the space
                    // it took.
                    findViewById<TextView>(ViewIds.subtitle).text.isNotEmpty()
                        .let {
                            visibility = when (it) {
                                true -> View.VISIBLE
                                else -> View.GONE
                            }
                        }
                }

            // INVISIBLE hides the arrow but keeps its space in the layout. The safe call skips
            // layouts that have no arrow view.
            itemView.findViewById<ImageView>(ViewIds.arrowImage)?.visibility =
                if (menuItemIds()
                        .plus(complimentaryIds())
                        .contains(item.id)
                ) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

            // Ids in complimentaryIds() get no click handling. Other rows play the tap sound and
            // report null as the second argument, at most once per second.
            if (!complimentaryIds().contains(item.id)) {
                RxView.clicks(itemView).throttleFirst(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        SoundPlayer.playSound(SoundEffect.ButtonTap)
                        itemClickListener?.invoke(item, null)
                    }
                    .addTo(bindings)
            }

            // Only GROUP rows dim while pressed; the other text row types keep full alpha.
            if (item.type == MenuItemType.GROUP) {
                // dim the row while pressed, without consuming the touch
                RxView.touches(itemView) {
                    itemView.alpha = when (it.action) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> 0.33f
                        else -> 1f
                    }
                    false
                }
                    .subscribe()
                    .addTo(bindings)
            }
        }
    }
}
