/*
 * Lets the user pick a rating by dragging an InfiniteLineScroller, shows an emoji drawable
 * matching each position, and on submit moves to a sad or happy follow-up fragment. The scroller's
 * callback updates rating. The submit card reads rating and fromAuto, informs the host through
 * RatingListener, swaps fragments with replaceFragmentWithRatingCheck and then calls onSubmit.
 * fromAuto comes from the arguments that newInstance writes and onCreate reads.
 */
package com.galdazo.actions.ui.rating

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.util.replaceFragmentWithRatingCheck

class RatingFragment : Fragment() {
    var listener: RatingListener? = null
        private set
    /**
     * This value is used if the user submits without dragging. Because 120 is not below 115,
     * submitting then takes the happy branch.
     */
    private var rating: Int = 120
    private var onSubmit: (Context?) -> Unit = RatingInquiry::recordInquiry
    private var fromAuto: Boolean = false

    interface RatingListener {
        fun onRatingSubmitted(isHappy: Boolean)
    }

    companion object {
        fun newInstance(loadFromAuto: Boolean): RatingFragment {
            val bundle = Bundle().apply {
                putBoolean("loadFromAuto", loadFromAuto)
            }
            return RatingFragment().apply {
                arguments = bundle
            }
        }

        fun getTag(): String {
            return "AppRatingFragment"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rating, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RatingListener) listener = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val descriptionTextView = requireView().findViewById<TextView>(ViewIds.slide_description)
        descriptionTextView.alpha = 0.3f
        val lineScroller = requireView().findViewById<InfiniteLineScroller>(ViewIds.lineScroller)
        lineScroller.ratingUpdater = object : PositionCallback {
            override fun onPositionChanged(position: Int) {
                // Positions 0..240 from the scroller become ratings 1..241.
                rating = position + 1
                // Pads the rating to three digits to build the drawable name. For example, 7
                // becomes 007, 42 becomes 042, and 120 stays 120.
                val number = if (rating < 10) "00$rating"
                else if (rating < 100) "0$rating"
                else rating.toString()
                // The drawable is looked up by name at runtime. getIdentifier returns 0 when no
                // such drawable exists, and the whole expression is null when the fragment has no
                // activity.
                val resourceId = activity?.resources?.getIdentifier(
                    "emoji_$number",
                    "drawable",
                    activity?.packageName
                )
                resourceId?.let {
                    requireView().findViewById<ImageView>(ViewIds.image_view_smiley).setImageResource(it)
                }
            }
        }

        requireView().findViewById<CardView>(ViewIds.submitRating).setOnClickListener {
            // The follow-up fragment goes into appRaterFragmentContainer when the fragment was
            // opened with loadFromAuto, and into settingsContent otherwise.
            val containerId = if (fromAuto) {
                R.id.appRaterFragmentContainer
            } else {
                R.id.settingsContent
            }
            // For example, a rating of 114 goes to SadRatingFragment and 115 goes to
            // HappyRatingFragment.
            if (rating < 115) {
                listener?.onRatingSubmitted(false)
                (activity as? MainActivity)?.let { mainActivity ->
                    replaceFragmentWithRatingCheck(
                        mainActivity,
                        SadRatingFragment.newInstance(),
                        this,
                        false,
                        containerId
                    )
                }
            }
            else {
                listener?.onRatingSubmitted(true)
                (activity as? MainActivity)?.let { mainActivity ->
                    replaceFragmentWithRatingCheck(
                        mainActivity,
                        HappyRatingFragment.newInstance(!fromAuto),
                        this,
                        false,
                        containerId
                        )
                }
            }
            // This runs after either branch, so onSubmit receives the current context, which may
            // be null, on every submit.
            onSubmit(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, fromAuto stays false, so submitting uses settingsContent.
        arguments?.let {
            fromAuto = it.getBoolean("loadFromAuto")
        }
    }
}
