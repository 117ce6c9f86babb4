package com.galdazo.actions.search

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import io.reactivex.functions.Consumer

/**
 * Only offset.second is used. It moves the guidelines and may start a smooth scroll.
 */
internal class ScrollOffsetConsumer(private val fragment: SearchFragment) : Consumer<Pair<Float, Float>> {

    internal class TopSmoothScroller(context: Context?, consumer: ScrollOffsetConsumer) : LinearSmoothScroller(context) {

        /**
         * SNAP_TO_START aligns the target item with the start of the list.
         */
        override fun j() = LinearSmoothScroller.SNAP_TO_START
    }

    override fun accept(offset: Pair<Float, Float>) = scrollToPosition(offset)

    private fun scrollToPosition(offset: Pair<Float, Float>) {

        GuidelineAnimator.animateGuidelines(fragment, offset.second)

        fragment.view!!.findViewById<RecyclerView>(ViewIds.list).layoutManager?.apply {
            // Scrolls only when e() is above zero. A layout manager that is not a
            // LinearLayoutManager targets position 0.
            if (e() > 0) {
                TopSmoothScroller(fragment.context, this@ScrollOffsetConsumer).also {
                    it.c((fragment.view!!.findViewById<RecyclerView>(ViewIds.list).layoutManager as? LinearLayoutManager)?.G() ?: 0)
                    startSmoothScroll(it)
                }
            }
        }
    }
}
