/*
 * Shows the About settings screen, where the logo, privacy and terms controls each open a URL read
 * from string resources, and a rate button appears only for active members. The host context may
 * implement AboutCallbacks; it is captured in onAttach, which runs before any click can happen.
 * Pressing rate first notifies that callback, then, when the host is MainActivity, swaps a
 * RatingFragment into the settings content area.
 */
package com.galdazo.actions.membership

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MembershipSync
import com.galdazo.actions.ui.rating.RatingFragment
import com.galdazo.actions.util.replaceFragmentWithRatingCheck
import kotlinx.android.synthetic.main.fragment_settings_about.*

class AboutFragment : SettingsFragment() {

    interface AboutCallbacks {
        fun onRateRequested()
    }

    // Stays null when the host context does not implement AboutCallbacks, so a rate press then
    // only swaps fragments.
    private var callbacks: AboutCallbacks? = null

    // Read once per onViewCreated, so a membership change while the screen is open only shows or
    // hides the button when the view is rebuilt.
    private val membershipCheck: () -> Boolean = MembershipSync::isMembershipActive

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitle(): String? {
        return resources.getString(R.string.about)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_about, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is AboutCallbacks) {
            callbacks = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mdsLogo.setOnClickListener {
            val url = resources.getString(R.string.mds_logo_url)
            openUrl(url)
        }

        privacyButton.setOnClickListener {
            val privacyUrl = resources.getString(R.string.privacy_url)
            openUrl(privacyUrl)
        }
        termsButton.setOnClickListener {
            val termsUrl = resources.getString(R.string.terms_url)
            openUrl(termsUrl)
        }

        ratingButtonAbout.apply {
            fun runAction() {
                callbacks?.onRateRequested()
                (activity as? MainActivity)?.apply {
                    val ratingFragment = RatingFragment.newInstance(false)
                    replaceFragmentWithRatingCheck(this, ratingFragment,
                            this@AboutFragment,
                            false,
                            R.id.settingsContent)
                }
            }
            // The rating button is only shown and clickable for active members
            visibility = when {
                // A non-member gets GONE and no click listener is attached, so the hidden button
                // has no action at all.
                !membershipCheck() -> View.GONE
                else -> {
                    setOnClickListener { runAction() }
                    View.VISIBLE
                }
            }
        }

    }

}
