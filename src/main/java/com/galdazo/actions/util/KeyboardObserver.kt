/*
 * Turns global-layout callbacks on the activity's content view into two streams: an open/closed
 * keyboard state and a pair of height ratios. Each property getter builds a fresh Observable, so
 * every subscription registers its own listener and removes it again through its Cancellable on
 * dispose. Consecutive equal values are dropped by distinctUntilChanged, because the listeners
 * fire on every layout pass whether or not anything changed.
 */
package com.galdazo.actions.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.Observable

class KeyboardObserver(
    private val activity: Activity
) {

  val keyboardState: Observable<KeyboardState>
    get() = Observable.create<KeyboardState> { emitter ->
      val content: View = activity.findViewById(android.R.id.content)
      val keyboardStateListener = KeyboardStateListener(content, emitter)
      content.viewTreeObserver.addOnGlobalLayoutListener(keyboardStateListener)

      // Without this cancellable the listener would stay attached to the view after dispose and
      // keep calling a finished emitter.
      emitter.setCancellable(KeyboardStateDisposable(content, keyboardStateListener))
    }.distinctUntilChanged()

  val keyboardHeightRatio: Observable<Pair<Float, Float>>
    get() = Observable.create<Pair<Float, Float>> { emitter ->
      val content: View = activity.findViewById(android.R.id.content)
      val heightListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          val rect = Rect()
          content.getWindowVisibleDisplayFrame(rect)

          // The larger of the measured top inset and the visible frame's top edge is used, so
          // whichever reports more space wins.
          val statusInset = listOf(getTopInset(content, activity), rect.top.toFloat()).max() ?: 0f
          val contentHeight = content.height.toFloat()

          // Example: content height 2000, visible bottom 1200 and top inset 60 give
          // bottomHeightRatio 800/2000 = 0.4 and lowerSectionRatio 0.03, so the pair (0.03, 0.43)
          // is emitted.
          val bottomHeightRatio = (contentHeight - rect.bottom) / contentHeight
          val lowerSectionRatio = statusInset / contentHeight
          emitter.onNext(lowerSectionRatio to (lowerSectionRatio + bottomHeightRatio))
        }
      }
      content.viewTreeObserver.addOnGlobalLayoutListener(heightListener)

      emitter.setCancellable(KeyboardHeightDisposable(content, heightListener))
    }.distinctUntilChanged()
}
