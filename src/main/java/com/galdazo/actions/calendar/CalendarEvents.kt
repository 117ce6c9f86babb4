package com.galdazo.actions.calendar

import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.CalendarContract
import com.galdazo.actions.util.ZoneLocalDate
import io.reactivex.BackpressureStrategy
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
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
    ): Flowable<List<ActionRowItem>> {
        val uris = arrayOf(CalendarContract.Instances.CONTENT_URI)
        return Flowable.create(
            InstancesOnSubscribe<Flowable<ActionRowItem>>(
                contentResolver,
                uris,
                false,
                zoneDate
            ), BackpressureStrategy.LATEST
        ).subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .concatMap(EventListMapper)
            .onErrorReturn(EmptyListOnError)
    }

    class InstancesOnSubscribe<T : Any>(
        private val resolver: ContentResolver,
        private val uris: Array<Uri>,
        private val notifyForDescendants: Boolean,
        private val zoneDate: ZoneLocalDate
    ) : FlowableOnSubscribe<T> {
        /**
         * Every change notification re-queries the same window and emits a new result, so
         * subscribers receive fresh rows after calendar edits.
         */
        inner class InstanceChangeObserver(
            private val emitter: FlowableEmitter<T>,
            handler: Handler?
        ) : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                val resolver = resolver
                val zoneDate = zoneDate
                // Query window: start of the day through 6 days, 23:59:59 later
                val end = zoneDate.date.atStartOfDay(zoneDate.zone).plusDays(6).plusHours(23).plusMinutes(59).plusSeconds(59).toInstant().toEpochMilli()
                val zoneDate2 = zoneDate
                val start = zoneDate2.date.atStartOfDay(zoneDate2.zone).toInstant().toEpochMilli()
                // zoneDate is fixed at construction, so re-queries keep the original window even
                // after midnight passes.
                val rowTyp = ObserverInstancesQuery(resolver, start, end)
                val flowable = Flowable.generate(
                    rowTyp,
                    ObserverCursorAdvancer(), CursorCloser
                )
                emitter.onNext(flowable as T)
            }
        }

        override fun subscribe(emitter: FlowableEmitter<T>) {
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
            val end = zoneDate.date.atStartOfDay(zoneDate.zone).plusDays(6).plusHours(23).plusMinutes(59).plusSeconds(59).toInstant().toEpochMilli()
            val zoneDate2 = zoneDate
            val start = zoneDate2.date.atStartOfDay(zoneDate2.zone).toInstant().toEpochMilli()
            val callable = SubscribeInstancesQuery(resolver, start, end)
            val iterable: Flowable<ActionRowItem> = Flowable.generate(
                callable,
                SubscribeCursorAdvancer(),
                CursorCloser
            )
            // The first query is emitted at once, without waiting for a change notification.
            emitter.onNext(iterable as T)
            // The callback removes the observer from the resolver. Without it, the observer stays
            // registered and keeps the emitter reachable.
            emitter.setCancellable(Cancellable {
                resolver.unregisterContentObserver(instanceChangeObserver)
            })
        }
    }

    class ObserverCursorAdvancer :
        BiFunction<Cursor, Emitter<ActionRowItem>, Cursor> {
        /**
         * Each call advances one row, emitting it or signalling completion at the end. The same
         * cursor is returned as the next state.
         */
        override fun apply(cursor: Cursor, emitter: Emitter<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.onNext(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.onComplete()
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
    ) : Callable<Cursor> {
        override fun call(): Cursor {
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
        BiFunction<Cursor, Emitter<ActionRowItem>, Cursor> {
        override fun apply(cursor: Cursor, emitter: Emitter<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.onNext(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.onComplete()
            }
            return cursor
        }
    }

    class SubscribeInstancesQuery(
        private val resolver: ContentResolver,
        private val startMillis: Long,
        private val endMillis: Long
    ) : Callable<Cursor> {
        override fun call(): Cursor {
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
        Function<Throwable, List<ActionRowItem>> {
        override fun apply(t: Throwable): List<ActionRowItem> {
            t.printStackTrace()
            return emptyList()
        }
    }

    object EventListMapper :
        Function<Flowable<ActionRowItem>, Flowable<List<ActionRowItem>>> {
        override fun apply(eventFlowable: Flowable<ActionRowItem>): Flowable<List<ActionRowItem>> {
            val list = eventFlowable.toList().toFlowable()
            return list
        }
    }

    object CursorCloser : Consumer<Cursor?> {
        override fun accept(cursor: Cursor?) {
            cursor?.close()
        }
    }
}
