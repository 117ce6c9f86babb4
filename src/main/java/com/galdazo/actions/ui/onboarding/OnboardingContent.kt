/*
 * Builds the fixed sample cards shown during onboarding and holds a few onboarding helpers. Card
 * text comes from string resources. Heading and event cards go through the private ListItem
 * wrapper at the end, while action cards pass an action and so use ListItem's own constructor,
 * with Action and ActionsList built by the other wrappers. bindMembershipSubtitle keeps a TextView
 * in step with the membership stream. isFreshDataFlag and clearFreshDataFlag share one preferences
 * file and key, so those strings must stay identical.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.galdazo.actions.App
import com.galdazo.actions.calendar.ActionRowItem
import com.galdazo.actions.calendar.eventTimeLabel
import com.galdazo.actions.membership.MembershipStatus
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.membershipConnectableFlowable
import com.galdazo.actions.ui.list.ListEvent
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.ZonedDateTime

object OnboardingContent {
    /**
     * Returns four cards in display order: a Today heading, one event card, then two uncompleted
     * actions in differently titled and coloured lists. The heading's strings come from
     * App.requireContext() and the rest from the view's context. The event card's label comes from
     * eventTimeLabel(sampleEvent), and its ListEvent copies that event's id, colour and times.
     */
    fun buildHomeCards(view: OnBoardingCustomListCardView): List<ListItem> {
        return listOf<ListItem>(ListItem(
                id = "Today",
                type = ListItemType.SECTION_HEADING,
                title = App.requireContext().resources.getString(R.string.schedule_section_today),
                supportingText = App.requireContext().resources.getString(R.string.onboarding_actions_cards_header_date),
                colorToken = "DarkMode"
            ), ListItem(
                id = "Event",
                type = ListItemType.EVENT,
                title = view.context.getString(R.string.onboarding_events_cards_title),
                supportingText = eventTimeLabel(sampleEvent),
                colorToken = "DarkMode",
                event = ListEvent(
                    id = sampleEvent.eventId,
                    eventColor = sampleEvent.color,
                    startTime = sampleEvent.startMillis,
                    endTime = sampleEvent.endMillis
                )
            ), ListItem(
                id = "1",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.onboarding_actions_cards_action_0),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.onboarding_actions_cards_action_0),
                    completed = false,
                    list = ActionsList(
                        title = view.context.getString(R.string.onboarding_actions_cards_list_name_sch),
                        colorToken = "Underwater Blue"
                    )
                )
            ), ListItem(
                id = "2",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.onboarding_actions_cards_jurassic),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.onboarding_actions_cards_jurassic),
                    completed = false,
                    list = ActionsList(
                        title = view.context.getString(R.string.onboarding_actions_cards_movies),
                        colorToken = "Scarlet Red"
                    )
                )
            ))
    }

    /**
     * Builds a list with the same title resource and colour token as the lists inside actionCards,
     * but as a separate instance, not one those cards hold.
     */
    fun createCardsList(view: OnBoardingCustomListCardView): ActionsList {
        return ActionsList(
            title = view.context.getString(R.string.onboarding_actions_cards_list_name),
            colorToken = "Underwater Blue"
        )
    }

    /**
     * Returns three uncompleted action cards with ids "0" to "2", each holding its own ActionsList
     * built with the same title and colour as createCardsList.
     */
    fun actionCards(view: OnBoardingCustomListCardView): List<ListItem> {
        return listOf<ListItem>(ListItem(
                id = "0",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.onboarding_actions_cards_action_0),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.onboarding_actions_cards_action_0),
                    completed = false,
                    list = ActionsList(
                        title = view.context.getString(R.string.onboarding_actions_cards_list_name),
                        colorToken = "Underwater Blue"
                    )
                )
            ), ListItem(
                id = "1",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.onboarding_actions_cards_action_1),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.onboarding_actions_cards_action_1),
                    completed = false,
                    list = ActionsList(
                        title = view.context.getString(R.string.onboarding_actions_cards_list_name),
                        colorToken = "Underwater Blue"
                    )
                )
            ), ListItem(
                id = "2",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.onboarding_actions_cards_action_2),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.onboarding_actions_cards_action_2),
                    completed = false,
                    list = ActionsList(
                        title = view.context.getString(R.string.onboarding_actions_cards_list_name),
                        colorToken = "Underwater Blue"
                    )
                )
            ))
    }

    /**
     * Returns one card whose title and action title are both the swipe hint; its list has no
     * title, only a colour token.
     */
    fun swipeToCompleteCards(view: CompletingOnBoardingView): List<ListItem> {
        return listOf<ListItem>(ListItem(
                id = "0",
                type = ListItemType.ACTION_UNCOMPLETED,
                title = view.context.getString(R.string.swipe_left_to_complete),
                action = Action(
                    uid = "Bonobo",
                    title = view.context.getString(R.string.swipe_left_to_complete),
                    completed = false,
                    list = ActionsList(
                        colorToken = "Bonobo Green"
                    )
                )
            ))
    }

    // Shows the limited-plan subtitle while the membership is limited, the plain blurb otherwise
    fun bindMembershipSubtitle(context: Context, view: TextView): Disposable {
        // startWith(false) sits below observeOn, so the plain blurb is emitted at once on the
        // subscribing thread, before any membership value arrives; later values reach the view on
        // the main thread. The caller owns the returned Disposable and must dispose it to stop
        // updating the view.
        return membershipConnectableFlowable
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .map(Function<Membership, Boolean> { MembershipStatus.FACTORY.isLimited(it) })
            .startWith(false)
            .map(Function<Boolean, String> {
              // A limited membership fills the subtitle resource's placeholders with the limited
              // label first and the blurb second.
              if (it) {
                String.format(context.resources.getString(R.string.membership_options_subtitle), context.resources.getString(R.string.membership_options_limited), context.resources.getString(R.string.membership_options_blurb))
              } else {
                context.resources.getString(R.string.membership_options_blurb)
              }
            })
            .subscribe(Consumer<String> {
                view.text = it
            }, Consumer<Throwable> {
              // An error ends the subscription after logging; the view keeps the last text it was
              // given.
              SettingsFragment.logger.error("Subscription error: $it")
            })
    }

    /**
     * When the key was never written it defaults to true, so it reads true until
     * clearFreshDataFlag stores false.
     */
    fun isFreshDataFlag(context: Context): Boolean {
        return context.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).getBoolean(
                "com.galdazo.actions.FRESH_DATA_FLAG", true)
    }


    /**
     * Writes only when the fragment has a context, and returns that context or null. apply()
     * updates the in-memory preferences at once and saves in the background, so a following
     * isFreshDataFlag call already reads false.
     */
    fun clearFreshDataFlag(fragment: OnBoardingFragment): Context? {
        return fragment.context?.also {
            it.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).edit().putBoolean("com.galdazo.actions.FRESH_DATA_FLAG", false).apply()
        }
    }

    /**
     * Initialised once with the object, so every home card built later shows the same times.
     * startMillis is the current time cut to whole seconds and turned into milliseconds, e.g. 90 s
     * becomes 90,000 ms.
     */
    private val sampleEvent = ActionRowItem(
        eventId = 1,
        calendarId = 0,
        title = "Lunch",
        startMillis = ZonedDateTime.now().toEpochSecond() * 1_000,
        endMillis = ZonedDateTime.now().toEpochSecond() * 2_000,
        color = Color.YELLOW
    )
}

// The sample content's names for the model constructors' parameters.
private fun ListItem(id: String, type: ListItemType, title: String, supportingText: String, colorToken: String, event: ListEvent? = null) =
        ListItem(id = id, type = type, title = title, subtitle = supportingText, defaultTheme = colorToken, event = event)
/**
 * Maps uid onto ownerUntyped, so each sample action here gets the owner value "Bonobo".
 */
private fun Action(uid: String, title: String, completed: Boolean, list: ActionsList) =
        Action(ownerUntyped = uid, titleUntyped = title, completedUntyped = completed, actionsList = list)
/**
 * title defaults to null, which swipeToCompleteCards relies on; colorToken becomes themeIdUntyped.
 */
private fun ActionsList(title: String? = null, colorToken: String) = ActionsList(titleUntyped = title, themeIdUntyped = colorToken)
