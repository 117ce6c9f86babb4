/*
 * Onboarding list view that animates from an empty list to the swipe-to-complete cards and
 * publishes its diffs on the shared OnboardingAuth.secondListDiffSubject. Theme and interactivity
 * changes are ignored here.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import com.galdazo.actions.model.Theme
import com.galdazo.actions.ui.list.ListItemsDiff
import io.reactivex.subjects.PublishSubject

open class CompletingOnBoardingView (context: Context, attrs: AttributeSet): OnboardingActionListView(context, attrs) {
    override fun applyTheme(theme: Theme) {}

    /**
     * The diffs start from an empty list and end at the single swipe-to-complete card.
     */
    override val actionCardDiffs: List<ListItemsDiff> = OnboardingAuth.diffLists(listOf(
                listOf(),
                OnboardingContent.swipeToCompleteCards(this))
    )
    /**
     * The subject belongs to OnboardingAuth rather than to this view, so anything else subscribed
     * to it receives these diffs.
     */
    override val actionPublisher: PublishSubject<ListItemsDiff>
            = OnboardingAuth.secondListDiffSubject
    override fun setInteractive(interactive: Boolean) {}
    /**
     * The adapter is built from the base class's diffOnceAndStream, persistMove and swipeAction.
     */
    override fun createAdapter(): SwipeableActionAdapter =
        SwipeableActionAdapter(true, diffOnceAndStream, persistMove, swipeAction, false)
}
