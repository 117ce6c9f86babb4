package com.galdazo.actions.calendar

import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.CalendarContract
import com.galdazo.actions.util.ZoneLocalDate
import java.util.concurrent.Callable

object CalendarEvents {
    private fun buildEventIdLabel(id: Int): String {
        return "EventId_${id}"
    }

    fun labelEventId(pos: Int): String {
        return buildEventIdLabel(pos)
    }

    val projection: Array<out String> = arrayOf(
        CalendarContract.Instances._ID,
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.EVENT_TIMEZONE,
        CalendarContract.Instances.CALENDAR_COLOR
    )

    /**
     * Returns instances for seven days starting at zoneDate's midnight. With no DST change, that
     * is 604,799,000 ms.
     */
    fun queryInstances(
        contentResolver: ContentResolver,
        zoneDate: ZoneLocalDate
    ): f.b.f_2<List<ActionRowItem>> {
        val uris = arrayOf(CalendarContract.Instances.CONTENT_URI)
        return f.b.f_2.a(
            InstancesOnSubscribe<f.b.f_2<ActionRowItem>>(
                contentResolver,
                uris,
                false,
                zoneDate
            ), f.b.a.LATEST
        ).b(f.b.w.c.a.a())
            .a(f.b.g0.a.b())
            .a(EventListMapper)
            .g(EmptyListOnError)
    }

    class InstancesOnSubscribe<T>(
        private val resolver: ContentResolver,
        private val uris: Array<Uri>,
        private val notifyForDescendants: Boolean,
        private val zoneDate: ZoneLocalDate
    ) : f.b.h_2<T> {
        /**
         * Every change notification re-queries the same window and emits a new result, so
         * subscribers receive fresh rows after calendar edits.
         */
        inner class InstanceChangeObserver(
            private val emitter: f.b.g_2<T>,
            handler: Handler?
        ) : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                val resolver = resolver
                val zoneDate = zoneDate
                // Query window: start of the day through 6 days, 23:59:59 later
                val end = zoneDate.date.a(zoneDate.zone).b(6).c(23).d(59).e(59).n().l()
                val zoneDate2 = zoneDate
                val start = zoneDate2.date.a(zoneDate2.zone).n().l()
                // zoneDate is fixed at construction, so re-queries keep the original window even
                // after midnight passes.
                val rowTyp = ObserverInstancesQuery(resolver, start, end)
                val flowable = f.b.f_2.a(
                    rowTyp,
                    ObserverCursorAdvancer(), CursorCloser
                )
                emitter.b(flowable as T)
            }
        }

        override fun a(emitter: f.b.g_2<T>) {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, and onChange is delivered on that thread.
            val instanceChangeObserver = InstanceChangeObserver(emitter, Handler())
            // One observer is shared across all URIs, so the single unregister below detaches it
            // from each of them.
            for (uri in uris) {
                resolver.registerContentObserver(uri, notifyForDescendants, instanceChangeObserver)
            }
            val resolver = resolver
            val zoneDate = zoneDate
            val end = zoneDate.date.a(zoneDate.zone).b(6).c(23).d(59).e(59).n().l()
            val zoneDate2 = zoneDate
            val start = zoneDate2.date.a(zoneDate2.zone).n().l()
            val callable = SubscribeInstancesQuery(resolver, start, end)
            val iterable: f.b.f_2<ActionRowItem> = f.b.f_2.a(
                callable,
                SubscribeCursorAdvancer(),
                CursorCloser
            )
            // The first query is emitted at once, without waiting for a change notification.
            emitter.b(iterable as T)
            // The callback removes the observer from the resolver. Without it, the observer stays
            // registered and keeps the emitter reachable.
            emitter.a(f.b.z.e_2 {
                resolver.unregisterContentObserver(instanceChangeObserver)
            })
        }
    }

    class ObserverCursorAdvancer :
        f.b.z.b_2<Cursor, f.b.e_2<ActionRowItem>, Cursor> {
        /**
         * Each call advances one row, emitting it or signalling completion at the end. The same
         * cursor is returned as the next state.
         */
        override fun a(cursor: Cursor, emitter: f.b.e_2<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.b(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.a()
            }
            return cursor
        }
    }

    /**
     * The Instances "when" URI takes begin and end epoch millis. The provider returns the
     * instances of recurring events already expanded within that range.
     */
    class ObserverInstancesQuery(
        private val resolver: ContentResolver,
        private val startMillis: Long,
        private val endMillis: Long
    ) : Callable<Cursor?> {
        override fun call(): Cursor? {
            // ContentResolver.query may return null when the provider is unavailable.
            return resolver.query(
                Uri.parse("content://com.android.calendar/instances/when/$startMillis/$endMillis"),
                projection,
                null,
                null,
                "dtstart ASC"
            )
        }
    }

    class SubscribeCursorAdvancer :
        f.b.z.b_2<Cursor, f.b.e_2<ActionRowItem>, Cursor> {
        override fun a(cursor: Cursor, emitter: f.b.e_2<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.b(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.a()
            }
            return cursor
        }
    }

    class SubscribeInstancesQuery(
        private val resolver: ContentResolver,
        private val startMillis: Long,
        private val endMillis: Long
    ) : Callable<Cursor?> {
        override fun call(): Cursor? {
            return resolver.query(
                Uri.parse("content://com.android.calendar/instances/when/$startMillis/$endMillis"),
                projection,
                null,
                null,
                "dtstart ASC"
            )
        }
    }

    /**
     * Any failure is logged and replaced by an empty list, so an error still produces a result.
     */
    object EmptyListOnError :
        f.b.z.i_2<Throwable, List<ActionRowItem>> {
        override fun a(t: Throwable): List<ActionRowItem> {
            t.printStackTrace()
            return emptyList()
        }
    }

    object EventListMapper :
        f.b.z.i_2<f.b.f_2<ActionRowItem>, f.b.f_2<List<ActionRowItem>>> {
        override fun a(eventFlowable: f.b.f_2<ActionRowItem>): f.b.f_2<List<ActionRowItem>> {
            val list = eventFlowable.i().d()
            return list
        }
    }
}
