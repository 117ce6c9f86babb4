/*
 * Shows a screen with two cards. One opens the URL held in the faq_url string, and the other tells
 * the host activity that the user is done. The host is reached only when the attaching context
 * implements RatedListener; otherwise listener stays null and the done card does nothing.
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
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.release.R

class RatedFragment : Fragment() {
    var listener: RatedListener? = null
        private set

    interface RatedListener {
        fun onDoneClicked()
    }

    companion object {
        fun newInstance(): RatedFragment {
            return RatedFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rated, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // listener has a private setter, so this is the only place it gets a value.
        if (context is RatedListener) listener = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CardView>(ViewIds.faq_button).setOnClickListener {
            this@RatedFragment.openUrl(resources.getString(R.string.faq_url))
        }

        requireView().findViewById<CardView>(ViewIds.done_button).setOnClickListener {
            listener?.onDoneClicked()
        }
    }
}
