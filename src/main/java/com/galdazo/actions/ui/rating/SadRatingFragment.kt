/*
 * Offers an unhappy user two ways to get help: emailing support or opening the FAQ. Each card
 * first launches the matching intent through RatingIntents and then tells the host, if it
 * implements SadRatingListener, that help was requested. The fragment takes no arguments and keeps
 * no state beyond the listener.
 */
package com.galdazo.actions.ui.rating

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R

class SadRatingFragment : Fragment() {


    /**
     * Stays null when the host context does not implement the interface; taps then only launch the
     * intent.
     */
    var listener: SadRatingListener? = null
        private set

    companion object {
        fun newInstance(): SadRatingFragment {
            return SadRatingFragment()
        }
    }

    interface SadRatingListener {
        fun onHelpRequested()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_rating_sad, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SadRatingFragment.SadRatingListener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CardView>(ViewIds.contact_support).setOnClickListener {
            RatingIntents.sendFeedbackEmail(this@SadRatingFragment)
            // Notified after the intent is started, whichever card was tapped.
            listener?.onHelpRequested()
        }

        requireView().findViewById<CardView>(ViewIds.view_faq).setOnClickListener {
            RatingIntents.openFaq(this@SadRatingFragment)
            listener?.onHelpRequested()
        }
    }
}
