package com.galdazo.actions.ui.details.reminders

import com.galdazo.actions.model.Rem
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

private val remPublisher = PublishSubject.create<Rem>()

private val reminderTimePublisher = PublishSubject.create<Int>()

/**
 * replay(1) connected at once keeps the latest time for later subscribers. LATEST keeps only the
 * newest value when downstream lags.
 */
private val timeObservable: Flowable<Int> = reminderTimePublisher.toFlowable(BackpressureStrategy.LATEST).replay(1).apply {
    connect()
}

fun Int.hoursToMinutes(): Int {
    return this * 60
}

fun Int.minutesToHours(): Int {
    // Integer division drops the remainder, so 90 gives 1.
    return this / 60
}

/**
 * Expects "h:mm". A missing ":" or a non-number throws. "3:30" with "PM" gives 930, and "12:00"
 * with "AM" gives 0.
 */
fun String.parseTime(amOrPm: String): Int {
    val split = split(":")
    val hour = split[0].toInt()
    val minute = split[1].toInt()

    val time = when (amOrPm) {
        "PM" -> {
            if (hour == 12) hour else hour + 12
        }
        "AM" -> {
            if (hour == 12) 0 else hour
        }
        else -> hour
    }

    return (time * 60) + minute
}

fun Int.dayPartOf(): TimeOfDay =
        when (this) {
            TimeOfDay.MORNING.minutes -> TimeOfDay.MORNING
            TimeOfDay.AFTERNOON.minutes -> TimeOfDay.AFTERNOON
            TimeOfDay.EVENING.minutes -> TimeOfDay.EVENING
            else -> TimeOfDay.NONE
        }

fun getTimeObservable(): Flowable<Int> {
    return timeObservable
}

fun getRemPublisher(): PublishSubject<Rem> {
    return remPublisher
}
