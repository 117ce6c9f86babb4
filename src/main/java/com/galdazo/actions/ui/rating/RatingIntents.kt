/*
 * Starts the external activities the rating screens offer: an email draft to support, the FAQ page
 * and the store listing. Each method takes the calling fragment and launches from it, so the
 * fragment must be attached when called.
 */
package com.galdazo.actions.ui.rating

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galdazo.actions.release.R

object RatingIntents {
    fun sendFeedbackEmail(ratingFragment: Fragment) {
        Intent(Intent.ACTION_SEND).apply {
            type = "plain/text"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Feedback")
            putExtra(Intent.EXTRA_TEXT, "Hi friendly Actions support people,\n")
        }.also {
            // Wrapped in a chooser so the user picks the mail app; the chooser title comes from
            // resources.
            ratingFragment.startActivity(Intent.createChooser(it, ratingFragment.requireContext().getString(R.string.email_intent_title)))
        }
    }

    fun openFaq(ratingFragment: Fragment) {
        // The URL is a string resource, read through requireContext.
        Intent(Intent.ACTION_VIEW, Uri.parse(ratingFragment.requireContext().getString(R.string.faq_url)))
                .also {
                    ratingFragment.startActivity(it)
                }
    }

    fun openPlayStore(ratingFragment: Fragment) {
        // Uses the market scheme, which the installed store app handles.
        val uri = Uri.parse("market://details?id=com.galdazo.actions.release")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            ratingFragment.startActivity(intent)
        } catch (activityNotFoundException: ActivityNotFoundException) {
            Toast.makeText(ratingFragment.activity, ratingFragment.getString(R.string.play_store_not_found), Toast.LENGTH_LONG).show()
        }
    }
}
