/*
 * Lists the device's calendars from the CalendarContract calendars table and re-emits the whole
 * list after every change there. Each emission is a fresh query, mapped row by row into
 * CalendarAccount, with an empty list when the query returns no cursor. Reading the table needs
 * READ_CALENDAR, which requestCalendarPermission asks for.
 */
package com.galdazo.actions.calendar

import android.Manifest
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import com.galdazo.actions.util.getAppContext
import com.vanniktech.rxpermission.Permission
import com.vanniktech.rxpermission.RealRxPermission
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * A device calendar as the calendar settings list it.
 */
data class CalendarAccount(val id: String, val name: String?, val accountName: String?, val email: String?, val color: Int?)

/**
 * The device's calendars now and again after every change of the calendar provider.
 */
fun calendarsOnceAndStream(resolver: ContentResolver): Flowable<List<CalendarAccount>> = Flowable.create<List<CalendarAccount>>({ emitter ->
    val query = {
        resolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_COLOR), null, null, null)?.use { c ->
            generateSequence { if (c.moveToNext()) CalendarAccount(c.getLong(0).toString(), c.getString(1), c.getString(2), c.getString(3),
                if (c.isNull(4)) null else c.getInt(4)) else null }.toList()
        }.orEmpty()
    }
    /**
     * The observer's handler is on the main looper, so each change re-queries on the main thread
     * and emits the full list again.
     */
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = emitter.onNext(query())
    }
    /**
     * Registered before the first emission, so a change during the first query still produces a
     * new list.
     */
    resolver.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, false, observer)
    /**
     * Cancelling the subscription unregisters the observer. With BackpressureStrategy.LATEST a
     * slow subscriber receives only the newest list.
     */
    emitter.setCancellable { resolver.unregisterContentObserver(observer) }
    emitter.onNext(query())
}, BackpressureStrategy.LATEST)

/**
 * Requests READ_CALENDAR with the application context; the Single emits the resulting Permission.
 */
fun requestCalendarPermission(): Single<Permission> =
    RealRxPermission.getInstance(getAppContext()).request(Manifest.permission.READ_CALENDAR)
