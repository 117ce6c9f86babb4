/*
 * Adapts a presenter into a Throwable callback that forwards each error to
 * onActionOnceAndStreamError.
 */
package com.galdazo.actions.actiondetails

internal class ErrorHandlerReference(
  private val receiver: DetailSchedulePresenter
) : Function1<Throwable, Unit> {
  override fun invoke(error: Throwable) {
    receiver.onActionOnceAndStreamError(error)
  }
}
