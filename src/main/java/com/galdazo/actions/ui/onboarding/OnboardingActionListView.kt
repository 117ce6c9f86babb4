/*
 * An abstract list view whose diffs come from a subject rather than its items. setupList runs the
 * parent's setup and then pushes the subclass's fixed diffs into actionPublisher.
 * diffOnceAndStream hands that subject to the list on the main thread.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemsDiff
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

abstract class OnboardingActionListView : ActionListView {

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  protected abstract val actionPublisher: PublishSubject<ListItemsDiff>
  protected abstract val actionCardDiffs: List<ListItemsDiff>

  override fun setupList() {
    super.setupList()
    // A PublishSubject does not replay, so only subscribers present at this point receive these
    // diffs.
    publishDiffs(actionCardDiffs)
  }

  protected fun publishDiffs(diffs: List<ListItemsDiff>) {
    for (d in diffs) {
      actionPublisher.onNext(d)
    }
  }

  /**
   * Ignores its item list; under backpressure only the newest diff is kept.
   */
  override val diffOnceAndStream: (List<ListItem>) -> Flowable<ListItemsDiff> = {
    actionPublisher
        .toFlowable(BackpressureStrategy.LATEST)
        .subscribeOn(Schedulers.trampoline())
        .observeOn(AndroidSchedulers.mainThread())
  }
}
