/*
 * Variant of the custom list card view that animates from an empty list to the home cards. It
 * publishes the diffs on a fresh subject per instance instead of a shared OnboardingAuth one.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import com.galdazo.actions.ui.list.ListItemsDiff
import io.reactivex.subjects.PublishSubject

class OnBoardingScheduleListCardView (context: Context, attrs: AttributeSet): OnBoardingCustomListCardView(context, attrs){
    override val actionCardDiffs: List<ListItemsDiff> = OnboardingAuth.diffLists(listOf(
            listOf(),
            OnboardingContent.buildHomeCards(this))
        )
    override val actionPublisher: PublishSubject<ListItemsDiff>
            = PublishSubject.create()
}
