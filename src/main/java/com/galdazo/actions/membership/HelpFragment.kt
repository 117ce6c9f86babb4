/*
 * Builds the help screen, where four tappable bubbles (support, FAQ, twitter and feature request)
 * each play a tap sound and then open a URL, start a feedback email or show an input dialog. When
 * the view is created, every bubble is made invisible and shrunk, and then animateBubbles grows it
 * back to full size, with each later bubble taking longer. In the feature-request dialog, tapping
 * continue passes the trimmed text through onSupportSelected to showSupportDialog and then to
 * showFeatureDialog(null), which pushes a web view fragment. While the user types,
 * FeedbackInputConsumer turns the continue button on or off.
 */
package com.galdazo.actions.membership

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.functions.Consumer

/**
 * bubbleViews is looked up again from requireView() on every read, so it may only be read while
 * the view exists. Its order (support, FAQ, twitter, feature request) sets which bubble animates
 * fastest.
 */
class HelpFragment : SettingsFragment() {

    // define some data and views for animation
    private val bubbleViews: List<View>
        get() = listOf(
            requireView().findViewById<TextView>(ViewIds.supportTextView),
            requireView().findViewById<TextView>(ViewIds.faqTextView),
            requireView().findViewById<ImageView>(ViewIds.twitterBubble),
            requireView().findViewById<TextView>(ViewIds.featureRequestTextView)
        )

    // Fragment lifecycle

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_help, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set up listeners
        requireView().findViewById<TextView>(ViewIds.faqTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SoundPlayer.playSound(SoundEffect.ButtonTap)
                this@HelpFragment.openUrl(resources.getString(R.string.faq_url))
            }
        })

        requireView().findViewById<ImageView>(ViewIds.twitterBubble).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SoundPlayer.playSound(SoundEffect.ButtonTap)
                this@HelpFragment.openUrl(resources.getString(R.string.twitter_url))
            }
        })

        requireView().findViewById<TextView>(ViewIds.supportTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SoundPlayer.playSound(SoundEffect.ButtonTap)
                sendFeedbackEmail()
            }
        })

        requireView().findViewById<TextView>(ViewIds.featureRequestTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SoundPlayer.playSound(SoundEffect.ButtonTap)
                showFeatureRequestDialog()
            }
        })

        // version string
        requireView().findViewById<TextView>(ViewIds.versionTextView).text = String.format(
            resources.getString(R.string.version_number),
            resources.getString(R.string.version),
            43.toString()
        )

        // initial state for animations
        for (bubbleView in bubbleViews) {
            // Start values for animateBubbles: each ObjectAnimator there has a single end value,
            // so it animates from these values (alpha 0, scale 0.6) up to 1.
            bubbleView.alpha = 0f
            bubbleView.scaleX = 0.6f
            bubbleView.scaleY = 0.6f
            // Each bubble gets its own state list animator, inflated from
            // help_bubble_state_animator.
            bubbleView.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.help_bubble_state_animator)
        }

        // Start the animation after creating layout and listeners
        animateBubbles()

    }

    /**
     * zip pairs each bubble with its index, and fold adds three animators per bubble into one
     * AnimatorSet. No animator is placed after another, so all of them start together and only
     * their durations differ: index*400+700 ms, giving 700, 1100, 1500 and 1900 ms for indices 0
     * to 3. The overshoot tension of 2.0 makes the scale pass 1 briefly and then settle at 1.
     */
    private fun animateBubbles() {
        val interpolator = OvershootInterpolator(2.0f)
        bubbleViews.zip(0 until bubbleViews.size).fold(AnimatorSet(), { acc, pairOfViews: Pair<View, Int> ->
            acc.apply {
                val viewsDuration: Long = pairOfViews.second.toLong() * 400 + 700
                playTogether(listOf(
                    ObjectAnimator.ofFloat(pairOfViews.first, "alpha", 1f),
                    ObjectAnimator.ofFloat(pairOfViews.first, "scaleX", 1f),
                    ObjectAnimator.ofFloat(pairOfViews.first, "scaleY", 1f)
                ).map {
                    it.interpolator = interpolator
                    it.duration = viewsDuration
                    it
                })
            }
        }).start()
    }

    override fun getTitle(): String? {
        return resources.getString(R.string.help)
    }

    /**
     * The URL depends on the token. For null, "" or "  " it uses canny_app_board_url; for any
     * non-blank token it uses the SSO board URL. showSupportDialog passes null, so that path opens
     * the non-SSO board.
     */
    private fun showFeatureDialog(ssoToken: String?) {
        val title = resources.getString(R.string.canny_dialog_title).capitalize()
        val url = if (ssoToken != null && !ssoToken.isBlank()) {
            resources.getString(R.string.canny_sso_app_board_url)
        } else {
            resources.getString(R.string.canny_app_board_url)
        }
        navigateTo(SettingsWebViewFragment.newInstance(url, title))
    }

    /**
     * Called by FeedbackDialogClickListener with the trimmed dialog input.
     */
    private fun onSupportSelected(email: String?) {
        showSupportDialog()
    }

    private fun showSupportDialog() {
        // no SSO token
        showFeatureDialog(null)
    }


    /**
     * Does nothing when the fragment is detached (context is null). Otherwise it builds a
     * plain-text ACTION_SEND with recipient, subject and opening line already filled in, and shows
     * it through a chooser titled with email_intent_title.
     */
    private fun sendFeedbackEmail() = context?.let { context ->

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
        intent.putExtra(Intent.EXTRA_TEXT, "Hi friendly Actions support people,\n")

        context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.email_intent_title)))

    }

    /**
     * Does nothing when the fragment is detached. The input layout is inflated with a null root
     * because the dialog supplies its parent.
     */
    private fun showFeatureRequestDialog() {
        context?.let { context ->
            val dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_input, null)

            val builder = AlertDialog.Builder(context)
            builder.setView(dialogView)
            builder.setTitle(context.resources.getString(R.string.canny_dialog_title))
            builder.setMessage(context.resources.getString(R.string.canny_dialog_message))
            builder.setNegativeButton(context.resources.getString(R.string.cancel_button), null)
            builder.setPositiveButton(
                context.resources.getString(R.string.continue_button),
                FeedbackDialogClickListener(context, dialogView, this)
            )

            // getButton only returns the buttons once the dialog has been shown, so the layout
            // changes below must come after show().
            val dialog = builder.show()
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            // Both buttons share the same LinearLayout params with weight 10, so they split the
            // row equally. The cast assumes the buttons sit in a LinearLayout.
            val positiveButtonLL = positiveButton.layoutParams as LinearLayout.LayoutParams
            positiveButtonLL.weight = 10f
            positiveButton.layoutParams = positiveButtonLL
            negativeButton.layoutParams = positiveButtonLL

            // RxTextView.textChanges emits the current text as soon as it is subscribed. With the
            // empty field, the continue button therefore starts unclickable and grey.
            dialogView.findViewById<TextView>(R.id.userInput).apply {
                RxTextView.textChanges(this)
                    .subscribe(FeedbackInputConsumer(positiveButton, negativeButton))
            }
        }
    }

    /**
     * Reads the input field only when the button is tapped. It keeps the fragment so it can call
     * its private onSupportSelected; for example, "  dark mode " arrives as "dark mode".
     */
    private class FeedbackDialogClickListener(
        context: Context,
        private val view: View,
        private val help: HelpFragment
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            val userInput = view.findViewById<EditText>(R.id.userInput)
            val userInputText = userInput.text.toString()

            help.onSupportSelected(userInputText.trim())
        }
    }

    // enables the positive button only while the input is not blank
    private class FeedbackInputConsumer(
        private val positiveButton: Button,
        private val negativeButton: Button
    ) : Consumer<CharSequence> {

        /**
         * Blank input such as "" or "   " makes the continue button unclickable and grey. Any
         * other input makes it clickable again and copies the cancel button's text colours, so
         * both buttons match.
         */
        override fun accept(input: CharSequence) {
            if (input.isBlank()) {
                positiveButton.isClickable = false
                positiveButton.setTextColor(positiveButton.resources.getColor(R.color.button_disabled))
            } else {
                positiveButton.isClickable = true
                positiveButton.setTextColor(negativeButton.textColors)
            }
        }
    }
}
