package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemsDiff

/**
 * Onboarding list whose content comes only from diffs that subclasses push through their
 * publisher.
 */
abstract class OnboardingActionListView : ActionListView {

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  protected abstract fun getActionPublisher(): f.b.h0.a<ListItemsDiff>
  protected abstract fun getActionCardDiffs(): List<ListItemsDiff>

  override fun setupList() {
    // The base list is set up before any diff is pushed.
    super.setupList()
    publishDiffs(getActionCardDiffs())
  }

  protected fun publishDiffs(diffs: List<ListItemsDiff>) {
    for (d in diffs) {
      // Diffs go to the publisher one at a time, in list order.
      getActionPublisher().b(d)
    }
  }

  /**
   * The item list passed in is ignored; everything shown comes from the publisher.
   */
  override val diffOnceAndStream: (List<ListItem>) -> f.b.f_2<ListItemsDiff> = {
    getActionPublisher()
        .a(f.b.a.LATEST)
        .b(f.b.g0.a.e())
        .a(f.b.w.c.a.a())
  }
}
