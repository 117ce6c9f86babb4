package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.galdazo.actions.App
import com.galdazo.actions.calendar.ActionRowItem
import com.galdazo.actions.data.calendar.eventTimeLabel
import com.galdazo.actions.membership.MembershipStatus
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.DataStreams
import com.galdazo.actions.ui.list.ListEvent
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemType
import org.threeten.bp.t

/**
 * Fixed sample content for the onboarding screens; each builder makes new items on every call and
 * nothing is stored.
 */
object OnboardingContent {
    fun buildHomeCards(view: OnBoardingCustomListCardView): List<ListItem> {
        // Cards appear in list order: heading, sample event, then two actions. Items are told
        // apart by id, since every sample Action has the same uid.
        return listOf<ListItem>(ListItem(
                id = "Today",
                type = ListItemType.SECTION_HEADING,
                title = App.getContext().resources.getString(R.string.schedule_section_today),
                supportingText = App.getContext().resources.getString(R.string.onboarding_actions_cards_header_date),
                colorToken = "DarkMode"
            ), ListItem(
                id = "Event",
                type = ListItemType.EVENT,
                title = view.context.getString(R.string.onboarding_events_cards_title),
                supportingText = eventTimeLabel(sampleEvent),
                colorToken = "DarkMode",
                event = ListEvent(
                    eventId = sampleEvent.id,
                    color = sampleEvent.eventColor,
                    startMillis = sampleEvent.startTime,
                    endMillis = sampleEvent.endTime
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
     * Same title and colour token as the list inside each action from actionCards.
     */
    fun createCardsList(view: OnBoardingCustomListCardView): ActionsList {
        return ActionsList(
            title = view.context.getString(R.string.onboarding_actions_cards_list_name),
            colorToken = "Underwater Blue"
        )
    }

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
     * A single card whose title is the swipe instruction itself; its list has no title, only a
     * colour token.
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
    fun bindMembershipSubtitle(context: Context, view: TextView): f.b.x.b_2 {
        return DataStreams.membershipConnectableFlowable()
            .b(f.b.g0.a.c())
            .a(f.b.w.c.a.a())
            .e(f.b.z.i_2<Membership, Boolean> { MembershipStatus.FACTORY.isLimited(it) })
            .e(false)
            .e(f.b.z.i_2<Boolean, String> {
              // The subtitle string takes two arguments, the limited label and then the blurb, so
              // the limited text still contains the plain blurb.
              if (it) {
                String.format(context.resources.getString(R.string.membership_options_subtitle), context.resources.getString(R.string.membership_options_limited), context.resources.getString(R.string.membership_options_blurb))
              } else {
                context.resources.getString(R.string.membership_options_blurb)
              }
            })
            .a(f.b.z.f_2<String> {
                view.text = it
            }, f.b.z.f_2<Throwable> {
              // Errors are only logged; the TextView keeps whatever text it last showed.
              SettingsFragment.Companion.getInstance().log("Subscription error: $it")
            })
    }

    /**
     * A missing key reads as true, so an install that never cleared the flag counts as fresh. Mode
     * 0 is MODE_PRIVATE.
     */
    fun isFreshDataFlag(context: Context): Boolean {
        return context.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).getBoolean(
                "com.galdazo.actions.FRESH_DATA_FLAG", true)
    }


    /**
     * With no attached context this returns null and writes nothing. File name and key must match
     * isFreshDataFlag. apply() writes in the background.
     */
    fun clearFreshDataFlag(fragment: OnBoardingFragment): Context? {
        return fragment.context?.also {
            it.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).edit().putBoolean("com.galdazo.actions.FRESH_DATA_FLAG", false).apply()
        }
    }

    /**
     * Object initialisation sets this before any builder can read it.
     */
    private val sampleEvent = ActionRowItem(
        id = 1,
        list = 0,
        title = "Lunch",
        startTime = t.u().l() * 1_000,
        endTime = t.u().l() * 2_000,
        eventColor = Color.YELLOW
    )
}
