/*
 * Shows a horizontally paged carousel of sample reviews and two choices: go to the store to rate,
 * or cancel. Review lists travel through the shared subject in RatingInquiry. onViewCreated builds
 * the adapter, which subscribes when it is constructed, and only afterwards pushes the diffs,
 * because a publish subject keeps nothing for late subscribers. The host activity hears the choice
 * through HappyRatingListener if it implements it. The fromAbout argument is read in onCreate,
 * before the view exists, and picks which container receives the follow-up fragment.
 */
package com.galdazo.actions.ui.rating

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.replaceFragmentWithRatingCheck
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HappyRatingFragment : Fragment() {

    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays null
     * and every notification is skipped.
     */
    var listener: HappyRatingListener? = null
        private set
    private var fromAbout: Boolean = false

    interface HappyRatingListener {
        /**
         * Receives true after the store button was tapped and false after cancel.
         */
        fun onRatingSelected(wentToPlayStore: Boolean)
    }

    companion object {
        private const val IS_FROM_ABOUT = "isFromAbout"

        fun newInstance(fromAbout: Boolean): HappyRatingFragment {
            val fragment = HappyRatingFragment()
            val args = Bundle()
            args.putBoolean(IS_FROM_ABOUT, fromAbout)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Shared with every other user of RatingInquiry, so diffs emitted here reach any adapter
     * subscribed to it.
     */
    private val subject = RatingInquiry.reviewsSubject

    // Stream handed to the adapter: only the latest diff is kept, delivered on the main thread
    private val reviewsOnceAndStream: () -> Flowable<ReviewItemsDiff> = {
        subject.toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.trampoline())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.reviews_list)
        val adapter = recyclerView?.adapter as? ReviewsAdapter
        adapter?.setSubscribed(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_rating_happy, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is HappyRatingFragment.HappyRatingListener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recycler: RecyclerView = requireView().findViewById(ViewIds.reviews_list)
        val adapter = ReviewsAdapter(reviewsOnceAndStream)
        recycler.adapter = adapter

        requireView().findViewById<RecyclerView>(ViewIds.reviews_list).apply {
            // Horizontal and not reversed, so item 0 sits at the left edge.
            layoutManager = LTRLinearLayoutManager(activity!!.applicationContext,
                    LinearLayoutManager.HORIZONTAL, false)
        }
        // Snaps each fling to a single centred review, which gives page-like scrolling.
        PagerSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.reviews_list))

        // Open the play store
        with(requireView().findViewById<CardView>(ViewIds.goToGooglePlay)) {
            // The container id is fixed when the view is built, using the fromAbout value that
            // onCreate has already set.
            var id = R.id.appRaterFragmentContainer
            if (fromAbout) id = R.id.settingsContainer
            setOnClickListener {
                (activity as? MainActivity)?.let { replaceFragmentWithRatingCheck(it, RatedFragment.newInstance(), this@HappyRatingFragment, false, id) }
                // Order on tap: swap in RatedFragment (only when hosted by MainActivity), tell the
                // listener, then launch the store; openPlayStore handles a missing store app
                // itself.
                listener?.onRatingSelected(true)
                RatingIntents.openPlayStore(this@HappyRatingFragment)
            }
        }

        requireView().findViewById<CardView>(ViewIds.cancel_rating).setOnClickListener {
            listener?.onRatingSelected(false)
        }

        // One diff from an empty list to the five samples, so the adapter receives five
        // insertions; this must follow the adapter's creation above, or the emission is lost.
        emitItems(RatingInquiry.buildDiffs(listOf(listOf(), RatingInquiry.getSampleReviews())))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Absent arguments leave fromAbout false, which selects the rating container rather
            // than the settings one.
            fromAbout = requireArguments().getBoolean(IS_FROM_ABOUT)
        }
    }

    /**
     * Each diff goes to the subject in list order; delivery to the adapter happens later on the
     * main thread.
     */
    private fun emitItems(items: List<ReviewItemsDiff>) {
        items.forEach {
            subject.onNext(it)
        }
    }

}
