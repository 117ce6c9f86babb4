// Stand-in for the device calendar (the CalendarContract provider, authority "com.android.calendar"), not the real
// provider: calendars and event instances are rows put in by a test or a run with insert(); queries read them back.
// Register it with the host, e.g. Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, "com.android.calendar").
package calendarprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class CalendarProviderStandIn : ContentProvider() {
    private val calendars = mutableListOf<ContentValues>()
    private val instances = mutableListOf<ContentValues>()

    override fun onCreate() = true

    // calendars/... lists every calendar; instances/when/<begin>/<end> the instances overlapping that range, by begin.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        val rows = when (segments.firstOrNull()) {
            "calendars" -> calendars
            "instances" -> {
                val begin = segments.getOrNull(2)?.toLongOrNull() ?: Long.MIN_VALUE
                val end = segments.getOrNull(3)?.toLongOrNull() ?: Long.MAX_VALUE
                instances.filter { it.getAsLong(CalendarContract.Instances.BEGIN) <= end && it.getAsLong(CalendarContract.Instances.END) >= begin }
                    .sortedBy { it.getAsLong(CalendarContract.Instances.BEGIN) }
            }
            else -> emptyList()
        }
        val columns = projection ?: rows.firstOrNull()?.keySet()?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = if (uri.pathSegments.firstOrNull() == "calendars") calendars else instances
        val row = ContentValues(values)
        if (!row.containsKey("_id")) row.put("_id", rows.size + 1L)
        rows += row
        context!!.contentResolver.notifyChange(uri, null)
        return Uri.withAppendedPath(uri, row.getAsLong("_id").toString())
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Delete and update change nothing and return 0 here; the real provider removes or edits the
     * matching rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
