/*
 * Checks RatingInquiry's timing by rewriting the install time in Robolectric's package manager. At
 * six days the rating is not due and at eight days it is. After recordInquiry the rating stays off
 * even for an old install, and a time roughly three months ahead is stored in the app's
 * preferences.
 */
package com.galdazo.actions.ui.rating

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatingInquiryTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun installedDaysAgo(days: Long) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
                System.currentTimeMillis() - days * 86_400_000L
    }

    @Test
    fun ratingIsDueOneWeekAfterInstall() {
        // Six and eight days sit on either side of the one-week boundary, so each call tests one
        // side of it.
        installedDaysAgo(6)
        assertFalse(RatingInquiry.shouldShowRating(context))
        installedDaysAgo(8)
        assertTrue(RatingInquiry.shouldShowRating(context))
    }

    @Test
    fun aRecordedInquiryWaitsThreeMonths() {
        // At 400 days the install age alone would make the rating due, so the false that follows
        // can only come from the recorded inquiry.
        installedDaysAgo(400)
        RatingInquiry.recordInquiry(context)
        assertFalse(RatingInquiry.shouldShowRating(context))
        val next = context.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0)
                .getLong("com.galdazo.actions.LAST_RATING_INQUIRY_TIMESTAMP", 0L)
        // Whatever the key's name, the stored value is a future time. The days are rounded toward
        // zero by the integer division, and a 90-day wait gives 89 or 90, inside 88..92.
        assertTrue((next - System.currentTimeMillis()) / 86_400_000L in 88..92)
    }
}
