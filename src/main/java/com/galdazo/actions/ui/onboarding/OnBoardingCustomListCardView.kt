/*
 * Onboarding card view that animates from an empty list to OnboardingContent's action cards and
 * publishes the diffs through OnboardingAuth.listDiffSubject. It also fills a list-details button
 * with the title and text colour of a generated ActionsList. setupList locks vertical scrolling,
 * pushes one value into listPublisher, and writes the button for each value replayed through
 * connectableList. Subclasses inherit listPublisher, connectableList and compositeDisposable.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.Theme
import com.galdazo.actions.model.textColor
import com.galdazo.actions.ui.list.ListItemsDiff
import com.galdazo.actions.util.CustomRollingLayoutManager
import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

open class OnBoardingCustomListCardView(context: Context, attrs: AttributeSet): OnboardingActionListView(context, attrs){
    override val actionCardDiffs: List<ListItemsDiff> = OnboardingAuth.diffLists(listOf(
            listOf(),
            OnboardingContent.actionCards(this))
        )
    override val actionPublisher: PublishSubject<ListItemsDiff>
            = OnboardingAuth.listDiffSubject

    protected val listPublisher: PublishSubject<String> = PublishSubject.create()
    /**
     * replay(1) keeps only the latest string, and connect() starts it at construction, so a
     * subscriber that arrives later still receives the last value; LATEST drops older items under
     * backpressure.
     */
    protected val connectableList: ConnectableFlowable<String> = listPublisher.toFlowable(BackpressureStrategy.LATEST).replay(1).apply { connect() }
    protected var compositeDisposable = CompositeDisposable()

    override fun applyTheme(theme: Theme) {}

    override fun setInteractive(interactive: Boolean) {}

    override fun createAdapter(): SwipeableActionAdapter =
        SwipeableActionAdapter(
            false,
            diffOnceAndStream,
            persistMove,
            swipeAction,
        true)
    /**
     * May be null, in which case setupList leaves the button untouched.
     */
    var actionsList: ActionsList? = OnboardingContent.createCardsList(this)

    override fun setupList(){
        super.setupList()

        // Set after super.setupList, so this manager, which refuses vertical scrolling, is the one
        // left on the list.
        findViewById<RecyclerView>(ViewIds.list).layoutManager = object : CustomRollingLayoutManager(context){
            override fun canScrollVertically() = false
        }

        // The string is only a trigger: the subscriber ignores its value and reads actionsList
        // instead.
        listPublisher.onNext("")

        // Although this subscribes after the onNext, replay(1) still delivers that value, so the
        // button is written straight away; compositeDisposable keeps the subscription.
        connectableList.doOnNext {
            actionsList?.let { onCreate ->
                findViewById<TextView>(ViewIds.listDetailsButton).setTextColor(onCreate.textColor ?: DEFAULT_THEME.textColor)
                findViewById<TextView>(ViewIds.listDetailsButton).text = onCreate.title
            }
        }.subscribe().addTo(compositeDisposable)
    }
}
