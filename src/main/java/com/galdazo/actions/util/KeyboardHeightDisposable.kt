/*
 * Cancellation hook that detaches a global-layout listener from the view's current
 * ViewTreeObserver, ending the emissions that listener drove for one subscription.
 */
package com.galdazo.actions.util

import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.functions.Cancellable

internal class KeyboardHeightDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : Cancellable {
  override fun cancel() {
    view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
  }
}
