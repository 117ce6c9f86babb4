/*
 * Displays review items in a RecyclerView and keeps them current from a stream of list diffs. The
 * adapter subscribes as soon as it is constructed. Each diff replaces the whole item list and then
 * replays its insertions, removals and changes onto the view. setSubscribed turns that
 * subscription on or off, and repeated calls with the same value do nothing.
 */
package com.galdazo.actions.ui.rating

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

class ReviewsAdapter(
    private val reviewsOnceAndStream: () -> Flowable<ReviewItemsDiff>
) : RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder>() {

    /**
     * Replaced wholesale by each incoming diff; it starts empty, so nothing shows until the first
     * diff arrives.
     */
    private var items: List<ReviewItem> = listOf()
    inner class ReviewViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val authorText = view.findViewById<TextView>(R.id.authorText)
        private val reviewText = view.findViewById<TextView>(R.id.reviewText)
        private var item: ReviewItem? = null
        private fun bindText() {
            // author in bold after the "by " prefix, whole line in italics
            val combined = SpannableStringBuilder(item?.author)
            val boldSpan = StyleSpan(Typeface.BOLD)

            val italicSpan = StyleSpan(Typeface.ITALIC)

            // Bold starts after three characters, so authors are expected to begin with "by "; an
            // author shorter than three characters makes setSpan throw.
            val start = "by ".length
            combined.setSpan(boldSpan, start, combined.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            combined.setSpan(italicSpan, 0, combined.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // text content for italics
            val combinedReview = SpannableStringBuilder(item?.review)
            combinedReview.setSpan(StyleSpan(Typeface.ITALIC), 0, combinedReview.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            authorText.text = combined
            reviewText.text = combinedReview
        }

        fun bind(item: ReviewItem) {
            this.item = item
            bindText()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.review_item, parent, false)
        return ReviewViewHolder(view)
    }
    /**
     * Must stay declared above the init block: Kotlin runs initializers in order, so a later "=
     * null" would wipe the subscription made in init.
     */
    private var subscription: Disposable? = null

    init {
        setSubscribed(true)
    }

    fun setSubscribed(subscribed: Boolean) {
        if(subscribed) {
            if(subscription == null) {
                // The factory is called anew on each subscribe, so turning the subscription off
                // and on again builds a fresh stream.
                subscription = reviewsOnceAndStream().subscribe {
                    val (listUpdate, diffUtil) = it
                    // Items must be swapped before dispatch, because the notify calls it triggers
                    // make RecyclerView read the new count and bind from the new list.
                    items = listUpdate
                    // Tell RecyclerView that item changes were done in an efficient manner
                    diffUtil.dispatchUpdatesTo(this)
                }
            }
        } else {
            subscription?.dispose()
            // Cleared so a later setSubscribed(true) subscribes again.
            subscription = null
        }
    }
}
