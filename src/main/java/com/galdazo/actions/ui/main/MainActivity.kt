/*
 * Hosts the home screen: a tabbed pager of action lists with create, settings, lists, sign-in,
 * onboarding, rating and theme layers drawn over it. Navigation is modelled as a stack of Screen
 * values; pushScreen and popScreen change the stack and then call runTransition, which looks up an
 * animation helper by the screen being left and the screen being entered. Dialogs and fragments
 * report back through the listener interfaces the activity implements, and most of those callbacks
 * pop the stack again, so every push needs a matching pop. Back presses and the edge swipe both go
 * through onDoneClicked, which decides whether to pop a fragment, a screen or both. Views are
 * looked up through findViewCached, and Rx subscriptions are collected in one CompositeDisposable
 * that is released in onDestroy.
 */
package com.galdazo.actions.ui.main

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.Crashlytics
import com.google.android.material.tabs.TabLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galdazo.actions.App
import com.galdazo.actions.actiondetails.ActionDetailsBottomSheet
import com.galdazo.actions.actiondetails.ActionDetailsDialog
import com.galdazo.actions.actiondetails.ActionListManager
import com.galdazo.actions.actiondetails.ActionReminderDialog
import com.galdazo.actions.actiondetails.ListPickerDialog
import com.galdazo.actions.actiondetails.ScheduleDialog
import com.galdazo.actions.calendar.requestCalendarPermission
import com.galdazo.actions.ui.colorselector.physics.ColorSelectorFragment
import com.galdazo.actions.membership.AboutFragment
import com.galdazo.actions.membership.EmailConsentFragment
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsMenuFragment
import com.galdazo.actions.membership.SettingsWebViewFragment
import com.galdazo.actions.account.form.field.GeneralSettingsFragment
import com.galdazo.actions.auth.SignInFragment
import com.galdazo.actions.search.SearchFragment
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.DARK_THEME
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.Theme
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemeMode
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.settings.menu.colouredEnabledStream
import com.galdazo.actions.ui.onboarding.OnboardingContent.isFreshDataFlag
import com.galdazo.actions.sync.setActionComplete
import com.galdazo.actions.ui.rating.RatingInquiry.shouldShowRating
import com.galdazo.actions.sync.UserInfoSync.updateRatingStatus
import com.galdazo.actions.ui.create.CreateConstraintLayout
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemType
import com.galdazo.actions.ui.lists.ListDetailsDialogFragment
import com.galdazo.actions.ui.lists.ListsConstraintLayout
import com.galdazo.actions.ui.onboarding.OnBoardingFragment
import com.galdazo.actions.ui.rating.HappyRatingFragment
import com.galdazo.actions.ui.rating.PulseView
import com.galdazo.actions.ui.rating.RatedFragment
import com.galdazo.actions.ui.rating.RatingFragment
import com.galdazo.actions.ui.rating.SadRatingFragment
import com.galdazo.actions.ui.views.ActionType
import com.galdazo.actions.util.KeyboardEditText
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.SwipeGestureListener
import com.galdazo.actions.util.clampFloat
import com.galdazo.actions.util.findTouchedChild
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.truncateToDay
import com.vanniktech.rxpermission.RealRxPermission
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.properties.Delegates
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import org.threeten.bp.Clock
import org.threeten.bp.LocalDate
import mu.KLogging
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

/**
 * Implements the callback interfaces of the dialogs and fragments it opens, so their dismiss and
 * navigation events come back here and adjust the screen stack. The open providers and checks
 * below let a subclass replace the adapter, the settings fragment, the sign-up and rating checks
 * and the theme stream without changing the navigation logic.
 */
open class MainActivity : AppCompatActivity(), ActionDetailsDialog.ActionDetailsDialogListener,
    ListPickerDialog.Listener, ScheduleDialog.DismissListener, SettingsFragment.SettingsNavigator,
    ListDetailsDialogFragment.ListDismissListener, ActionReminderDialog.ReminderDialogListener,
    RatedFragment.RatedListener, RatingFragment.RatingListener,
    HappyRatingFragment.HappyRatingListener, SadRatingFragment.SadRatingListener,
    AboutFragment.AboutCallbacks, ColorSelectorFragment.ColorPickedListener,
    SearchFragment.SearchListener, GeneralSettingsFragment.ThemeListener {

    /**
     * Holds the most recently created instance, assigned in onCreate, so screenSize can reach a
     * window manager from static code. Reading screenSize before any onCreate throws, because the
     * lateinit field is still unset.
     */
    companion object : KLogging() {
        private lateinit var activity : MainActivity

        /**
         * Returns the default display's size in pixels as (width, height), measured on each read
         * through the stored activity.
         */
        @JvmStatic
        val screenSize: Pair<Int, Int>
            get() {
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
            }
    }

    /**
     * The property is read when each instance is constructed, before onCreate runs; the value is
     * discarded, so only the effect of reaching it matters.
     */
    init {
        MembershipSync.patchFactory
    }

    /**
     * Created on the first lookup. A null result is stored but cannot be told apart from a missing
     * entry, so an id with no view is looked up again on every call.
     */
    private var viewCache : MutableMap<Int, View?>? = null

    /**
     * Assigned in onCreate after setupClickListeners has already installed the back button's touch
     * listener; the listener reads this field on each touch, so the later assignment is enough.
     */
    private lateinit var edgeSwipeGestureDetector : GestureDetectorCompat

    /**
     * Replaced with a new list on every push and pop. It starts as [HOME], and popScreen refuses
     * to shrink it below one entry, so HOME stays at the bottom and currentScreen always has a
     * value.
     */
    private var screenStack: List<Screen> = listOf(Screen.HOME)

    private val currentScreen: Screen
        get() = screenStack.last()

    /**
     * Every subscription made here is added to this set, and onDestroy disposes all of them
     * together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Registered in onCreate for exactly these two actions and unregistered in onDestroy; the
     * first action opens the email consent fragment and the second reveals the rating prompt.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.example.broadcast.MY_NOTIFICATION" -> {
                    showEmailCommunications()
                }
                "com.galdazo.actions.DISPLAY_APP_RATING_SMILEY" -> showRatingPrompt()
            }
        }
    }

    /**
     * Supplies the three card layouts to the pager adapter. onCreate assigns all of its click,
     * scroll and mode listeners before attaching it to the pager.
     */
    open val homePagerAdapter: HomePagerAdapter = object : HomePagerAdapter(App.getApplication()) {
        override fun logbookLayoutId() = R.layout.list_card_view_logbook
        override fun scheduleLayoutId() = R.layout.list_card_view_schedule
        override fun listsLayoutId() = R.layout.list_card_view_lists
    }

    open val settingsFragment = SettingsMenuFragment()

    /**
     * Called by onCompleteToggled with the action's identifier and the new completion flag; the
     * returned Maybe is subscribed so the change is persisted.
     */
    open val actionCompletion : KFunction2<String, Boolean, Maybe<Set<Action>>> = ::setActionComplete

    /**
     * True only when a membership exists and is explicitly not anonymous; a null membership counts
     * as not signed up, so create is then routed to the sign-up screen.
     */
    open val isSignedUp : () -> Boolean = { MembershipSync.membership?.anonymous == false }

    /**
     * Checked in onCreate, onResume and checkSignUpNag; while it holds, onResume pushes
     * ON_BOARDING and both the calendar request and the sign-up nag are held back.
     */
    open val needsOnBoarding : (Context) -> Boolean = { context -> isFreshDataFlag(context) }

    open val signUpProvider : () -> Fragment = { SignInFragment(fromSettings = false) }

    open val signInProvider : () -> Fragment = { SignInFragment(fromSettings = false) }

    open val onBoardingProvider : () -> OnBoardingFragment = { OnBoardingFragment() }

    /**
     * Subscribed once in setupThemeButtons; each distinct theme name it emits is applied through
     * applyThemeColors.
     */
    open val themeStream : KFunction1<Context, Flowable<String>> = ThemePreferences::observeDarkModeTheme

    open val animationDuration : Long = 600L

    /**
     * Combined with isSignedUp in showRatingPrompt; both must be true before the rating icon
     * appears.
     */
    open val ratingEnabledCheck : (Context) -> Boolean = { context -> shouldShowRating(context) }

    /**
     * Invoked with true when the user accepts the rating prompt, which stores the status through
     * saveRatingStatus.
     */
    open val ratingChangeListener : (Boolean) -> Unit = { hasRated -> saveRatingStatus(hasRated) }

    /**
     * The rating container's enabled state always follows this flag. The scroll listener also
     * re-enables or disables the container while the flag is true. While it shows, the pages move
     * their Undo button aside from it.
     */
    var showRatingIcon : Boolean by Delegates.observable(false) { _, _, newValue ->
        (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).isEnabled = newValue
        // Delegates.observable calls this block on every assignment, so setting the same value
        // again still reapplies the enabled state and edit mode.
        homePagerAdapter.setEditMode(newValue)
    }

    // Passed to the action dialogs together with the current screen
    private var colorCodedActionsEnabled = true

    /**
     * Subscribed once in onCreate; each emitted value replaces colorCodedActionsEnabled.
     */
    private val colorCodedActionsOnce : KFunction1<Context, Flowable<Boolean>> = ::colouredEnabledStream

    /**
     * Removes the top screen and runs the transition from it to the screen now on top. For
     * example, [HOME, LISTS, FULLSCREEN_LISTS] becomes [HOME, LISTS] and runs
     * transitionFromFullScreenListsToLists. With only HOME left the call does nothing, which is
     * what lets navigateToScreen stop.
     */
    private fun popScreen() {
        if (screenStack.size == 1) {
            // At least one element in the stack at any time
            return
        }

        // The top is captured before the list is shortened, because runTransition needs both the
        // leaving and the entering screen.
        val old = screenStack.last()
        screenStack = screenStack.take(screenStack.size - 1)
        runTransition(screenStack.last(), old)
    }

    /**
     * Wires the two theme buttons and then follows the theme stream so colours are reapplied
     * whenever the stored theme changes.
     */
    private fun setupThemeButtons() {
        (findViewCached(R.id.settingsColorButton) as ImageButton).setOnClickListener {
            // In the dark theme the colour button plays the dark-mode button animation instead of
            // opening the THEME_COLOR screen.
            if (ThemePreferences.darkModeThemeResolver(this) == DARK_THEME) {
                animateDarkModeButton()
            } else {
                SoundPlayer.playSound(SoundEffect.MasterListBarButtonDown)
                pushScreen(Screen.THEME_COLOR)
            }
        }

        (findViewCached(R.id.darkModeButton) as CustomCircle).setOnClickListener {
            // When true, the animation listener stores the dark mode when it finishes; otherwise
            // it stores the light mode. The stored value is written only at the end of the stroke
            // animation, so the theme stream emits after the visual change has played.
            val checkTheme = ThemePreferences.lightModeThemeResolver(this) == DARK_THEME
            (findViewCached(R.id.darkModeButton) as CustomCircle).animate(checkTheme)
            SoundPlayer.playSound(SoundEffect.MasterListBarButtonDown)
            val listener = object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                // Writing the preference here, rather than on click, keeps the colour switch from
                // landing in the middle of the animation.
                override fun onAnimationEnd(animation: Animator) {
                    if (checkTheme) {
                        ThemePreferences.setTheme(
                            this@MainActivity,
                            ThemeMode.DARK.value
                        )
                    } else {
                        ThemePreferences.setTheme(this@MainActivity, ThemeMode.LIGHT.value)
                    }
                }

                override fun onAnimationStart(animation: Animator) {
                }

            }
            // Both slide sounds are started one after the other, so they overlap during the home
            // stroke animation.
            SoundPlayer.playSound(SoundEffect.MasterListSlideLeft)
            SoundPlayer.playSound(SoundEffect.MasterListSlideRight)
            animateHomeWithStroke(listener, checkTheme)
        }

        // Subscribed on the io scheduler and observed on the main thread because applyThemeColors
        // touches views; distinctUntilChanged skips repeats of the same theme name.
        themeStream(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe { theme ->
                applyThemeColors(theme)
            }.let { disposables.add(it) }
    }

    /**
     * Gives the create, settings and lists-edit buttons press feedback by halving their alpha
     * while a finger is down.
     */
    private fun setupTouchListeners() {
        listOf(
            findViewCached(R.id.createButton) as ImageButton,
            findViewCached(R.id.settingsButton) as ImageButton,
            findViewCached(R.id.listsEditButton) as ImageButton
        ).forEach {
            it.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
                }
                // Returning false leaves the event unconsumed, so the buttons' click listeners
                // still fire.
                false
            }
        }
    }

    /**
     * Connects the toolbar buttons to screen pushes and pops; settings back and leaving list edit
     * both go through popScreen, so their exit transitions come from the transition table.
     */
    private fun setupClickListeners() {
        (findViewCached(R.id.createButton) as ImageButton).setOnClickListener {
            showCreateOrSignUp(null, true)
        }

        (findViewCached(R.id.settingsButton) as ImageButton).setOnClickListener {
            SoundPlayer.playSound(SoundEffect.SettingsTransitionEnterSettings)
            pushScreen(Screen.SETTINGS)
        }

        (findViewCached(R.id.settingsBackButton) as Button).setOnClickListener {
            SoundPlayer.playSound(SoundEffect.SettingsTransitionReturnFromSettings)
            popScreen()
        }

        (findViewCached(R.id.listsEditButton) as ImageButton).setOnClickListener {
            pushScreen(Screen.DELETE_LISTS)
        }
        (findViewCached(R.id.exitEditListsButton) as TextView).setOnClickListener {
            SoundPlayer.playSound(SoundEffect.UserListZoomOut)
            popScreen()
        }
        (findViewCached(R.id.settingsBackButton) as Button).setOnTouchListener { view, event ->
            edgeSwipeGestureDetector.onTouchEvent(event)
            // The back button also feeds the edge swipe detector, whose listener built in onCreate
            // calls onDoneClicked; the result of Activity.onTouchEvent is returned as this
            // listener's result.
            super.onTouchEvent(event)
        }
    }

    private fun openSignIn() {
        pushScreen(Screen.SIGNIN)
    }

    /**
     * Opens the list picker for an action; the optional callback receives the changed action. The
     * DETAILS push follows show, so the stack reflects the dialog that is now on screen.
     */
    private fun showChangeListDialog(
        action: Action,
        function: ((Action, Action) -> Unit)?
    ) {
        val dialog = ListPickerDialog.newInstance(action, emptyList(), true)
        if (function != null) {
            dialog.setOnActionChangedListener(function)
        }
        dialog.show(supportFragmentManager, dialog.dialogTag)
        // From CREATE this push runs transitionFromCreateToActionDetails, and popping back runs
        // transitionFromActionDetailsToCreate; from screens with no DETAILS entry in the table,
        // only the stack changes.
        pushScreen(Screen.DETAILS)
    }

    /**
     * Switches the lists content into colour-selector mode, plays a closing circular reveal over
     * it and adds the colour selector fragment.
     */
    private fun showListColorSelector(selectedList: ActionsList) {
        (findViewCached(R.id.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.COLOR_SELECTOR)
        (findViewCached(R.id.colorSelectorAnimationView)!!).visibility = View.VISIBLE
        (findViewCached(R.id.listsContent)!!).visibility = View.INVISIBLE
        // Centred on the overlay's middle and shrinking from its full width to zero; a 1080 by
        // 1920 overlay reveals from (540, 960) with radius 1080 down to 0 over 450 ms.
        animateColorSelector(
            selectedList.themeId,
            (findViewCached(R.id.colorSelectorAnimationView)!!).width / 2f,
            (findViewCached(R.id.colorSelectorAnimationView)!!).height / 2f,
            (findViewCached(R.id.colorSelectorAnimationView)!!).width.toFloat(),
            0f
        ) {
            // The push below runs at once, while the reveal lasts 450 ms, so this is normally true
            // when the animation ends; if the user has already left the selector, the reset is
            // skipped.
            if (currentScreen == Screen.COLOR_SELECTOR_CUSTOM) {
                colorSelectorOpenedCallback().invoke()
            }
            (findViewCached(R.id.colorSelectorAnimationView)!!).visibility = View.GONE
        }
        // From FULLSCREEN_LISTS this push runs transitionFromCustomToColorSelector; from any other
        // screen no transition is mapped.
        pushScreen(Screen.COLOR_SELECTOR_CUSTOM)
        val fragment = ColorSelectorFragment.newInstance(false, selectedList)
        // A commit after the activity state has been saved throws IllegalStateException; here it
        // is logged and the fragment is not added, while the pushed screen stays on the stack.
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.listSelectColorContainer, fragment)
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e("ERROR", e.toString())
        }
    }

    /**
     * Ignored unless FULLSCREEN_LISTS is on top, so edit and add-list requests from other screens
     * open nothing.
     */
    private fun showListDetailsDialog(
        list: ActionsList,
        isAddAction: Boolean = false
    ) {
        if (currentScreen != Screen.FULLSCREEN_LISTS) {
            return
        }
        val listsReveal = ListDetailsDialogFragment.newInstance(list, isAddAction)
        listsReveal.show(supportFragmentManager, listsReveal.fragmentTag)
        // The table has no FULLSCREEN_LISTS to LIST_DETAILS entry, so this push only records the
        // dialog on the stack; onDismissed pops it again.
        pushScreen(Screen.LIST_DETAILS)
    }

    /**
     * Rebinds the create container's listeners on every call, replacing the previous ones, resets
     * it to a blank action and then pushes CREATE.
     */
    private fun showCreateScreen(
        list: ActionsList?,
        isSchedule: Boolean,
        curDate: LocalDate?,
        clock: Clock
    ) {
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).setOnDismissListener {
            // Dismissing the create container pops CREATE, which runs the exit transition for
            // whichever screen lies beneath.
            popScreen()
        }
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).setOnChangeScheduleListener {
            // Each sub-dialog writes the changed action back into the create container and the
            // list manager; only this schedule path switches to the UI thread first.
            showScheduleDialog(
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).action
            ) { _, updateAction -> runOnUiThread {
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).action = updateAction
                ActionListManager.getInstance().updateAction(updateAction)
            }
            }
        }
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).setOnChangeListListener {
            showChangeListDialog(
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).action
            ) { _, updateAction ->
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).action = updateAction
                ActionListManager.getInstance().updateAction(updateAction)
            }
        }
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).setOnChangeReminderListener {
            showReminderDialog((findViewCached(R.id.createContainer) as CreateConstraintLayout).action) { _, updateAction ->
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).action = updateAction
                ActionListManager.getInstance().updateAction(updateAction)
            }
        }
        // A given date wins; without one, an action created outside a list is due today on the
        // supplied clock, and an action created inside a list starts with no due date. For
        // example, showCreateOrSignUp(list, false) yields a null due, while
        // showCreateOrSignUp(null, true) yields today.
        var initialDue : Due? = null
        if (curDate != null) {
            initialDue = Due(curDate, TimeZone.getDefault())
        } else if (list == null) {
            initialDue = Due(LocalDate.now(clock), TimeZone.getDefault())
        }

        (findViewCached(R.id.createContainer) as CreateConstraintLayout).action =
            Action(
                titleUntyped = "",
                identifierUntyped = "",
                listUntyped = list?.identifier ?: "",
                actionsList = list,
                dueUntyped = initialDue
            )
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).setSchedule(isSchedule)
        (findViewCached(R.id.createContainer) as CreateConstraintLayout).findViewById<KeyboardEditText>(
            R.id.newActionTitle)?.setText("")
        // From HOME this runs showCreateFromHome; from FULLSCREEN_LISTS it runs the one-argument
        // showCreateScreen helper.
        pushScreen(Screen.CREATE)
        SoundPlayer.playSound(SoundEffect.AddScreenTransitionShow)
        SoundPlayer.playHaptic(findViewCached(R.id.createContainer) as CreateConstraintLayout)
    }

    /**
     * Picks the rating icon and pulse colours for the given theme.
     */
    private fun applyThemeToRating(colorScheme : Theme) {
        // A theme whose background matches the colour compared here gets the outline emoji and a
        // fixed grey pulse; every other theme gets the filled emoji with a pulse in its text
        // colour.
        if (colorScheme.compareBackgroundColor("#FAFAFA")) {
            (findViewCached(R.id.ratingButton) as ImageView).setImageResource(R.drawable.emoji_outline)
            (findViewCached(R.id.pulsatingView) as PulseView).setColors(Color.parseColor("#9C9C9C"), colorScheme.backgroundColor)
        } else {
            (findViewCached(R.id.ratingButton) as ImageView).setImageResource(R.drawable.emoji_128)
            (findViewCached(R.id.pulsatingView) as PulseView).setColors(colorScheme.textColor, colorScheme.backgroundColor)
        }
    }

    /**
     * Pops one screen at a time so each step plays its own exit transition. For example, [HOME,
     * SETTINGS, NESTED_SETTINGS, APP_RATER, APP_RATER_HAPPY] reaches NESTED_SETTINGS after two
     * pops; if the destination is not on the stack, popping stops at [HOME].
     */
    private fun navigateToScreen(destination: Screen) {
        // The size check ends the loop because popScreen does nothing once only HOME remains.
        while (currentScreen != destination && screenStack.size > 1) popScreen()
    }

    /**
     * Runs the animation helper registered for the pair (oldScreen, newScreen). The table is
     * rebuilt on each call, and some helpers serve more than one pair, such as the
     * settings-to-home helper also being used for SETTINGS to LISTS.
     */
    private fun runTransition(newScreen: Screen, oldScreen: Screen) {
        // Supported transitions, keyed by the screen being left and then by the screen being entered
        val transitions = mapOf<Screen, Map<Screen, () -> Unit>>(
            // Home screen transitions
            Screen.HOME to mapOf(
                Screen.CREATE to this::transitionFromHomeToCreate,
                Screen.DETAILS to this::transitionFromHomeToActionDetails,
                Screen.SETTINGS to this::transitionFromHomeToSettings,
                Screen.LISTS to this::transitionFromHomeToLists,
                Screen.SIGNUP to this::transitionFromHomeToSignUp,
                Screen.ON_BOARDING to this::transitionFromHomeOrSettingsToOnBoarding,
                Screen.APP_RATER to this::transitionFromHomeToAppRater,
                Screen.SIGNIN to this::transitionFromHomeToSignIn
            ),

            // Create screen transitions
            Screen.CREATE to mapOf(
                Screen.HOME to this::transitionFromCreateToHome,
                Screen.FULLSCREEN_LISTS to this::transitionFromCreateToFullScreenLists,
                Screen.DETAILS to this::transitionFromCreateToActionDetails
            ),

            // Details screen transitions
            Screen.DETAILS to mapOf(
                Screen.HOME to this::transitionFromActionDetailsToHome,
                Screen.FULLSCREEN_LISTS to this::transitionFromActionDetailsToFullScreenLists,
                Screen.CREATE to this::transitionFromActionDetailsToCreate
            ),
            // List color selector transitions
            Screen.COLOR_SELECTOR_CUSTOM to mapOf(
                Screen.FULLSCREEN_LISTS to this::transitionFromColorSelectorToCustom
            ),
            // Settings screen transitions
            Screen.SETTINGS to mapOf(
                Screen.HOME to this::transitionFromSettingsToHome,
                Screen.LISTS to this::transitionFromSettingsToHome,
                Screen.NESTED_SETTINGS to this::transitionFromSettingsToNestedSettings,
                Screen.ON_BOARDING to this::transitionFromHomeOrSettingsToOnBoarding,
                Screen.THEME_COLOR to this::transitionFromSettingsToThemeColorSelector
            ),
            Screen.NESTED_SETTINGS to mapOf(Screen.SETTINGS to this::transitionFromNestedSettingsToSettings),
            // lists screen transitions
            Screen.LISTS to mapOf(
                Screen.HOME to this::transitionFromListsToHome,
                Screen.FULLSCREEN_LISTS to this::transitionFromListsToFullScreenLists,
                Screen.SETTINGS to this::transitionFromHomeToSettings,
                Screen.DELETE_LISTS to this::transitionFromListsToDeleteLists,
                Screen.REORDER_LISTS to this::transitionFromListsToReOrder,
                Screen.LIST_DETAILS to this::transitionFromListsToListDetails
            ),
            // full screen lists transitions
            Screen.FULLSCREEN_LISTS to mapOf(
                Screen.LISTS to this::transitionFromFullScreenListsToLists,
                Screen.CREATE to this::transitionFromFullScreenListsToCreate,
                Screen.DETAILS to this::transitionFromFullScreenListsToActionDetails,
                Screen.SIGNUP to this::transitionFromFullScreenListsToSignUp,
                Screen.COLOR_SELECTOR_CUSTOM to this::transitionFromCustomToColorSelector
            ),
            // list delete screen transitions
            Screen.DELETE_LISTS to mapOf(
                Screen.LISTS to this::transitionFromDeleteListsToLists
            ),
            // list reorder screen transitions
            Screen.REORDER_LISTS to mapOf(
                Screen.LISTS to this::transitionFromReorderListsToLists
            ),
            // list details screen transitions
            Screen.LIST_DETAILS to mapOf(
                Screen.LISTS to this::transitionFromListDetailsToLists
            ),
            // Sign up screen transitions
            Screen.SIGNUP to mapOf(
                Screen.HOME to this::transitionFromSignUpToHome,
                Screen.FULLSCREEN_LISTS to this::transitionFromSignUpToFullScreenLists
            ),
            // Onboarding screen transitions
            Screen.ON_BOARDING to mapOf(
                Screen.HOME to this::transitionFromOnBoardingToHome,
                Screen.SETTINGS to this::transitionFromOnBoardingToSettings
            ),
            // App rating screen transitions
            Screen.APP_RATER to mapOf(
                Screen.HOME to this::transitionFromAppRaterToHome,
                Screen.NESTED_SETTINGS to this::transitionFromAppRatingToNestedSettings
            ),
            Screen.THEME_COLOR to mapOf(
                Screen.SETTINGS to this::transitionFromThemeColorSelectorToSettings
            ),
            Screen.SIGNIN to mapOf(Screen.HOME to this::transitionFromSignInToHome)
        )

        // A pair missing from either level yields null and nothing runs; the caller has already
        // updated the stack, so navigation state changes without an animation.
        transitions[oldScreen]?.get(newScreen)?.let { it() }
    }

    /**
     * Opens the details dialog for an action, handing it the list's undo subject, and pushes
     * DETAILS.
     */
    private fun showActionDetailsChange(
        subject: PublishSubject<Pair<ActionType, Maybe<Action>>>,
        action: Action
    ) {
        // The last argument is false only on HOME with colour coding turned off; on any other
        // screen the dialog gets true whatever the setting.
        val dialog = ActionDetailsDialog.newInstance(subject, action, currentScreen != Screen.HOME || colorCodedActionsEnabled)
        dialog.show(supportFragmentManager, dialog.dialogTag)
        pushScreen(Screen.DETAILS)
    }

    /**
     * Resolves the theme by name and recolours the home background, the toolbar icons, the exit
     * text, the tab icons and, while shown, the rating icon.
     */
    private fun applyThemeColors(colors: String) {
        val colorScheme = ThemePreferences.getThemeByName(colors)

        // The home container's background must be a GradientDrawable, or these casts throw; the
        // dark theme clears it to transparent instead of filling it with the theme colour.
        if (colorScheme == DARK_THEME) {
            val transparent = Color.parseColor("#00000000")
            (findViewCached(R.id.settingsColorButton) as ImageButton).alpha = .5f
            ((findViewCached(R.id.homeContainer) as ConstraintLayout).background as GradientDrawable).setColor(transparent)
        } else {
            (findViewCached(R.id.settingsColorButton) as ImageButton).alpha = 1f
            ((findViewCached(R.id.homeContainer) as ConstraintLayout).background as GradientDrawable).setColor(
                colorScheme.backgroundColor
            )
        }

        listOf(findViewCached(R.id.settingsButton) as ImageButton,
            findViewCached(R.id.createButton) as ImageButton,
            findViewCached(R.id.listsEditButton) as ImageButton).forEach {
            it.setColorFilter(
                colorScheme.textColor
            )
        }

        (findViewCached(R.id.exitEditListsButton) as TextView).setTextColor(colorScheme.textColor)
        // Each step uses safe calls, so an index for which getTabAt or the custom view yields null
        // is skipped.
        val tabCount = (findViewCached(R.id.homeTabLayout) as TabLayout).tabCount
        var index = 0
        while (index <= tabCount) {
            val currentTab = ((findViewCached(R.id.homeTabLayout) as TabLayout).getTabAt(index))
            val currentIcon = currentTab?.customView
            val currentTabIcon = currentIcon?.findViewById<ImageView>(R.id.tabIcon)
            currentTabIcon?.setColorFilter(colorScheme.textColor, PorterDuff.Mode.SRC_IN)
            index++
        }
        // While hidden, the rating icon is left alone; showRatingPrompt themes it when it next
        // appears.
        if (showRatingIcon) {
            applyThemeToRating(colorScheme)
        }
    }

    /**
     * Fills the overlay with the named theme's background colour and runs a 450 ms circular reveal
     * centred on (x, y) from startRadius to endRadius.
     */
    private fun animateColorSelector(
        color: String,
        x: Float,
        y: Float,
        startRadius: Float,
        endRadius: Float, function: () -> Unit
    ) {
        (findViewCached(R.id.colorSelectorAnimationView)!!).setBackgroundColor(
            ThemePreferences.getThemeByName(
                color
            ).backgroundColor
        )
        // The overlay comes from the view cache and must already be laid out, because the radii
        // passed in are derived from its size.
        val circularReveal = ViewAnimationUtils.createCircularReveal(
            findViewCached(R.id.colorSelectorAnimationView),
            x.toInt(),
            y.toInt(),
            startRadius,
            endRadius
        )
        circularReveal.duration = 450L
        circularReveal.addListener(object : Animator.AnimatorListener {
            // A cancelled reveal hides the overlay and shows the lists again without invoking the
            // completion block.
            override fun onAnimationCancel(animation: Animator) {
                (findViewCached(R.id.colorSelectorAnimationView)!!).visibility = View.GONE
                (findViewCached(R.id.listsContent)!!).visibility = View.VISIBLE
            }

            // The completion block decides what is visible afterwards; both callers hide the
            // overlay there.
            override fun onAnimationEnd(animation: Animator) {
                function()
            }

            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        circularReveal.start()
    }

    /**
     * Confirms list deletion; the yes button runs the supplied handler, or simply closes the
     * dialog when the handler is null. No screen is pushed for this dialog.
     */
    private fun showDeleteListsDialog(function: ((DialogInterface, Int) -> Unit)?) {
        AlertDialog.Builder(this).setTitle(resources.getString(R.string.are_you_sure))
            .setMessage(resources.getString(R.string.list_delete_message))
            .setPositiveButton(resources.getString(R.string.dialog_yes), function)
            .setNegativeButton(resources.getString(R.string.dialog_no)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Offers sign-in to an anonymous user; the skip button only closes the dialog, while the
     * sign-in button pushes SIGNIN.
     */
    private fun showSignUpNag() {
        val mAlertDialog = CompatAlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.dialog_signup_nag_title))
            .setMessage(resources.getString(R.string.dialog_signup_nag_body))
            .setNegativeButton(resources.getString(R.string.dialog_signup_skip), null)
            .setPositiveButton(resources.getString(R.string.dialog_signup_signin)) { _, _ -> openSignIn() }
            .create()
        // Showing a dialog when the window token is no longer valid throws BadTokenException; it
        // is logged to Crashlytics rather than crashing.
        try {
            mAlertDialog.show()
        } catch (e: WindowManager.BadTokenException) {
            Crashlytics.log(Log.ERROR, "Sign In Nag", e.localizedMessage)
        }
    }

    /**
     * Same pattern as the schedule dialog: optional change callback, the colour-coding flag
     * computed from the current screen, then a DETAILS push.
     */
    private fun showReminderDialog(
        action: Action,
        function: ((Action, Action) -> Unit)?
    ) {
        val dialog = ActionReminderDialog.newInstance(action, true, currentScreen != Screen.HOME || colorCodedActionsEnabled)
        if (function != null) {
            dialog.setOnActionChangedListener(function)
        }
        dialog.show(supportFragmentManager, dialog.dialogTag)
        pushScreen(Screen.DETAILS)
    }

    /**
     * Opens the create screen for signed-up users and the sign-up screen for everyone else.
     */
    private fun showCreateOrSignUp(
        list: ActionsList?,
        isSchedule: Boolean,
        curDate: LocalDate? = null,
        clock: Clock = Clock.systemDefaultZone()
    ) {
        if (isSignedUp()) {
            var delay = 0L
            // Create is never opened over the logbook tab; the pager is moved to the schedule tab
            // first and the opening waits 200 ms so the page change can play.
            if ((findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem == HomeTab.LOGBOOK.value) {
                (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem =
                    HomeTab.SCHEDULE.value
                delay = 200L
            }
            // Even with a zero delay the create screen opens on a later loop pass, after the
            // current touch handling has finished.
            Handler().postDelayed({
                showCreateScreen(list, isSchedule, curDate, clock)
            }, delay)
        } else {
            // Not signed up: SIGNUP is pushed, which from HOME runs showMembership and from
            // FULLSCREEN_LISTS runs showMembershipDefault.
            showSignUp()
        }
    }

    /**
     * Appends without checking for duplicates; pushing the screen already on top gives [..., X, X]
     * and a (X, X) lookup, for which the table has no entry.
     */
    private fun pushScreen(new: Screen) {
        val old = screenStack.last()
        // The stack is updated before the transition runs, so a transition helper that reads
        // currentScreen already sees the new screen.
        screenStack = screenStack + new
        runTransition(new, old)
    }

    private fun showSignUp() {
        pushScreen(Screen.SIGNUP)
    }

    /**
     * Used both for swipes on schedule rows and from the create screen; only the create path
     * passes a change callback.
     */
    private fun showScheduleDialog(
        action: Action,
        function: ((Action, Action) -> Unit)? = null
    ) {
        val dialog = ScheduleDialog.newInstance(action, isEntryPoint = true, isCustomTheme = currentScreen != Screen.HOME || colorCodedActionsEnabled)
        if (function != null) {
            dialog.setOnActionChangedListener(function)
        }
        dialog.show(supportFragmentManager, dialog.dialogTag)
        pushScreen(Screen.DETAILS)
    }

    /**
     * Persists whether the user has rated; the subscription is kept in disposables so onDestroy
     * can release it.
     */
    private fun saveRatingStatus(hasRated : Boolean) {
        updateRatingStatus(hasRated).subscribe().let { disposables.add(it) }
    }

    /**
     * Reveals the pulsing rating icon when rating is enabled and the user is signed up; tapping it
     * pushes APP_RATER, which only HOME maps to a transition.
     */
    protected fun showRatingPrompt() {
        if (ratingEnabledCheck(this) && isSignedUp()) {
            // Setting the flag also enables the container and puts the pages into edit mode
            // through the observable delegate.
            showRatingIcon = true
            (findViewCached(R.id.pulsatingView) as PulseView).startAnimations()
            (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.VISIBLE
            (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).setOnClickListener {
                pushScreen(Screen.APP_RATER)
            }
            // Themes the icon with the current dark-mode theme straight away, since
            // applyThemeColors only covers the rating icon while the flag is already set.
            applyThemeToRating(ThemePreferences.darkModeThemeResolver(this))
        }
    }

    /**
     * Shows the sign-up nag at most once per threshold period, and only to anonymous users who are
     * not about to see onboarding.
     */
    protected open fun checkSignUpNag() {
        val isAnonymous = MembershipSync.membership?.anonymous == true
        val lastNagDate = ThemePreferences.getSignInNagDate(this.applicationContext)
        // The number of days between nags comes from the remote config key sign_in_nag_threshold.
        val threshold = FirebaseRemoteConfig.getInstance().getValue("sign_in_nag_threshold").asLong().toInt()
        // Midnight at the start of the day that lies threshold days back. With a threshold of 3 on
        // day 10 the cutoff is the start of day 7; a stored nag day of 6 passes the check, a
        // stored nag day of 7 does not.
        val thresholdDate = Calendar.getInstance().apply {
            add(Calendar.DATE, threshold * -1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
        // A null membership makes isAnonymous false, so no nag is shown until the membership is
        // known.
        if (isAnonymous && lastNagDate < thresholdDate && !needsOnBoarding(this)) {
            // Today's date, truncated to the day, is stored before the dialog opens, so a second
            // onResume the same day finds a recent nag and skips it.
            ThemePreferences.setSignInNagDate(this.applicationContext, Calendar.getInstance().truncateToDay().time)
            showSignUpNag()
        }
    }

    /**
     * Requests READ_CALENDAR only while it is not granted; a failure of the request is printed,
     * and a completed request needs no further handling.
     */
    open fun openPermissionRequest() {
        if (!RealRxPermission.getInstance(getAppContext()).isGranted("android.permission.READ_CALENDAR")) {
            requestCalendarPermission().subscribe({ }, { it.printStackTrace() }).let { disposables.add(it) }
        }
    }

    /**
     * Adds the email consent fragment over the content and pushes EMAIL_COMMUNICATIONS, unless
     * that screen or onboarding is already on top.
     */
    fun showEmailCommunications() {
        // Guards against the broadcast stacking a second consent fragment, or covering onboarding.
        if (currentScreen in listOf(Screen.EMAIL_COMMUNICATIONS, Screen.ON_BOARDING)) {
            return
        }
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.container, EmailConsentFragment())
            transaction.addToBackStack(null)
            transaction.commit()
            // The push follows the commit, so a commit that throws leaves the stack unchanged; the
            // fragment's back stack entry lets onDoneClicked pop the fragment and the screen
            // together.
            pushScreen(Screen.EMAIL_COMMUNICATIONS)
        } catch (e: IllegalStateException) {
            Log.e("ERROR", e.toString())
        }
    }

    /**
     * Closing settings from outside is treated exactly like pressing back.
     */
    fun closeSettings() = onDoneClicked()

    /**
     * Central back handling for the back key, the edge swipe and the fragments' done buttons; the
     * when branches are tested in order and the first match wins.
     */
    override fun onDoneClicked() {
        val screen = currentScreen
        val isOnSchedule =
            (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem == HomeTab.SCHEDULE.ordinal
        val hasBackStack = supportFragmentManager.backStackEntryCount > 0
        // An open settings web view handles back first; while its handleBack returns false the
        // press stops here and the screen stack stays as it is.
        val view = supportFragmentManager.findFragmentByTag(SettingsWebViewFragment.getTag())
        // An open web view that should not close yet keeps the current screen
        if (view != null && !(view as SettingsWebViewFragment).handleBack()) {
            return
        }
        // Leaving a nested settings page or the theme colour screen plays the settings pop sound
        // before any branch runs.
        if (screen in listOf(
                Screen.NESTED_SETTINGS,
                Screen.THEME_COLOR
            )
        ) {
            SoundPlayer.playSound(SettingsFragment.poppedEvent)
        }
        when {
            // The APP_RATER branch applies only off the schedule tab; on the schedule tab a rater
            // press falls through to the back stack or the final pop.
            currentScreen == Screen.APP_RATER && !isOnSchedule -> {
                if (hasBackStack) {
                    supportFragmentManager.popBackStackImmediate()
                }
                popScreen()
            }
            // On HOME off the schedule tab, back only moves the pager to the schedule tab; a
            // second press there reaches super.onBackPressed below.
            currentScreen == Screen.HOME && !isOnSchedule -> {
                (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem = HomeTab.SCHEDULE.ordinal
            }
            currentScreen == Screen.LISTS -> {
                navigateToScreen(Screen.HOME)
                (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem = HomeTab.SCHEDULE.ordinal
            }
            currentScreen == Screen.APP_RATED -> {
                onRatedClosed()
            }
            currentScreen == Screen.APP_RATER_SAD -> {
                onHelpRequested()
            }
            currentScreen == Screen.APP_RATER_HAPPY -> {
                (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.GONE
                showRatingIcon = false
                supportFragmentManager.popBackStackImmediate()
                supportFragmentManager.popBackStackImmediate()
                navigateToScreen(Screen.NESTED_SETTINGS)
            }
            currentScreen == Screen.EMAIL_COMMUNICATIONS -> {
                supportFragmentManager.popBackStackImmediate()
                popScreen()
            }
            // Sign-in pops only its fragment here and leaves SIGNIN on the screen stack.
            currentScreen == Screen.SIGNIN && hasBackStack -> {
                supportFragmentManager.popBackStackImmediate()
            }
            // Any other screen with fragment back stack entries pops one fragment and one screen
            // together, so entries and screens must be pushed in pairs.
            hasBackStack -> {
                supportFragmentManager.popBackStackImmediate()
                popScreen()
            }
            currentScreen == Screen.SETTINGS -> {
                SoundPlayer.playSound(SoundEffect.SettingsTransitionReturnFromSettings)
                popScreen()
            }
            currentScreen == Screen.COLOR_SELECTOR_CUSTOM -> {
                popScreen()
                restoreListsToolbar()
            }
            // HOME on the schedule tab with no fragments left hands the press to the default
            // activity back behaviour.
            currentScreen == Screen.HOME -> super.onBackPressed()
            // Onboarding passes the press to the back dispatcher, so registered back callbacks get
            // it first.
            currentScreen == Screen.ON_BOARDING -> onBackPressedDispatcher.onBackPressed()
            else -> popScreen()
        }
    }

    /**
     * Adds the theme colour selector with a fade, but only while THEME_COLOR is on top; a call on
     * any other screen adds nothing.
     */
    fun showThemeColorFragment() {
        if (currentScreen == Screen.THEME_COLOR) {
            val colorFragment = ColorSelectorFragment.newInstance(true)
            try {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                transaction.add(R.id.themeColorFragmentContainer, colorFragment)
                transaction.commit()
            } catch (e: IllegalStateException) {
                Log.e("ERROR", e.toString())
            }
        }
    }

    /**
     * Updates the pager's copy of the action first, so the change shows immediately, and then
     * persists it.
     */
    override fun onCompleteToggled(action: Action, isComplete: Boolean) {
        ((findViewCached(R.id.homeViewPager) as HomeViewPager).adapter as HomePagerAdapter).updateAction(action, isComplete)
        // The persisted result is ignored; only the subscription is kept so it can be disposed
        // with the activity.
        actionCompletion(action.identifier, isComplete).subscribe().let { disposables.add(it) }
    }

    override fun onActionSelected(listView: ActionListView, action: Action) {
        showActionDetailsChange(listView.undoPubSub, action)
    }

    override fun onScheduleSwiped(item: ListItem) {
        item.action?.let { showScheduleDialog(it) }
    }

    /**
     * Handles a picked colour: on the theme colour screen it just pops back to settings; for a
     * list it pops the selector and plays an opening reveal from the touch point.
     */
    override fun onColorPicked(result: String, x: Float, y: Float) {
        // The theme colour case returns before any overlay is shown, so only list colours get the
        // reveal animation.
        if (currentScreen == Screen.THEME_COLOR) {
            popScreen()
            return
        }
        popScreen()
        // The radius must reach the far edge from the touch point; for an overlay 1600 high
        // touched at y = 200, offset is |800 − 200| = 600 and the radius is 800 + 600 + 50 = 1450.
        val offset = abs(((findViewCached(R.id.colorSelectorAnimationView)!!).height / 2) - y)
        // The extra 50 pixels is added so the reveal overshoots the estimate rather than stopping
        // short of a corner.
        val animationRadiusEstimate =
            (findViewCached(R.id.colorSelectorAnimationView)!!).height / 2f + offset + 50
        (findViewCached(R.id.colorSelectorAnimationView)!!).visibility = View.VISIBLE
        (findViewCached(R.id.listsContent)!!).visibility = View.INVISIBLE
        animateColorSelector(
            result,
            x,
            y,
            0f,
            animationRadiusEstimate
        ) {
            colorSelectorClosedCallback().invoke()
            (findViewCached(R.id.colorSelectorAnimationView)!!).visibility = View.GONE
            (findViewCached(R.id.listsContent)!!).visibility = View.VISIBLE
        }
    }

    /**
     * Accepting pushes APP_RATED after storing the rating status; declining hides the icon and
     * unwinds two fragments and the screens down to nested settings.
     */
    override fun onRatingSelected(selected: Boolean) {
        if (selected) {
            ratingChangeListener(true)
            pushScreen(Screen.APP_RATED)
        } else {
            (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.GONE
            showRatingIcon = false
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.popBackStackImmediate()
            navigateToScreen(Screen.NESTED_SETTINGS)
        }
    }

    /**
     * Pops LIST_DETAILS first, so a new list's colour selector is pushed on top of the screen
     * beneath rather than on the dialog's entry.
     */
    override fun onDismissed(isAddListPressed: Boolean, newList: ActionsList?) {
        popScreen()
        // The colour selector opens only for a list created through the add button; an ordinary
        // edit just closes.
        if (isAddListPressed && newList != null) {
            SoundPlayer.playSound(SoundEffect.UserListZoomOut)
            showListColorSelector(newList)
        }
    }

    override fun onDismissRequested() {
        popScreen()
    }

    /**
     * No transition is mapped from APP_RATER to either result screen, so only the stack records
     * the change.
     */
    override fun onRatingSubmitted(isHappy: Boolean) {
        pushScreen(if (isHappy) Screen.APP_RATER_HAPPY else Screen.APP_RATER_SAD)
    }

    /**
     * Plays the dark-mode circle animation backwards and fades the stroke; this path stores no
     * theme preference.
     */
    override fun setDarkMode(enableDarkMode: Boolean) {
        (findViewCached(R.id.darkModeButton) as CustomCircle).reverseAnimate(enableDarkMode)
        animateStrokeAlpha(enableDarkMode)
    }

    /**
     * Same unwinding as a declined rating: hide the icon, pop two fragments, then pop screens down
     * to nested settings.
     */
    override fun onHelpRequested() {
        (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.GONE
        showRatingIcon = false
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
        navigateToScreen(Screen.NESTED_SETTINGS)
    }

    override fun onReminderDismissed() {
        popScreen()
    }

    /**
     * Pops every screen above SETTINGS, or down to HOME if SETTINGS is not on the stack.
     */
    override fun onPopToSettings() {
        navigateToScreen(Screen.SETTINGS)
    }

    override fun onPopAll() {
        navigateToScreen(Screen.HOME)
    }

    override fun onNavigated() {
        pushScreen(Screen.NESTED_SETTINGS)
    }

    override fun onClose() {
        popScreen()
    }

    /**
     * After the pop, the calendar permission is requested, which onCreate skips while onboarding
     * is still needed.
     */
    override fun onPopBack() {
        popScreen()
        openPermissionRequest()
    }

    /**
     * onResume calls this on every resume while onboarding is needed; the check keeps ON_BOARDING
     * from being pushed twice.
     */
    override fun onPushed() {
        if (currentScreen != Screen.ON_BOARDING) pushScreen(Screen.ON_BOARDING)
    }

    override fun onRateRequested() {
        pushScreen(Screen.APP_RATER)
    }

    override fun onBackPressed() {
        onDoneClicked()
    }

    /**
     * Builds the screen: content view, static activity reference, button listeners, the edge swipe
     * detector, the pager and its adapter listeners, custom tab views, the settings fragment, the
     * broadcast receiver, theme handling and the colour-coding subscription.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stored for screenSize; it must be set before anything reads that property.
        activity = this

        // The click and touch listeners are installed before the gesture detector exists; they
        // read it only when a touch arrives.
        setupClickListeners()
        setupTouchListeners()

        (findViewCached(R.id.createButton) as ImageButton).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                SoundPlayer.playSound(SoundEffect.MasterListBarButtonDown)
            }
            false
        }

        // A swipe recognized by this detector behaves like a back press.
        edgeSwipeGestureDetector = GestureDetectorCompat(
            this,
            SwipeGestureListener(this, null, true) { onDoneClicked() }
        )

        // All adapter listeners are assigned before the adapter is attached to the pager further
        // down.
        homePagerAdapter.let { it.itemClickListener = { listView, listItem ->
            when (listItem.type) {
                ListItemType.SECTION_HEADING -> {
                    // Section headings other than these two titles open the create screen
                    // scheduled for that section's date; these two headings do nothing on tap.
                    if (listItem.title != "This Week" && listItem.title != "Earlier") {
                        showCreateOrSignUp(
                            null,
                            true,
                            listItem.sectionDate
                        )
                    }
                }
                else -> {
                    listItem.action?.let { action ->
                        showActionDetailsChange(listView.undoPubSub, action)
                    }
                }
            }
        } }

        homePagerAdapter.let { it.scheduleSwipedListener = { v ->
            v.action?.let { action -> showScheduleDialog(action) }
        } }

        // Fades and shrinks the rating icon as the list scrolls, but only while the icon is shown.
        homePagerAdapter.let { it.scrollChangedListener = { dy ->
            if (showRatingIcon) {
                val ratingParentContainer = findViewCached(R.id.ratingParentContainer) as ConstraintLayout
                val alpha : Float
                // Over the first 260 pixels of scroll the icon fades from fully shown to hidden.
                val frameWidth = 260f
                when {
                    // dy of 5 or less is caught here, so the next branch covers 6 to 260.
                    dy <= 5 -> {
                        ratingParentContainer.isEnabled = true
                        alpha = 1f
                    }
                    // Alpha is |dy − 260| / 260: dy = 65 gives 0.75 and dy = 130 gives 0.5, and
                    // the clamp keeps it within 0 to 1.
                    dy in 5..260 -> {
                        ratingParentContainer.isEnabled = true
                        alpha = clampFloat(abs(dy - frameWidth) / frameWidth, 0f, 1f)
                    }
                    else -> {
                        ratingParentContainer.isEnabled = false
                        alpha = 0f
                    }
                }
                // Scale follows alpha, so the icon shrinks while it fades; past 260 it is both
                // invisible and disabled.
                ratingParentContainer.alpha = alpha
                ratingParentContainer.scaleX = alpha
                ratingParentContainer.scaleY = alpha
            }
        } }

        // The full-screen listener pushes FULLSCREEN_LISTS on true and pops on false, so each true must
        // be followed by one false.
        homePagerAdapter.let { it.fullScreenListener = { v ->
            if (v) {
                SoundPlayer.playSound(SoundEffect.UserListZoomOut)
                pushScreen(Screen.FULLSCREEN_LISTS)
            } else {
                popScreen()
            }
        } }

        // Same push and pop pairing as the full-screen listener, for REORDER_LISTS.
        homePagerAdapter.let { it.reorderModeListener = { v ->
            if (v) {
                pushScreen(Screen.REORDER_LISTS)
            } else {
                popScreen()
            }
        } }

        // Edit requests only open the list details dialog while FULLSCREEN_LISTS is on top, as
        // showListDetailsDialog checks.
        homePagerAdapter.let { it.editListener = { v -> showListDetailsDialog(v) } }

        homePagerAdapter.let { it.actionSelectedListener = { listView, action -> showActionDetailsChange(listView.undoPubSub, action) } }

        homePagerAdapter.let { it.listScheduleSwipedListener = { action -> showScheduleDialog(action) } }

        homePagerAdapter.let { it.addActionListener = { list -> showCreateOrSignUp(list, false) } }

        homePagerAdapter.let { it.addListListener = { v -> showListDetailsDialog(v, true) } }

        homePagerAdapter.let { it.deleteCalledListener = { function -> showDeleteListsDialog(function) } }

        homePagerAdapter.let { it.selectColorListener = { list ->
            SoundPlayer.playSound(SoundEffect.UserListZoomOut)
            showListColorSelector(list) } }

        (findViewCached(R.id.homeViewPager) as HomeViewPager).adapter = homePagerAdapter
        (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem = HomePagerAdapter.startPage
        (findViewCached(R.id.homeViewPager) as HomeViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // This listener is registered after the start page is set, so the initial page
            // produces no push. Selecting the custom lists tab pushes LISTS, and any other tab
            // pops back to HOME, which also closes layers left open over the lists.
            override fun onPageSelected(position: Int) {
                SoundPlayer.playSound(if ((findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem < position) SoundEffect.MasterListSlideRight else SoundEffect.MasterListSlideLeft)
                // Page selection is reported only on a change, so returning to the same tab does
                // not push LISTS a second time.
                if (position == HomeTab.CUSTOM_LISTS.value) {
                    pushScreen(Screen.LISTS)
                } else {
                    navigateToScreen(Screen.HOME)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        (findViewCached(R.id.homeTabLayout) as TabLayout).setupWithViewPager(findViewCached(R.id.homeViewPager) as HomeViewPager)

        // Replaces each tab with a custom icon view whose image is chosen by tab index and whose
        // pressed state drives the state animator.
        for (tabIndex in 0 until (findViewCached(R.id.homeTabLayout) as TabLayout).tabCount) {
            val currentTab = ((findViewCached(R.id.homeTabLayout) as TabLayout).getTabAt(tabIndex))
            val currentTabCustomView =
                LayoutInflater.from(this).inflate(R.layout.tab_item_icon, null)
            currentTabCustomView.findViewById<ImageView>(R.id.tabIcon).setImageResource(
                HomePagerAdapter.iconFor(tabIndex)
            )
            currentTabCustomView.findViewById<ImageView>(R.id.tabIcon).stateListAnimator =
                AnimatorInflater.loadStateListAnimator(this, R.animator.tab_item_state_animator)
            // Pressing an icon selects its page at once and keeps it pressed while the finger
            // moves; any other event clears the pressed state.
            currentTabCustomView.findViewById<ImageView>(R.id.tabIcon)
                .setOnTouchListener { currentView, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if ((findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem !=
                                tabIndex
                            ) {
                                (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem =
                                    tabIndex
                            }
                            currentView.isPressed = true
                        }
                        MotionEvent.ACTION_MOVE -> currentView.isPressed = true
                        else -> currentView.isPressed = false
                    }
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        SoundPlayer.playSound(SoundEffect.MasterListBarButtonDown)
                    }
                    // Returning true consumes the event, so the TabLayout's own tab selection does
                    // not run for touches on the icon.
                    return@setOnTouchListener true
                }

            currentTab?.customView = currentTabCustomView
        }
        (findViewCached(R.id.homeTabLayout) as TabLayout).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                // Lifting or cancelling clears the pressed state of every custom tab view.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    for (i in 0 until (findViewCached(R.id.homeTabLayout) as TabLayout).tabCount) {
                        (findViewCached(R.id.homeTabLayout) as TabLayout).getTabAt(i)?.customView?.isPressed =
                            false
                    }
                }
                else -> {
                    ((findViewCached(R.id.homeTabLayout) as TabLayout).getChildAt(0) as? ViewGroup)?.let { viewRoot ->
                        viewRoot.findTouchedChild(motionEvent)?.also {
                            (findViewCached(R.id.homeViewPager) as HomeViewPager).currentItem =
                                viewRoot.indexOfChild(it)
                            // Dragging across the tab strip switches the pager to the tab under
                            // the finger; the first move onto a tab marks it pressed and removes
                            // its background.
                            if (motionEvent.action == MotionEvent.ACTION_MOVE && !it.isPressed) {
                                it.isPressed = true
                                it.background = null
                            }
                        }
                    }
                }
            }
            // All tab layout touches are consumed here, so the strip scrolls or selects only
            // through this handler.
            return@setOnTouchListener true
        }

        // The settings fragment is added once into its container here; SETTINGS pushes show and
        // hide that container through the transitions.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.settingsContent, settingsFragment)
        transaction.commit()

        // Registered here and unregistered in onDestroy, so broadcasts are handled for the
        // activity's whole lifetime, including while it is paused.
        registerReceiver(
            notificationReceiver,
            IntentFilter().apply {
                addAction("com.example.broadcast.MY_NOTIFICATION")
                addAction("com.galdazo.actions.DISPLAY_APP_RATING_SMILEY")
            }
        )

        // Runs after the pager and tabs are set up, because applying a theme recolours the tab
        // icons and toolbar buttons.
        setupThemeButtons()

        // colorCodedActionsEnabled stays true until this stream emits. Dialogs opened earlier get true.
        colorCodedActionsOnce(this)
            .subscribe({ colorCodedActionsEnabled = it }, { Log.e("ERROR", it.message) })
            .let { disposables.add(it) }

        // With onboarding still pending, the calendar request waits until onPopBack.
        if (!needsOnBoarding(this)) {
            openPermissionRequest()
        }
    }

    /**
     * Unregisters the receiver and disposes every subscription; after dispose, any disposable
     * added to the composite is disposed immediately.
     */
    override fun onDestroy() {
        unregisterReceiver(notificationReceiver)
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * An intent carrying an action id returns to HOME and opens that action's details dialog.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra("ACTION_ID")?.let {
            navigateToScreen(Screen.HOME)
            // The Action is built from the identifier alone and shown against the list view
            // returned by getListView(true).
            showActionDetailsChange(homePagerAdapter.getListView(true).undoPubSub, Action(it))
        }
    }

    /**
     * Hides the create screen's keyboard when the activity leaves the foreground; onResume shows
     * it again.
     */
    override fun onPause() {
        super.onPause()
        if (currentScreen == Screen.CREATE) {
            (findViewCached(R.id.createContainer) as CreateConstraintLayout).setKeyboardShown(false, this)
        }
    }

    /**
     * Each resume checks the sign-up nag, starts onboarding if needed, restores the create
     * keyboard and shows the rating icon again if it was visible.
     */
    override fun onResume() {
        super.onResume()
        // The nag check runs on every resume, but the stored nag date limits it to once per
        // threshold period.
        checkSignUpNag()
        // onPushed skips the push when ON_BOARDING is already on top, so repeated resumes do not
        // stack it.
        if (needsOnBoarding(this)) {
            onPushed()
        }
        // The 100 ms delay lets the window regain focus before the keyboard is requested.
        if (currentScreen == Screen.CREATE) {
            Handler().postDelayed({
                (findViewCached(R.id.createContainer) as CreateConstraintLayout).setKeyboardShown(true, this)
            }, 100L)
        }
        if (showRatingIcon) {
            (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.VISIBLE
        }
    }

    override fun onDialogDismissed() {
        popScreen()
    }

    /**
     * Closes the rated screen: hides the icon, pops three fragments, one more than the other
     * rating exits, then pops screens down to nested settings.
     */
    fun onRatedClosed() {
        (findViewCached(R.id.ratingParentContainer) as ConstraintLayout).visibility = View.GONE
        showRatingIcon = false
        // Each popBackStackImmediate runs synchronously, so the fragments are gone before
        // navigateToScreen plays the screen transitions.
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.popBackStackImmediate()
        navigateToScreen(Screen.NESTED_SETTINGS)
    }

    /**
     * Returns the view for an id, memoizing results in viewCache; entries are kept for the
     * activity's lifetime.
     */
    fun findViewCached(@IdRes id: Int): View? {
        // The map is created on first use; a found view is stored under its id, and a missing view
        // is looked up again next time because a stored null reads the same as no entry.
        return (viewCache?.get(id) ?: findViewById<View>(id).also {
            (viewCache ?: mutableMapOf<Int, View?>().apply { viewCache = this })[id] = it })
    }

    /**
     * Non-null form of findViewCached; it throws when the id has no view in the layout.
     */
    fun findCachedViewById(@IdRes id: Int): View = findViewCached(id)!!

    /**
     * These helpers forward to top-level functions that take this activity, so the animation code
     * can reach the cached views and fields.
     */
    private fun animateDarkModeButton() = animateDarkModeButton(this)
    private fun animateHomeWithStroke(listener: Animator.AnimatorListener?, checkTheme: Boolean) = animateHomeWithStroke(this, listener, checkTheme)
    private fun restoreListsToolbar() = restoreListsToolbar(this)
    private fun animateStrokeAlpha(show: Boolean) = animateStrokeAlpha(this, show)
    private fun colorSelectorOpenedCallback() = createListsResetAction(this)
    private fun colorSelectorClosedCallback() = createToolbarResetAction(this)

    /**
     * Each transition forwards to a top-level helper with this activity; runTransition's table
     * refers to these names, so renaming one means updating the table.
     */
    private fun transitionFromHomeToCreate() = showCreateFromHome(this)
    private fun transitionFromHomeToActionDetails() = shrinkHomeViewPager(this)
    private fun transitionFromHomeToSettings() = openSettings(this)
    private fun transitionFromHomeToLists() = enterListsSelectFromHome(this)
    private fun transitionFromHomeToSignUp() = showMembership(this)
    private fun transitionFromHomeOrSettingsToOnBoarding() = showOnBoarding(this)
    private fun transitionFromHomeToAppRater() = showAppRater(this)
    private fun transitionFromHomeToSignIn() = showSecondaryMembership(this)
    private fun transitionFromCreateToHome() = hideCreateAnimated(this)
    private fun transitionFromCreateToFullScreenLists() = showCreateFullScreen(this)
    private fun transitionFromCreateToActionDetails() = hideCreateOverlay(this)
    private fun transitionFromActionDetailsToHome() = restoreHomeViewPager(this)
    private fun transitionFromActionDetailsToFullScreenLists() = setListsFullScreen(this)
    private fun transitionFromActionDetailsToCreate() = setCreateOverlayVisible(this)
    private fun transitionFromColorSelectorToCustom() = hideListColorPicker(this)
    /**
     * Also registered for SETTINGS to LISTS, so leaving settings for the lists tab plays the same
     * animation as leaving it for home.
     */
    private fun transitionFromSettingsToHome() = animateThemeChange(this)
    private fun transitionFromSettingsToNestedSettings() = returnToSettingsDelayed(this)
    private fun transitionFromSettingsToThemeColorSelector() = animateSettingsClose(this)
    private fun transitionFromNestedSettingsToSettings() = resetSettingsLayout(this)
    private fun transitionFromListsToHome() = showHomeFromLists(this)
    private fun transitionFromListsToFullScreenLists() = showListsFullScreen(this)
    private fun transitionFromListsToDeleteLists() = enterListsEdit(this)
    private fun transitionFromListsToReOrder() = enterListsReorder(this)
    private fun transitionFromListsToListDetails() = scaleHomeViewPager(this)
    private fun transitionFromFullScreenListsToLists() = showListsSelectFromFullScreen(this)
    /**
     * The single-argument call resolves to a top-level helper, not to the four-parameter member
     * showCreateScreen above.
     */
    private fun transitionFromFullScreenListsToCreate() = showCreateScreen(this)
    private fun transitionFromFullScreenListsToActionDetails() = setListsModeFullScreenDetails(this)
    private fun transitionFromFullScreenListsToSignUp() = showMembershipDefault(this)
    private fun transitionFromCustomToColorSelector() = hideToolbarControls(this)
    private fun transitionFromDeleteListsToLists() = exitListsEdit(this)
    private fun transitionFromReorderListsToLists() = resetToHomeLists(this)
    private fun transitionFromListDetailsToLists() = hideCreateAndShowHome(this)
    private fun transitionFromSignUpToHome() = dismissMembership(this)
    private fun transitionFromSignUpToFullScreenLists() = removeMembershipFragment(this)
    private fun transitionFromOnBoardingToHome() = hideOnBoarding(this)
    private fun transitionFromOnBoardingToSettings() = hideOnBoardingFromSettings(this)
    private fun transitionFromAppRaterToHome() = dismissAppRater(this)
    private fun transitionFromAppRatingToNestedSettings() = dismissRatingFragment(this)
    private fun transitionFromThemeColorSelectorToSettings() = hideThemeColorPicker(this)
    private fun transitionFromSignInToHome() = dismissSignIn(this)
}

/**
 * Lets the dialogs' change callbacks be set with setter syntax; the listener is stored in
 * persistUpdater.
 */
private fun ActionDetailsBottomSheet.setOnActionChangedListener(listener: (Action, Action) -> Unit) { persistUpdater = listener }

/**
 * The tag each bottom-sheet dialog is shown under is its fragmentTag.
 */
private val ActionDetailsBottomSheet.dialogTag get() = fragmentTag

/**
 * Setter-style wrappers for the create container's callback properties; each call replaces the
 * previous listener, which showCreateScreen relies on when it rebinds them.
 */
private fun CreateConstraintLayout.setOnDismissListener(listener: () -> Unit) { onDismissListener = listener }

private fun CreateConstraintLayout.setOnChangeScheduleListener(listener: () -> Unit) { onChangeScheduleListener = listener }

private fun CreateConstraintLayout.setOnChangeListListener(listener: () -> Unit) { onChangeListListener = listener }

private fun CreateConstraintLayout.setOnChangeReminderListener(listener: () -> Unit) { onChangeReminderListener = listener }

private fun CreateConstraintLayout.setSchedule(isSchedule: Boolean) { schedule = isSchedule }

/**
 * Forwards to focusTitleAndToggleKeyboard, which onPause and onResume use to hide and show the
 * keyboard for the create title.
 */
private fun CreateConstraintLayout.setKeyboardShown(shown: Boolean, activity: MainActivity) = focusTitleAndToggleKeyboard(shown, activity)

/**
 * Member-style call for the tab layout's touch handler, forwarding to the two-argument
 * findTouchedChild with this view group and the event.
 */
private fun ViewGroup.findTouchedChild(event: MotionEvent) = findTouchedChild(this, event)

