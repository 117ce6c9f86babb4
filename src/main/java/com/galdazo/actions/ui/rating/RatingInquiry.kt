/*
 * Decides when the app may ask for a rating and supplies the sample reviews shown while asking.
 * The ask time is one timestamp in private shared preferences. Until a value is saved it defaults
 * to install time plus one week, and recordInquiry moves it to three months after the current
 * moment. shouldShowRating compares that time with now, so callers check it first and call
 * recordInquiry once they have asked. The object also owns the publish subject that carries review
 * list diffs to adapters, and it builds those diffs from successive list states.
 */
package com.galdazo.actions.ui.rating

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.DiffUtil
import io.reactivex.subjects.PublishSubject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object RatingInquiry {

    /**
     * Keeps no history: a subscriber only sees diffs emitted after it subscribes.
     */
    val reviewsSubject = PublishSubject.create<ReviewItemsDiff>()

    // Calendar.MONTH moves the time three months ahead, Calendar.HOUR 168 hours (one week)
    fun Long.addInquiryDelay(calendarField: Int): Long {
        // Any other field falls through the when and returns the input unchanged. Example: a time
        // on the 10th of January with MONTH gives the same clock time on the 10th of April.
        val oldDate = Date(this)
        val calendar = Calendar.getInstance()
        calendar.time = oldDate
        when (calendarField) {
            Calendar.MONTH -> calendar.add(calendarField, 3)
            Calendar.HOUR -> calendar.add(calendarField, 168)
        }
        return calendar.timeInMillis
    }

    fun getSampleReviews() :List<ReviewItem> = listOf(
            ReviewItem("by Alex Turner", "Perfectly designed UX. Keep it up! Best Todo app on the market."),
            ReviewItem("by Mara Lind", "I love this app"),
            ReviewItem("by A Google User", "Very smooth app, and a simple interface. I like it. I always liked the idea behind it, but I couldn\u2019t use it well because I have an iPad and an Android. But now, I will pull up my phone quickly everytime I need to do a homework. Thanks for the support, I hope you continue growing... And then a Mac app, too?"),
            ReviewItem("by Tess Moreau", "me encanta"),
            ReviewItem("by Omar Castell", "lovely"))


    // Diffs every consecutive pair of list states; each result carries the newer state
    fun buildDiffs(states: List<List<ReviewItem>>): List<ReviewItemsDiff> {
        val iterator = states.iterator()
        // No states yields no diffs, and a single state also yields an empty list, since there is
        // no pair to compare.
        if (!iterator.hasNext()) return listOf()
        var stateOld = iterator.next()
        val result = ArrayList<ReviewItemsDiff>()
        while(iterator.hasNext()) {
            val stateNew = iterator.next()
            // Example: states [a, b, c] give two results: a to b carrying b, and b to c carrying
            // c.
            val diff = DiffUtil.calculateDiff(ReviewDiffCallback(stateOld, stateNew))
            result.add(ReviewItemsDiff(stateNew, diff))
            stateOld = stateNew
        }
        return result
    }


    /**
     * Saves the time after which the user may be asked for a rating again.
     */
    private fun saveLastInquiryTimestamp(context: Context, timestamp: Long) {
        logTimestamp("New saved timestamp: ", timestamp)
        // Uses the same file and key as getLastInquiryTimestamp, so the two must change together.
        val prefs = context.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        prefs.edit().putLong("com.galdazo.actions.LAST_RATING_INQUIRY_TIMESTAMP", timestamp).apply()
    }

    private fun logTimestamp(comment: String, timestamp: Long) {

        // Builds a new formatter on each call; the output only goes to the debug log.
        Log.d("DEBUG_RATING", "$comment${SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
            .format(Date(timestamp))}")
    }
    fun shouldShowRating(context: Context?): Boolean {
        val now = System.currentTimeMillis()
        // A null context throws here.
        val savedTimestamp = getLastInquiryTimestamp(context!!)

        logTimestamp("Current Time:\t\t ", now)
        logTimestamp("Saved timestamp:   ", savedTimestamp)
        // The comparison is strict, so a saved time equal to now still returns false.
        return savedTimestamp < now
    }

    private fun getLastInquiryTimestamp(context: Context): Long {
        val timestamp = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        logTimestamp("Install Date:\t\t ", timestamp)
        val delayedTimestamp = timestamp.addInquiryDelay(Calendar.HOUR) // this is when to first inquire
        val prefs = context.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        // A stored value wins once recordInquiry has saved one; until then the answer is install
        // time plus 168 hours. Example: installed on day 0 at noon, the first ask is allowed after
        // noon on day 7.
        return prefs.getLong("com.galdazo.actions.LAST_RATING_INQUIRY_TIMESTAMP", delayedTimestamp)

   }

    fun recordInquiry(context: Context?) {
        // A null context saves nothing, so the old ask time stays in force.
        context?.let { c ->
            saveLastInquiryTimestamp(c, System.currentTimeMillis().addInquiryDelay(Calendar.MONTH))
        }
    }

}
