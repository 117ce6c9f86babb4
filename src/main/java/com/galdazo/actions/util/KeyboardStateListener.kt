/*
 * On each layout pass, compares the view's height with the bottom of the visible window frame and
 * emits OPEN or CLOSED.
 */
package com.galdazo.actions.util

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.ObservableEmitter

internal class KeyboardStateListener(
    private val view: View,
    private val emitter: ObservableEmitter<KeyboardState>
) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    val rect = Rect()
    view.getWindowVisibleDisplayFrame(rect)

    val heightDiff = view.height - rect.bottom
    // Example: view height 2000 and visible bottom 1200 give a difference of 800, above the 300
    // threshold, so OPEN; a visible bottom of 1900 gives 100, so CLOSED.
    if (heightDiff > view.height * 0.15) emitter.onNext(KeyboardState.OPEN) else emitter.onNext(KeyboardState.CLOSED)
  }
}
