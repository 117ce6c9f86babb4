/*
 * Provides minute-of-day helpers for reminder times: hour/minute conversion, 12-hour clock parsing
 * and matching a time to a `TimeOfDay`. Each helper also has an extension form with its own JVM
 * name. It also holds shared RxJava publishers.
 */
package com.galdazo.actions.ui.details.reminders

import com.galdazo.actions.model.Rem
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

private val remPublisher = PublishSubject.create<Rem>()

private val reminderTimePublisher = PublishSubject.create<Int>()

/**
 * Connected at once and replaying one value, so a late subscriber immediately gets the most recent
 * time. `LATEST` keeps only the newest value when a subscriber falls behind.
 */
val connectableReminder: Flowable<Int> = reminderTimePublisher.toFlowable(BackpressureStrategy.LATEST).replay(1).apply {
    connect()
}

fun hoursToMinutes(hours: Int): Int {
    return hours * 60
}

fun minutesToHours(minutes: Int): Int {
    // Integer division truncates, so 90 minutes gives 1 hour.
    return minutes / 60
}

fun parseTime(timeString: String, amOrPm: String): Int {
    val split = timeString.split(":")
    val hour = split[0].toInt()
    val minute = split[1].toInt()

    val time = when (amOrPm) {
        "PM" -> {
            // "12:15" AM gives 0 × 60 + 15 = 15, and "7:30" PM gives 19 × 60 + 30 = 1170. Any
            // other marker leaves the hour unchanged, as a 24-hour value.
            if (hour == 12) hour else hour + 12
        }
        "AM" -> {
            if (hour == 12) 0 else hour
        }
        else -> hour
    }

    return (time * 60) + minute
}

fun dayPartOf(time: Int): TimeOfDay =
        when (time) {
            TimeOfDay.MORNING.minutes -> TimeOfDay.MORNING
            TimeOfDay.AFTERNOON.minutes -> TimeOfDay.AFTERNOON
            TimeOfDay.EVENING.minutes -> TimeOfDay.EVENING
            else -> TimeOfDay.NONE
        }

// The forms ActionReminderDialog calls.
@JvmName("hoursToMinutesOf")
fun Int.hoursToMinutes() = hoursToMinutes(this)

@JvmName("minutesToHoursOf")
fun Int.minutesToHours() = minutesToHours(this)

@JvmName("parseTimeOf")
fun String.parseTime(amOrPm: String) = parseTime(this, amOrPm)

@JvmName("dayPartOfTime")
fun Int.dayPartOf() = dayPartOf(this)

fun getTimeObservable(): Flowable<Int> {
    return connectableReminder
}

fun getRemPublisher(): PublishSubject<Rem> {
    return remPublisher
}
