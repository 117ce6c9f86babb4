package com.galdazo.actions.search

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import io.reactivex.functions.Consumer

/**
 * Only offset.second is used. It moves the guidelines, the list's bottom, to the keyboard's top
 * (1 - offset.second) and may start a smooth scroll.
 */
internal class ScrollOffsetConsumer(private val fragment: SearchFragment) : Consumer<Pair<Float, Float>> {

    internal class TopSmoothScroller(context: Context?, consumer: ScrollOffsetConsumer) : LinearSmoothScroller(context) {

        /**
         * SNAP_TO_START aligns the target item with the start of the list.
         */
        override fun getVerticalSnapPreference() = LinearSmoothScroller.SNAP_TO_START
    }

    override fun accept(offset: Pair<Float, Float>) = scrollToPosition(offset)

    private fun scrollToPosition(offset: Pair<Float, Float>) {

        animateGuidelines(fragment, 1 - offset.second)

        fragment.view!!.findViewById<RecyclerView>(ViewIds.list).layoutManager?.apply {
            // Scrolls only when itemCount is above zero. A layout manager that is not a
            // LinearLayoutManager targets position 0.
            if (itemCount > 0) {
                TopSmoothScroller(fragment.context, this@ScrollOffsetConsumer).also {
                    it.targetPosition = (fragment.view!!.findViewById<RecyclerView>(ViewIds.list).layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                    startSmoothScroll(it)
                }
            }
        }
    }
}
