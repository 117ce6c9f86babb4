/*
 * Drives the animated state changes of the main screen: opening and closing settings, showing and
 * hiding the create screen, switching the lists between select, edit, reorder and full-screen
 * modes, and showing the onboarding, membership and rating panels. Layout targets are
 * ConstraintSets parsed from layout resources, cached by layout id and handed out as fresh copies.
 * Each caller edits a copy and either applies it at once or passes it to applyTransition, which
 * starts a delayed transition before applying so the change animates. Fragment add and remove
 * calls go alongside the visibility changes of their containers. Corner radius, stroke alpha,
 * translationX and view alpha are driven by ValueAnimator and ObjectAnimator, because constraints
 * do not cover them. Pivots and offsets are read from measured views at call time, so the views
 * need to have been laid out first.
 */
package com.galdazo.actions.ui.main

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.DARK_THEME
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.create.CreateConstraintLayout
import com.galdazo.actions.ui.lists.ListsConstraintLayout
import com.galdazo.actions.ui.rating.RatingFragment
import com.galdazo.actions.util.ScaleTransition
import com.galdazo.actions.util.SlideTransition
import com.galdazo.actions.util.readFloatResource
import com.galdazo.actions.util.setScale
import kotlin.math.roundToInt

/**
 * Maps a layout resource id to the ConstraintSet parsed from it. Entries are only added, never
 * removed, so each layout is parsed once for the life of the process, using the activity of the
 * first caller.
 */
private val constraintSetCache = mutableMapOf<Int, ConstraintSet>()

// Pads the lists at once and sizes them in set, with the same width, height and factor.
private fun ListsConstraintLayout.updatePadding(width: Int, height: Int, margin: Int, factor: Float, set: ConstraintSet) {
    // The three-argument updatePadding is a different overload from this five-argument one, so the
    // call does not recurse.
    updatePadding(width, height, factor)
    // Only writes into set; the caller still has to applyTo it, as every caller here does right
    // after.
    applyLayoutConstraints(width, height, margin, factor, set)
}

/**
 * Plain assignment; whatever a mode change does to the lists happens in the layout's own mode
 * setter.
 */
internal fun ListsConstraintLayout.setMode(mode: ListsConstraintLayout.Mode) { this.mode = mode }

/**
 * Callers pass true when the create screen or overlay is being shown and false when it is being
 * hidden.
 */
private fun CreateConstraintLayout.bindAction(newAction: Boolean, activity: MainActivity) = focusTitleAndToggleKeyboard(newAction, activity)

/**
 * Wraps the Context extension so the dimen readers near the end can take a plain Context.
 */
private fun readFloatResource(c: Context, resId: Int) = c.readFloatResource(resId)

private fun MainActivity.getSignUpProvider() = signUpProvider

private fun MainActivity.getSignInProvider() = signInProvider

private fun MainActivity.getOnBoardingProvider() = onBoardingProvider

/**
 * Used as the start delay of the rater fade in showAppRater.
 */
private fun MainActivity.getAnimationDuration() = animationDuration

/**
 * Every function that touches ratingParentContainer checks this first, so that view is left alone
 * when the icon is off.
 */
private fun MainActivity.isRatingIconShown() = showRatingIcon

private fun getToolbarLayout(activity: MainActivity): ConstraintSet {
    return getCachedConstraintSet(activity, R.layout.constraint_layout_toolbar)
}

/**
 * Each call returns a new copy, so callers may change scale and padding without affecting later
 * calls.
 */
fun getListsConstraints(activity: MainActivity): ConstraintSet {
    return getListsLayoutConstraints(activity)
}

// Layouts are parsed once and cached; callers always get a fresh copy to modify.
private fun getCachedConstraintSet(activity: MainActivity, layoutId: Int): ConstraintSet {
    // The lambda runs only when the key is missing. For example, the first request for
    // activity_main parses the layout and the second returns the stored set without parsing again.
    val constraintSet = constraintSetCache.getOrPut(layoutId) {
        ConstraintSet().apply { clone(activity, layoutId) }
    }
    // Without this copy, a setVisibility or setScale made by one transition would be written into
    // the cached set and appear in every later copy.
    return ConstraintSet().apply { clone(constraintSet) }
}

/**
 * Nothing happens until the returned lambda is invoked. Each invocation rebuilds the toolbar set
 * with the buttons configured, makes the three controls visible again to undo hideToolbarControls,
 * and applies the result instantly without a transition.
 */
fun createToolbarResetAction(activity: MainActivity): () -> Unit = {
    val set = getToolbarConstraintsCopy(activity, true)
    set.setVisibility(R.id.listsEditButton, View.VISIBLE)
    set.setVisibility(R.id.tabLayoutContainer, View.VISIBLE)
    set.setVisibility(R.id.settingsButton, View.VISIBLE)
    set.applyTo(activity.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
}

/**
 * The returned lambda first makes the color picker container visible in the main layout, then
 * resets the lists to GONE at scale 1, both without animation.
 */
fun createListsResetAction(activity: MainActivity): () -> Unit = {
    val mainSet = getMainLayoutConstraintsCopy(activity)
    mainSet.setVisibility(R.id.listSelectColorContainer, View.VISIBLE)
    mainSet.applyTo(activity.findCachedViewById(ViewIds.container) as ConstraintLayout)
    val set = getListsConstraints(activity)
    set.setVisibility(R.id.lists, View.GONE)
    set.setScale(R.id.lists, 1f, 1f)
    set.applyTo(activity.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
}

fun getMainLayoutConstraintsCopy(activity: MainActivity): ConstraintSet = getActivityMainConstraints(activity)

fun getToolbarConstraintsCopy(activity: MainActivity, fullLayout: Boolean): ConstraintSet = getToolbarConstraints(activity, fullLayout)

private fun getCreateConstraints(activity: MainActivity): ConstraintSet = getCachedConstraintSet(activity, R.layout.constraint_layout_create)

/**
 * Takes the screen back from the settings state to the plain main layout. The main layout change
 * uses the 500 ms variant of the settings transition. At the same time the corner radius goes to
 * zero, the dark-theme stroke fades out, the settings button and rating icon fade in, and the
 * settings panel fades out, all starting together.
 */
fun animateThemeChange(c: MainActivity) {
    val set = getActivityMainConstraints(c)
    // The pivot is the container centre. For a 1080 by 2000 container it is (540, 1000); before
    // the first measure both sizes are 0 and the pivot falls on the corner.
    set.setTransformPivot(R.id.homeContainer,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredWidth / 2f,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredHeight / 2f)
    applyTransition(c, set, createSettingsOpenTransition(false))
    // The cast throws ClassCastException if the home container's background is anything other than
    // a GradientDrawable.
    val drawable = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).background as GradientDrawable
    val s = c.resources.getDimension(R.dimen.windowed_corner_radius)
    // Goes from the windowed radius down to 0 over 300 ms. Setting cornerRadius replaces the
    // per-corner radii that openSettings sets, so all four corners end square.
    val radiusAnimator = ValueAnimator.ofFloat(s, 0f)
    radiusAnimator.duration = 300
    radiusAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        drawable.cornerRadius = p
    }
    radiusAnimator.start()
    // The resolver is a function of the activity; its result is compared with DARK_THEME.
    val currentTheme = ThemePreferences.getDarkModeThemeResolver()(c)
    // The white stroke is only shown in the dark theme, so only there does it need to fade out.
    if(currentTheme == DARK_THEME)
        animateStrokeAlpha(c, false)
    val opacityAnimator = ValueAnimator.ofFloat(0f, 1f)
    opacityAnimator.duration = 400
    opacityAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (c.findCachedViewById(ViewIds.settingsButton) as ImageButton).alpha = p
        if(c.isRatingIconShown()) { (c.findCachedViewById(ViewIds.ratingParentContainer) as ConstraintLayout).alpha = p }
    }
    opacityAnimator.start()
    // At 200 ms the settings panel is gone before the 400 ms fade-in of the home controls ends.
    val fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f)
    fadeOutAnimator.duration = 200
    fadeOutAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (c.findCachedViewById(ViewIds.settingsContainer) as FrameLayout).alpha = p
    }
    fadeOutAnimator.start()
}

/**
 * Re-applies the settings layout without the clone changes, so both buttons are visible, and
 * animates it with a 350 ms ChangeBounds on the home and settings containers.
 */
fun resetSettingsLayout(c: MainActivity) {
    getSettingsConstraints(c, false).apply { applyTransition(c, this, createSettingsSlideTransition(true)) }
}

/**
 * Forwards to the private slide transition builder.
 */
fun getSettingsSlideTransition(withDelay: Boolean): TransitionSet = createSettingsSlideTransition(withDelay)

/**
 * The clone settings layout with the guideline at percent 0 puts the home container's right edge
 * at the parent start. That is applied 200 ms later on the thread that called this, since
 * Handler() binds to the current thread's Looper.
 */
fun returnToSettingsDelayed(c: MainActivity) {
    val f = getSettingsConstraints(c, true)
    f.setGuidelinePercent(R.id.homeSettingsGuideline, 0f)
    Handler().postDelayed({
        applyTransition(c, f, getSettingsSlideTransition(false))
    }, 200)
}

/**
 * Slides settings out with the out variant of the settings animator. Android calls onAnimationEnd
 * after onAnimationCancel too, so the theme color fragment is shown whether the animation finishes
 * or is cancelled.
 */
fun animateSettingsClose(a: MainActivity) {
    val animatorSet = createSettingsAnimator(a, true)
    animatorSet.addListener(object: Animator.AnimatorListener{
        override fun onAnimationRepeat(animation: Animator?) { }

        override fun onAnimationEnd(animation: Animator?) {
            a.showThemeColorFragment()
        }

        override fun onAnimationCancel(animation: Animator?) { }

        override fun onAnimationStart(animation: Animator?) {}
    })
    animatorSet.start()
}

/**
 * Only appRaterFragmentContainer is a target, so any other change in the same applyTo jumps to its
 * end state without animating.
 */
fun createRaterTransition(): TransitionSet {
    val s = TransitionSet()
    s.ordering = TransitionSet.ORDERING_TOGETHER
    val f = Fade()
    f.interpolator = DecelerateInterpolator()
    f.addTarget(R.id.appRaterFragmentContainer)
    f.duration = 200
    s.addTransition(f)
    return s
}

/**
 * Same fade as createRaterTransition, but starting 20 ms later.
 */
fun createRaterExitTransition(): TransitionSet {
    val s = TransitionSet()
    s.ordering = TransitionSet.ORDERING_TOGETHER
    val f = Fade()
    f.interpolator = DecelerateInterpolator()
    f.addTarget(R.id.appRaterFragmentContainer)
    f.duration = 200
    f.startDelay = 20
    s.addTransition(f)
    return s
}

/**
 * Sets the home stroke at once, not animated, then plays the home slide out over 150 ms and back
 * in with an overshoot. The in-slide has a 350 ms start delay, counted from the end of the
 * out-slide, so the whole run is about 150 + 350 + 400 = 900 ms. The listener sits on the
 * out-slide, so its end callback fires at the midpoint.
 */
fun animateHomeWithStroke(a: MainActivity, listener: Animator.AnimatorListener?, instantStroke: Boolean) {
    val homeOut = createHomeTranslateOut(a, listener)
    val homeIn = createHomeTranslateIn(a, 350)
    val settingsDrawable = (a.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).background as GradientDrawable
    if(instantStroke) {
        // White at alpha 100 of 255, the same value animateStrokeAlpha ends on when showing. The
        // other branch paints the stroke in the theme's background color.
        settingsDrawable.setStroke(3, Color.argb(100, 255, 255, 255))
    } else {
        settingsDrawable.setStroke(3, ThemePreferences.getDarkModeThemeResolver()(a).backgroundColor)
    }
    val set = AnimatorSet()
    set.playSequentially(homeOut, homeIn)
    set.start()
}

/**
 * Animates the alpha of the 3 px white stroke between 0 and 100 over 400 ms, rebuilding the stroke
 * on each frame. Show runs 0 to 100 and hide runs 100 to 0.
 */
fun animateStrokeAlpha(c: MainActivity, show: Boolean) {
    val from = if (show) 0 else 100
    val to = if (show) 100 else 0
    val drawable = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).background as GradientDrawable
    val strokeAnimator = ValueAnimator.ofInt(from, to)
    strokeAnimator.duration = 400
    strokeAnimator.addUpdateListener {
        val p = (it.animatedValue as Int)
        drawable.setStroke(3, Color.argb(p, 255, 255, 255))
    }
    strokeAnimator.start()
}

/**
 * The fragment remove is committed asynchronously. The two buttons are made visible first so the
 * following in-animator, which scales them from 0 to 1 after its 200 ms delay, has visible views
 * to grow.
 */
fun hideThemeColorPicker(c: MainActivity) {
    val f = c.supportFragmentManager.findFragmentById(R.id.themeColorFragmentContainer)
    if (f != null) { c.supportFragmentManager.beginTransaction().remove(f).commit() }
    (c.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).visibility = View.VISIBLE
    (c.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).visibility = View.VISIBLE
    createSettingsAnimator(c, false).start()
}

/**
 * Grows the button from scale 2 to 3 over 150 ms, then bounces through 1.5 and 2.5 over 400 ms. It
 * settles at 2, the scale getSettingsConstraints gives the button in the dark theme.
 */
fun animateDarkModeButton(a: MainActivity) {
    val growAnimator = ValueAnimator.ofFloat(2f, 3f)
    growAnimator.duration = 150
    growAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleX = p
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleY = p
    }
    val bounceAnimator = ValueAnimator.ofFloat(3f, 1.5f, 2.5f, 2f)
    bounceAnimator.duration = 400
    bounceAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleX = p
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleY = p
    }
    val set = AnimatorSet()
    set.playSequentially(growAnimator, bounceAnimator)
    set.start()
}

/**
 * The reverse of animateThemeChange. It applies the settings layout with the 400 ms variant of the
 * open transition, rounds the home corners, fades in the dark-theme stroke, fades in the settings
 * panel and fades out the settings button and rating icon, all over 300 to 400 ms and all starting
 * together.
 */
fun openSettings(c: MainActivity) {
    applyTransition(c, getSettingsConstraints(c, false), createSettingsOpenTransition(true))

    val r = c.resources.getDimension(R.dimen.windowed_corner_radius)
    val drawable = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).background as GradientDrawable
    // cornerRadii takes x and y pairs in the order top-left, top-right, bottom-right, bottom-left,
    // so entries 2 to 5 carry the radius.
    val radiusAnimator = ValueAnimator.ofFloat(0f, r)
    radiusAnimator.duration = 400
    radiusAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        // Only the corners on the end side are rounded
        drawable.cornerRadii = floatArrayOf(0f, 0f, p, p, p, p, 0f, 0f)
    }
    radiusAnimator.start()

    if(ThemePreferences.getDarkModeThemeResolver()(c) == DARK_THEME) {
        animateStrokeAlpha(c, true)
    }

    val opacityAnimator = ValueAnimator.ofFloat(0f, 1f)
    opacityAnimator.duration = 300
    opacityAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (c.findCachedViewById(ViewIds.settingsContainer) as FrameLayout).alpha = p
    }
    opacityAnimator.start()
    val fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f)
    fadeOutAnimator.duration = 300
    fadeOutAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (c.findCachedViewById(ViewIds.settingsButton) as ImageButton).alpha = p
        if(c.isRatingIconShown()) { (c.findCachedViewById(ViewIds.ratingParentContainer) as ConstraintLayout).alpha = p }
    }
    fadeOutAnimator.start()
}

fun dismissRatingFragment(a: MainActivity) {
    // Looks the fragment up by the simple class name; if none carries that tag the lookup returns
    // null and nothing is removed.
    val f = a.supportFragmentManager.findFragmentByTag(RatingFragment::class.simpleName)
    if(f != null) { a.supportFragmentManager.beginTransaction().apply { remove(f); commit() } }
    // The clone settings layout hides both settings buttons. With the guideline at 0, the home
    // container's right edge goes to the parent start while the rater container fades out.
    val set = getSettingsConstraints(a, true)
    set.setVisibility(R.id.appRaterFragmentContainer, View.GONE)
    set.setGuidelinePercent(R.id.homeSettingsGuideline, 0.0f)
    val ratingExitTransition = createRaterExitTransition()
    applyTransition(a, set, ratingExitTransition)
}

/**
 * Removes the rater fragment found in its container, if any, and fades the container out within
 * the plain main layout.
 */
fun dismissAppRater(a: MainActivity) {
    val f = a.supportFragmentManager.findFragmentById(R.id.appRaterFragmentContainer)
    if (f != null) { a.supportFragmentManager.beginTransaction().remove(f).commit() }
    val set = getDialogConstraints(a)
    set.setVisibility(R.id.appRaterFragmentContainer, View.GONE)
    applyTransition(a, set, createRaterTransition())
}

/**
 * The fragment is swapped in right away, but the container's fade-in waits for the activity's
 * animationDuration, set as the start delay of the whole TransitionSet.
 */
fun showAppRater(a: MainActivity) {
    a.supportFragmentManager.beginTransaction().apply {
        replace(R.id.appRaterFragmentContainer, RatingFragment.newInstance(true), RatingFragment.getTag())
        commit()
    }
    val set = getDialogConstraints(a)
    set.setVisibility(R.id.appRaterFragmentContainer, View.VISIBLE)
    applyTransition(a, set, createRaterTransition().apply { startDelay = a.getAnimationDuration() })
}

/**
 * The provider's result is cast to Fragment and throws ClassCastException if it is anything else.
 * The container is shown instantly, with no transition.
 */
fun showMembership(a: MainActivity) {
    a.supportFragmentManager.beginTransaction().apply {
        replace(R.id.membershipContainer, a.getSignUpProvider().invoke() as Fragment)
        commit()
    }
    val set = getActivityMainConstraints(a)
    set.setVisibility(R.id.membershipContainer, View.VISIBLE)
    set.applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
}

/**
 * Removes the membership fragment if present and hides its container instantly.
 */
fun dismissMembership(a: MainActivity) {
    val f = a.supportFragmentManager.findFragmentById(R.id.membershipContainer)
    if (f != null) { a.supportFragmentManager.beginTransaction().remove(f).commit() }
    val set = getActivityMainConstraints(a)
    set.setVisibility(R.id.membershipContainer, View.GONE)
    set.applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
}

/**
 * Same steps as dismissMembership; dismissSignIn reaches this path.
 */
fun removeMembershipFragment(a: MainActivity) {
    val f = a.supportFragmentManager.findFragmentById(R.id.membershipContainer)
    if (f != null) { a.supportFragmentManager.beginTransaction().remove(f).commit() }
    val set = getActivityMainConstraints(a)
    set.setVisibility(R.id.membershipContainer, View.GONE)
    set.applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
}

/**
 * Only forwards to the create layout's focus and keyboard handling; no constraints change.
 */
fun setCreateOverlayVisible(a: MainActivity) { (a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(true, a) }

/**
 * Shows the create container instantly. It then re-applies the unchanged activity_main constraints
 * inside a TransitionSet with no child transitions, so createContainer ends at the visibility the
 * layout resource gives it. After that the create layout's focus handling gets false and the lists
 * switch to FULL_SCREEN mode.
 */
fun showCreateFullScreen(a: MainActivity) {
    val setLayout = getActivityMainConstraints(a)
    setLayout.setVisibility(R.id.createContainer, View.VISIBLE)
    setLayout.applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
    applyTransition(a, getActivityMainConstraints(a), TransitionSet(), a.findCachedViewById(ViewIds.container) as ConstraintLayout)
    (a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(false, a)
    (a.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN)
}

fun showCreateFromHome(a: MainActivity) {
    // Resets the create layout to its resource state first, so the scales applied further down
    // have a known start value.
    getCreateConstraints(a).applyTo(a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout)
    val setHomeContainer = getHomeContainerConstraints(a)
    setHomeContainer.setVisibility(R.id.homeContent, View.GONE)
    // The toolbar's bottom constraint is cleared before its top is tied to the parent bottom, so
    // nothing pulls it back up and it ends just below the screen.
    setHomeContainer.clear(R.id.toolbar, ConstraintSet.BOTTOM)
    setHomeContainer.connect(R.id.toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
    // The scene root is the whole container while the set goes to the home container. The main
    // layout change and create scales that follow in this frame therefore fall under the same
    // pending transition.
    applyTransition(a, setHomeContainer, createSettingsTransition(true),
        a.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout,
        a.findCachedViewById(ViewIds.container) as ConstraintLayout)
    val setLayout = getActivityMainConstraints(a)
    setLayout.setVisibility(R.id.createContainer, View.VISIBLE)
    setLayout.applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
    // These scales are applied in the same frame too, so the ScaleTransition on newAction in the
    // pending transition animates its change.
    getCreateConstraints(a).apply {
        setScale(R.id.newAction, 1f, 1f)
        setScale(R.id.scheduleButton, 1f, 1f)
        setScale(R.id.listButton, 1f, 1f)
        setScale(R.id.reminderButton, 1f, 1f)
        applyTo(a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout)
    }
    (a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(true, a)
}

/**
 * Opens the create screen from a state where home stays in place. The create layout gets the list
 * label hidden and three buttons at scale 1, animated within the create container. The main layout
 * then shows the create container and the lists switch to FULL_SCREEN_CREATE. listButton keeps the
 * scale of the create layout here.
 */
fun showCreateScreen(a: MainActivity) {
    getCreateConstraints(a).applyTo(a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout)
    // Applying the plain create layout just above gives this transition a known start state, so
    // the scale runs from the layout defaults to the set scales.
    getCreateConstraints(a).apply {
        setVisibility(R.id.listLabel, View.GONE)
        setScale(R.id.newAction, 1f, 1f)
        setScale(R.id.scheduleButton, 1f, 1f)
        setScale(R.id.reminderButton, 1f, 1f)
        applyTransition(a, this, createSettingsTransition(true), a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout)
    }
    getActivityMainConstraints(a).apply {
        setVisibility(R.id.createContainer, View.VISIBLE)
        applyTo(a.findCachedViewById(ViewIds.container) as ConstraintLayout)
    }
    (a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(true, a)
    (a.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN_CREATE)
}

/**
 * Only forwards false to the create layout's focus and keyboard handling.
 */
fun hideCreateOverlay(a: MainActivity) { (a.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(false, a) }

/**
 * Restores the plain home container through the entering variant of the settings transition. That
 * variant includes a 500 ms ChangeBounds on createContainer, which the main layout change just
 * below then drives.
 */
fun hideCreateAnimated(c: MainActivity) {
    applyTransition(c, getHomeContainerConstraints(c), createSettingsTransition(false),
        c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout,
        c.findCachedViewById(ViewIds.container) as ConstraintLayout)
    getActivityMainConstraints(c).apply {
        // With its top cleared and its bottom tied to the parent top, the create container ends
        // fully above the screen.
        clear(R.id.createContainer, ConstraintSet.TOP)
        connect(R.id.createContainer, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        applyTo(c.findCachedViewById(ViewIds.container) as ConstraintLayout)
    }
    (c.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(false, c)
}

fun setListsFullScreen(a: MainActivity) {
    (a.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN)
}

/**
 * Re-applies the plain main layout with the pivot at the container centre. A homeViewPager shrunk
 * by scaleHomeViewPager goes back to its resource scale through the 500 ms accelerating scale
 * transition.
 */
fun hideCreateAndShowHome(c: MainActivity) {
    val s = getActivityMainConstraints(c)
    s.setTransformPivot(R.id.homeViewPager,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredWidth / 2f,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredHeight / 2f)
    applyTransition(c, s, createHomeSwipeTransition())
    (c.findCachedViewById(ViewIds.createContainer) as CreateConstraintLayout).bindAction(false, c)
}

/**
 * Scales the pager to 85 percent around the container centre; on a 1080 px wide container it ends
 * 918 px wide.
 */
fun scaleHomeViewPager(c: MainActivity) {
    val s = getActivityMainConstraints(c)
    s.setScale(R.id.homeViewPager, 0.85f, 0.85f)
    s.setTransformPivot(R.id.homeViewPager,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredWidth / 2f,
        (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredHeight / 2f)
    applyTransition(c, s, createHomeSwipeTransition())
}

/**
 * Shrinks the pager to 85 percent around its own centre in 200 ms with acceleration. Clearing
 * settingsButton removes its entry from the set, so applyTo leaves that view's layout as it is.
 */
fun shrinkHomeViewPager(c: MainActivity) {
    val set = getHomeContentLayout(c)
    set.setScale(R.id.homeViewPager, 0.85f, 0.85f)
    set.clear(R.id.settingsButton)
    set.setTransformPivot(R.id.homeViewPager,
        (c.findCachedViewById(ViewIds.homeViewPager) as HomeViewPager).measuredWidth / 2f,
        (c.findCachedViewById(ViewIds.homeViewPager) as HomeViewPager).measuredHeight / 2f)
    if (c.isRatingIconShown()) {
        set.setVisibility(R.id.ratingParentContainer, View.VISIBLE)
        set.clear(R.id.ratingParentContainer)
    }
    applyTransition(c, set, createHomeViewPagerScaleTransition(true), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
}

/**
 * Same as shrinkHomeViewPager without the scale change, so the pager returns to its resource scale
 * over 500 ms with an overshoot.
 */
fun restoreHomeViewPager(c: MainActivity) {
    val set = getHomeContentLayout(c)
    set.clear(R.id.settingsButton)
    set.setTransformPivot(R.id.homeViewPager,
        (c.findCachedViewById(ViewIds.homeViewPager) as HomeViewPager).measuredWidth / 2f,
        (c.findCachedViewById(ViewIds.homeViewPager) as HomeViewPager).measuredHeight / 2f)
    if (c.isRatingIconShown()) {
        set.setVisibility(R.id.ratingParentContainer, View.VISIBLE)
        set.clear(R.id.ratingParentContainer)
    }
    applyTransition(c, set, createHomeViewPagerScaleTransition(false), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
}

/**
 * Sets the toolbar to the non-configured state, with the edit button invisible at 0.2 and the
 * create button at full scale, passed with the 200 ms scale and fade on those two buttons. The
 * plain home content layout is passed with the non-sliding home exit transition.
 */
fun showHomeFromLists(c: MainActivity) {
    val setHome = getHomeContentLayout(c)
    if (c.isRatingIconShown()) {
        setHome.setVisibility(R.id.ratingParentContainer, View.VISIBLE)
    }
    val setToolbar = getToolbarConstraints(c, false)
    applyTransition(c, setToolbar, createListsEditTransition(), c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    applyTransition(c, setHome, createHomeExitTransition(false), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
}

/**
 * Enters lists edit mode. Home content is changed through the edit transition, and in the same
 * frame the toolbar swaps the edit button for the exit-edit button. That is why
 * createEditTransition also scales exitEditListsButton. The lists are then padded and scaled to
 * the delete scale.
 */
fun enterListsEdit(c: MainActivity) {
    val setHome = getHomeContentConstraints(c)
    val setToolbar = getToolbarConstraints(c, true).apply {
        setScale(R.id.exitEditListsButton, 1f, 1f)
        setScale(R.id.listsEditButton, 0f, 0f)
        setVisibility(R.id.exitEditListsButton, View.VISIBLE)
        setVisibility(R.id.listsEditButton, View.GONE)
    }
    applyTransition(c, setHome, createEditTransition(), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    // The smallest of the three list scales is used for padding so that every mode fits.
    val scale = computeMinScale(c)
    val deleteScale = readListsDeleteScale(c)
    // The toolbar height in pixels, rounded. For example, 56.4 becomes 56; it is passed as the
    // margin.
    val endPadding = c.resources.getDimension(R.dimen.toolbar_height).roundToInt()
    val setLists = getListsLayoutConstraints(c).apply { setScale(R.id.lists, deleteScale, deleteScale) }
    // Width and height are read at call time and are 0 if the home container has not been laid
    // out.
    val homeWidth = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width
    val homeHeight = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(homeWidth, homeHeight, endPadding, scale, setLists)
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.EDIT)
}

/**
 * Like enterListsEdit, but uses the reorder scale and a transition with no button target. The
 * toolbar keeps the configured layout without swapping the edit button.
 */
fun enterListsReorder(c: MainActivity) {
    val setHome = getHomeContentConstraints(c)
    val setToolbar = getToolbarConstraints(c, true)
    applyTransition(c, setHome, createListsReorderTransition(), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    val scale = computeMinScale(c)
    val reorderScale = readListsReorderScale(c)
    val endPadding = c.resources.getDimension(R.dimen.toolbar_height).roundToInt()
    val setLists = getListsLayoutConstraints(c).apply { setScale(R.id.lists, reorderScale, reorderScale) }
    val homeWidth = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width
    val homeHeight = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(homeWidth, homeHeight, endPadding, scale, setLists)
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.REORDER)
}

private fun getHomeContainerConstraints(c: MainActivity): ConstraintSet {
    return getCachedConstraintSet(c, R.layout.constraint_layout_home_container)
}

/**
 * Hides the three toolbar controls instantly; createToolbarResetAction and restoreListsToolbar
 * show them again.
 */
fun hideToolbarControls(c: MainActivity) {
    val setToolbar = getToolbarConstraints(c, true).apply {
        setVisibility(R.id.listsEditButton, View.GONE)
        setVisibility(R.id.tabLayoutContainer, View.GONE)
        setVisibility(R.id.settingsButton, View.GONE)
    }
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
}

/**
 * Removes the onboarding fragment, if any, and fades its container out 150 ms later over 200 ms
 * within the plain main layout.
 */
fun hideOnBoarding(c: MainActivity) {
    val f = c.supportFragmentManager.findFragmentById(R.id.onBoardingFragmentContainer)
    if (f != null) { c.supportFragmentManager.beginTransaction().remove(f).commit() }
    val set = getActivityMainConstraints(c)
    set.setVisibility(R.id.onBoardingFragmentContainer, View.GONE)
    applyTransition(c, set, createOnBoardingTransition())
}

/**
 * Leaves the settings layout in place while the onboarding container fades out. The out transition
 * also gives the home container a 500 ms ChangeBounds with an overshoot.
 */
fun hideOnBoardingFromSettings(c: MainActivity) {
    val f = c.supportFragmentManager.findFragmentById(R.id.onBoardingFragmentContainer)
    if (f != null) { c.supportFragmentManager.beginTransaction().remove(f).commit() }
    val set = getSettingsConstraints(c, false)
    set.setVisibility(R.id.onBoardingFragmentContainer, View.GONE)
    applyTransition(c, set, createOnBoardingOutTransition())
}

/**
 * Adds the onboarding fragment and applies the onboarding layout with the guideline at 0. This
 * puts the home container's right edge at the parent start while the onboarding container fades
 * in.
 */
fun showOnBoarding(c: MainActivity) {
    c.supportFragmentManager.beginTransaction().apply {
        replace(R.id.onBoardingFragmentContainer, c.getOnBoardingProvider().invoke() as Fragment)
        commit()
    }
    val set = getOnBoardingConstraints(c)
    set.setVisibility(R.id.onBoardingFragmentContainer, View.VISIBLE)
    set.setGuidelinePercent(R.id.homeSettingsGuideline, 0.0f)
    applyTransition(c, set, createOnBoardingOutTransition())
}

fun createOnBoardingTransition(): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val f = Fade()
    f.interpolator = DecelerateInterpolator()
    f.addTarget(R.id.onBoardingFragmentContainer)
    f.duration = 200
    f.startDelay = 150
    set.addTransition(f)
    return set
}

fun createOnBoardingOutTransition(): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val f = Fade()
    f.interpolator = DecelerateInterpolator()
    f.addTarget(R.id.onBoardingFragmentContainer)
    f.duration = 200
    f.startDelay = 20
    set.addTransition(f)
    val bounds = ChangeBounds()
    bounds.interpolator = OvershootInterpolator(0.9f)
    bounds.addTarget(R.id.homeContainer)
    bounds.duration = 500
    set.addTransition(bounds)
    return set
}

/**
 * Forwards to showMembership, which uses the sign-up provider.
 */
fun showMembershipDefault(c: MainActivity) { showMembership(c) }

/**
 * Same steps as showMembership but with the fragment from the sign-in provider.
 */
fun showSecondaryMembership(c: MainActivity) {
    c.supportFragmentManager.beginTransaction().apply {
        replace(R.id.membershipContainer, c.getSignInProvider().invoke() as Fragment)
        commit()
    }
    val set = getActivityMainConstraints(c)
    set.setVisibility(R.id.membershipContainer, View.VISIBLE)
    set.applyTo(c.findCachedViewById(ViewIds.container) as ConstraintLayout)
}

fun setListsModeFullScreenDetails(c: MainActivity) {
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN_DETAILS)
}

/**
 * Drops the bottom margin of homeContent and passes the change with the 350 ms create transition.
 * In the same frame the lists are given scale 1 with no end margin, then switched to FULL_SCREEN.
 */
fun showListsFullScreen(c: MainActivity) {
    getHomeContainerConstraints(c).apply {
        setMargin(R.id.homeContent, ConstraintSet.BOTTOM, 0)
        applyTransition(c, this, createCreateTransition(c), c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout)
    }
    getListsSelectConstraints(c).applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN)
}

/**
 * Restores the plain home container with the slower 400 ms create transition. The lists get the
 * toolbar-height margin and the smallest scale, and switch to SELECT mode.
 */
fun showListsSelectFromFullScreen(c: MainActivity) {
    val setHome = getHomeContainerConstraints(c)
    val setLists = getListsLayoutConstraints(c)
    val scale = computeMinScale(c)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width,
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height,
        c.resources.getDimension(R.dimen.toolbar_height).roundToInt(),
        scale,
        setLists,
    )
    applyTransition(c, setHome, createCreateTransition(c, false), c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout)
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.SELECT)
}

/**
 * Same steps as enterListsReorder, but the lists keep their resource scale and switch to SELECT
 * mode.
 */
fun enterListsSelectFromHome(c: MainActivity) {
    val setHome = getHomeContentConstraints(c)
    val setToolbar = getToolbarConstraints(c, true)
    applyTransition(c, setHome, createListsReorderTransition(), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    val scale = computeMinScale(c)
    val setLists = getListsLayoutConstraints(c)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width,
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height,
        c.resources.getDimension(R.dimen.toolbar_height).roundToInt(),
        scale,
        setLists,
    )
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.SELECT)
}

/**
 * Leaves edit mode. The false flag makes the edit transition scale listsEditButton, which the
 * configured toolbar brings back to visible at scale 1.
 */
fun exitListsEdit(c: MainActivity) {
    val setHome = getHomeContentConstraints(c)
    val setToolbar = getToolbarConstraints(c, true)
    applyTransition(c, setHome, createEditTransition(false), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    val scale = computeMinScale(c)
    val setLists = getListsLayoutConstraints(c)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width,
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height,
        c.resources.getDimension(R.dimen.toolbar_height).roundToInt(),
        scale,
        setLists,
    )
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.SELECT)
}

/**
 * Goes back to lists select with the sliding home exit transition. That transition shrinks and
 * fades the pager in 200 ms and moves the lists over 400 ms after a 100 ms delay, while the
 * toolbar buttons scale and fade in.
 */
fun resetToHomeLists(c: MainActivity) {
    val setToolbar = getToolbarConstraints(c, true)
    applyTransition(c, setToolbar, createListsEditTransition(), c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    val setHome = getHomeContentConstraints(c)
    applyTransition(c, setHome, createHomeExitTransition(), c.findCachedViewById(ViewIds.homeContent) as ConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width,
        (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height,
        computeMinScale(c)
    )
    // Same width, height and scale as the call just above, this time also written into the lists
    // set before it is applied.
    val homeWidth = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width
    val homeHeight = (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height
    val endPadding = c.resources.getDimension(R.dimen.toolbar_height).roundToInt()
    val scale = computeMinScale(c)
    val setLists = getListsLayoutConstraints(c)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(homeWidth, homeHeight, endPadding, scale, setLists)
    setLists.applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.SELECT)
}

/**
 * Removes the list color picker fragment and makes its container INVISIBLE, which keeps its space,
 * unlike GONE. It then runs the same full-screen lists change as showListsFullScreen.
 */
fun hideListColorPicker(c: MainActivity) {
    val f = c.supportFragmentManager.findFragmentById(R.id.listSelectColorContainer)
    if (f != null) { c.supportFragmentManager.beginTransaction().remove(f).commit() }
    getActivityMainConstraints(c).apply {
        setVisibility(R.id.listSelectColorContainer, View.INVISIBLE)
        applyTo(c.findCachedViewById(ViewIds.container) as ConstraintLayout)
    }
    getHomeContainerConstraints(c).apply {
        setMargin(R.id.homeContent, ConstraintSet.BOTTOM, 0)
        applyTransition(c, this, createCreateTransition(c), c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout)
    }
    getListsSelectConstraints(c).applyTo(c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout)
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).setMode(ListsConstraintLayout.Mode.FULL_SCREEN)
}

/**
 * Returns a lists set at scale 1 with no margin. The padding of the lists layout is updated right
 * away as a side effect, before the caller applies the set.
 */
fun getListsSelectConstraints(c: MainActivity): ConstraintSet {
    return getListsLayoutConstraints(c).apply {
        setScale(R.id.lists, 1f, 1f)
        val scale = computeMinScale(c)
        (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).updatePadding(
            (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).width,
            (c.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout).height,
            0,
            scale,
            this,
        )
    }
}

/**
 * Slides the home container left by the guideline's right edge over 150 ms. For a guideline at x
 * 810, translationX runs from 0 to -810.
 */
private fun createHomeTranslateOut(a: MainActivity, listener: Animator.AnimatorListener?): ObjectAnimator {
    val offset = -(a.findCachedViewById(ViewIds.homeSettingsGuideline) as Guideline).right.toFloat()
    val homeAnimator = ObjectAnimator.ofFloat(a.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout, "translationX", 0f, offset)
    homeAnimator.duration = 150
    if(listener != null) { homeAnimator.addListener(listener) }
    return homeAnimator
}

/**
 * The reverse slide from the guideline offset back to 0, over 400 ms with an overshoot and an
 * optional start delay.
 */
private fun createHomeTranslateIn(a: MainActivity, customStartDelay: Long = 0): ObjectAnimator {
    val offset = -(a.findCachedViewById(ViewIds.homeSettingsGuideline) as Guideline).right.toFloat()
    val homeAnimator = ObjectAnimator.ofFloat(a.findCachedViewById(ViewIds.homeContainer) as ConstraintLayout, "translationX", offset, 0f)
    homeAnimator.interpolator = OvershootInterpolator(0.9f)
    homeAnimator.duration = 400
    homeAnimator.startDelay = customStartDelay
    return homeAnimator
}

/**
 * Builds the settings slide as one AnimatorSet. When out is true, the two settings buttons scale
 * from 1 to 0, the settings panel slides to the container's right edge, for example 1080, and home
 * slides out, all starting at once. When out is false, the direction is reversed, the home
 * slide-in is used, and the set waits 200 ms. The back button's visibility changes before anything
 * animates.
 */
private fun createSettingsAnimator(a: MainActivity, out: Boolean): AnimatorSet {
    if(out) { (a.findCachedViewById(ViewIds.settingsBackButton) as Button).visibility = View.INVISIBLE
    } else { (a.findCachedViewById(ViewIds.settingsBackButton) as Button).visibility = View.VISIBLE }
    val buttonScaleAnimator = ValueAnimator.ofFloat(if(out) 1f else 0f, if(out) 0f else 1f)
    buttonScaleAnimator.interpolator = OvershootInterpolator(0.45f)
    buttonScaleAnimator.duration = 300
    buttonScaleAnimator.addUpdateListener {
        val p = (it.animatedValue as Float)
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleX = p
        (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).scaleY = p
        (a.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).scaleX = p
        (a.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).scaleY = p
    }
    val delay = if(out) 0L else 200L
    val settingsStartX = if (out) 0f else (a.findCachedViewById(ViewIds.container) as ConstraintLayout).right.toFloat()
    val settingsEndX = if (out) (a.findCachedViewById(ViewIds.container) as ConstraintLayout).right.toFloat() else 0f
    val settingsSlideAnimator = ObjectAnimator.ofFloat(a.findCachedViewById(ViewIds.settingsContainer) as FrameLayout, "translationX", settingsStartX, settingsEndX)
    settingsSlideAnimator.interpolator = OvershootInterpolator(0.45f)
    settingsSlideAnimator.duration = 300
    val homeSlideAnimator = if(out) createHomeTranslateOut(a, null) else createHomeTranslateIn(a)
    val set = AnimatorSet()
    set.startDelay = delay
    set.playTogether(buttonScaleAnimator, settingsSlideAnimator, homeSlideAnimator)
    set.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) { }
        // Out ends with both buttons hidden and the theme color container shown; in ends with the
        // buttons shown and that container GONE.
        override fun onAnimationEnd(animation: Animator?) {
            if(out) {
                (a.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).visibility = View.INVISIBLE
                (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).visibility = View.INVISIBLE
                (a.findCachedViewById(ViewIds.themeColorFragmentContainer) as ConstraintLayout).visibility = View.VISIBLE
            } else { (a.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).visibility = View.VISIBLE
                (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).visibility = View.VISIBLE
                (a.findCachedViewById(ViewIds.themeColorFragmentContainer) as ConstraintLayout).visibility = View.GONE
            }
        }
        // Android calls onAnimationEnd right after this, so the visibility chosen in
        // onAnimationEnd is the one that remains.
        override fun onAnimationCancel(animation: Animator?) {
            (a.findCachedViewById(ViewIds.settingsColorButton) as ImageButton).visibility = View.VISIBLE
            (a.findCachedViewById(ViewIds.darkModeButton) as CustomCircle).visibility = View.VISIBLE
        }
        override fun onAnimationStart(animation: Animator?) {}
    })
    return set
}

/**
 * Animates the bounds of the home and settings containers together over 350 ms with a light
 * overshoot.
 */
private fun createSettingsSlideTransition(edit: Boolean): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val b = ChangeBounds()
    b.interpolator = OvershootInterpolator(0.45f)
    b.addTarget(R.id.homeContainer)
    b.addTarget(R.id.settingsContainer)
    b.duration = 350
    set.addTransition(b)
    return set
}

/**
 * The shrink is 200 ms with acceleration. The restore is 500 ms with an overshoot, with a tension
 * of 0.45 from API 22 on and 0.7 below it.
 */
private fun createHomeViewPagerScaleTransition(shrink: Boolean): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val s = ScaleTransition()
    s.addTarget(R.id.homeViewPager)
    s.duration = if (shrink) { 200 } else { 500 }
    s.interpolator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { if (shrink) { AccelerateInterpolator() } else { OvershootInterpolator(0.45f) } } else { if (shrink) { AccelerateInterpolator() } else { OvershootInterpolator(0.7f) } }
    set.addTransition(s)
    return set
}

/**
 * Bounds and scale share their duration and interpolator so the lists move and scale in step. With
 * slide they take 350 ms at tension 1.05, otherwise 400 ms at tension 1.1.
 */
private fun createCreateTransition(activity: MainActivity, slide: Boolean = true): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    // Position lists, etc.
    val b = ChangeBounds()
    b.duration = if (slide) { 350 } else { 400 }
    b.addTarget(R.id.homeContent)
    b.addTarget(R.id.listsContent)
    b.addTarget(R.id.lists)
    b.interpolator = if (slide) { OvershootInterpolator(1.05f) } else { OvershootInterpolator(1.1f) }
    set.addTransition(b)
    // Scale lists
    val s = ScaleTransition()
    s.duration = if (slide) {  350 } else { 400 }
    s.interpolator = if (slide) { OvershootInterpolator(1.05f) } else { OvershootInterpolator(1.1f) }
    s.addTarget(R.id.lists)
    set.addTransition(s)
    return set
}

fun dismissSignIn(c: MainActivity) { removeMembershipFragment(c) }

/**
 * Moving the two guidelines animates every view constrained to them. The flag picks the toolbar
 * button to scale: exitEditListsButton when entering edit mode, listsEditButton when leaving it.
 * Adding the target after addTransition still counts, since the set holds the same transition
 * object.
 */
private fun createEditTransition(localizedNotClone: Boolean = true): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    // Position lists, etc.
    val b = ChangeBounds()
    b.duration = 300
    b.interpolator = OvershootInterpolator(1.1f)
    b.addTarget(R.id.bottomGuideline)
    b.addTarget(R.id.endGuideline)
    set.addTransition(b)
    // Scale lists
    val s = ScaleTransition()
    s.duration = 300
    s.interpolator = OvershootInterpolator(1.1f)
    s.addTarget(R.id.lists)
    set.addTransition(s)
    if(localizedNotClone) s.addTarget(R.id.exitEditListsButton) else s.addTarget(R.id.listsEditButton)
    return set
}

/**
 * Same guideline moves and list scale as the edit transition, without a toolbar button target.
 */
private fun createListsReorderTransition(): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    // Position lists, etc.
    val b = ChangeBounds()
    b.duration = 300
    b.interpolator = OvershootInterpolator(1.1f)
    b.addTarget(R.id.bottomGuideline)
    b.addTarget(R.id.endGuideline)
    set.addTransition(b)
    // Scale lists
    val s = ScaleTransition()
    s.duration = 300
    s.interpolator = OvershootInterpolator(1.1f)
    s.addTarget(R.id.lists)
    set.addTransition(s)
    return set
}

/**
 * Scales and fades the edit and create buttons over 200 ms, matching the 0.2 scale and visibility
 * swap in getToolbarConstraints.
 */
private fun createListsEditTransition(): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val s = ScaleTransition()
    s.addTarget(R.id.listsEditButton)
    s.addTarget(R.id.createButton)
    s.duration = 200
    set.addTransition(s)
    val f = Fade()
    f.addTarget(R.id.listsEditButton)
    f.addTarget(R.id.createButton)
    f.duration = 200
    set.addTransition(f)
    return set
}

/**
 * A 500 ms accelerating scale on both the container and the pager.
 */
private fun createHomeSwipeTransition(): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val scale = ScaleTransition()
    scale.interpolator = AccelerateInterpolator()
    scale.addTarget(R.id.container)
    scale.addTarget(R.id.homeViewPager)
    scale.duration = 500
    set.addTransition(scale)
    return set
}

/**
 * The exit flag selects between two timings. True, used by showCreateFromHome, slides homeContent
 * out over 300 ms with acceleration and fades the create container after 200 ms. It also moves the
 * toolbar in 200 ms and scales newAction with an overshoot after 100 ms. False, used by
 * hideCreateAnimated, slides with an overshoot over 400 ms, moves the toolbar in 500 ms and scales
 * newAction in 200 ms.
 */
private fun createSettingsTransition(exit: Boolean): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val slide = SlideTransition()
    slide.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (exit) { AccelerateInterpolator() } else { OvershootInterpolator(45f) } } else { if (exit) { AccelerateInterpolator() } else { OvershootInterpolator(0.45f) } }
    slide.duration = if (exit) { 300 } else { 400 }
    slide.addTarget(R.id.homeContent)
    set.addTransition(slide)
    val f = Fade()
    f.interpolator = DecelerateInterpolator()
    f.addTarget(R.id.createContainer)
    f.duration = 200
    f.startDelay = if (exit) { 200 } else { 0 }
    set.addTransition(f)
    // Toolbar
    val toolbarBounds = ChangeBounds()
    toolbarBounds.addTarget(R.id.toolbar)
    toolbarBounds.duration = if (exit) { 200 } else { 500 }
    toolbarBounds.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (exit) { AccelerateInterpolator() } else { OvershootInterpolator(0.7f) } } else { if (exit) { AccelerateInterpolator() } else { OvershootInterpolator(0.7f) } }
    set.addTransition(toolbarBounds)
    val newActionScale = ScaleTransition()
    newActionScale.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (exit) { OvershootInterpolator(0.8f) } else { AccelerateInterpolator() } } else { if (exit) { OvershootInterpolator(0.8f) } else { AccelerateInterpolator() } }
    newActionScale.duration = if (exit) { 400 } else { 200 }
    newActionScale.startDelay = if (exit) { 100 } else { 0 }
    newActionScale.addTarget(R.id.newAction)
    set.addTransition(newActionScale)
    // Create
    if(!exit) {
        val b = ChangeBounds()
        b.addTarget(R.id.createContainer)
        b.duration = 500
        b.interpolator = AccelerateInterpolator()
        set.addTransition(b)
    }
    return set
}

/**
 * With slide the pager scales and fades in 200 ms while the lists move over 400 ms after 100 ms.
 * Without slide the pager scale overshoots over 400 ms after 100 ms, and the lists move in 250 ms
 * with acceleration. The create button's bounds change takes 200 ms with slide and 500 ms with an
 * overshoot without it.
 */
private fun createHomeExitTransition(slide: Boolean = true): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val homeScale = ScaleTransition()
    homeScale.addTarget(R.id.homeViewPager)
    homeScale.duration = if (slide) { 200 } else { 400 }
    homeScale.startDelay = if (slide) { 0 } else { 100 }
    homeScale.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (slide) { AccelerateInterpolator() } else { OvershootInterpolator(1.3f) } } else { if (slide) { AccelerateInterpolator() } else { OvershootInterpolator(1.3f) } }
    set.addTransition(homeScale)
    val homeFade = Fade()
    homeFade.addTarget(R.id.homeViewPager)
    homeFade.duration = if (slide) { 200 } else { 300 }
    homeFade.startDelay = if (slide) { 0 } else { 10 }
    set.addTransition(homeFade)
    val listsBounds = ChangeBounds()
    listsBounds.duration = if (slide) { 400 } else { 250 }
    listsBounds.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (slide) { OvershootInterpolator(0.7f) } else { AccelerateInterpolator() } } else { if (slide) { OvershootInterpolator(0.7f) } else { AccelerateInterpolator() } }
    listsBounds.startDelay = if (slide) { 100 } else { 0 }
    listsBounds.addTarget(R.id.listsContent)
    set.addTransition(listsBounds)
    // Plus and edit
    val buttonsScale = ScaleTransition()
    buttonsScale.duration = 200
    buttonsScale.addTarget(R.id.listsEditButton)
    buttonsScale.addTarget(R.id.tabLayoutContainer)
    set.addTransition(buttonsScale)
    val createBounds = ChangeBounds()
    createBounds.duration = if (slide) { 200 } else { 500 }
    createBounds.interpolator = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { if (slide) { AccelerateInterpolator() } else { OvershootInterpolator(1.2f) } } else { if (slide) { AccelerateInterpolator() } else { OvershootInterpolator(1.2f) } }
    createBounds.addTarget(R.id.createButton)
    set.addTransition(createBounds)
    val buttonsFade = Fade()
    buttonsFade.addTarget(R.id.listsEditButton)
    buttonsFade.addTarget(R.id.tabLayoutContainer)
    buttonsFade.addTarget(R.id.createButton)
    buttonsFade.duration = 100
    set.addTransition(buttonsFade)
    return set
}

/**
 * The home scale and bounds take 400 ms when called from openSettings and 500 ms from
 * animateThemeChange. The settings panel's bounds always take 450 ms.
 */
private fun createSettingsOpenTransition(withDelay: Boolean): TransitionSet {
    val set = TransitionSet()
    set.ordering = TransitionSet.ORDERING_TOGETHER
    val scale = ScaleTransition()
    scale.interpolator = OvershootInterpolator(0.45f)
    scale.addTarget(R.id.homeContainer)
    scale.addTarget(R.id.darkModeButton)
    scale.addTarget(R.id.settingsColorButton)
    scale.duration = if(withDelay) 400 else 500
    set.addTransition(scale)

    val homeBounds = ChangeBounds()
    homeBounds.interpolator = OvershootInterpolator(0.45f)
    homeBounds.addTarget(R.id.homeContainer)
    homeBounds.duration = if(withDelay) 400 else 500
    set.addTransition(homeBounds)

    val settingsBounds = ChangeBounds()
    settingsBounds.interpolator = OvershootInterpolator(0.45f)
    settingsBounds.addTarget(R.id.settingsContainer)
    settingsBounds.duration = 450
    set.addTransition(settingsBounds)

    return set
}

/**
 * When clone is true, darkModeButton is hidden at scale 0 and settingsColorButton is GONE at scale
 * 0. When clone is false, the values depend on the theme. In the dark theme, darkModeButton gets
 * 2f and settingsColorButton gets alpha 0.5. In the light theme, darkModeButton gets 1f.
 */
private fun getSettingsConstraints(c: MainActivity, clone: Boolean): ConstraintSet {
    // Each call starts from a fresh main layout copy, so none of these changes stays in the cache.
    return getActivityMainConstraints(c).apply {
        // Replacing the right constraint ties the home container's right edge to the guideline,
        // which pulls home toward the start as the guideline moves.
        clear(R.id.homeContainer, ConstraintSet.RIGHT)
        connect(R.id.homeContainer, ConstraintSet.RIGHT, R.id.homeSettingsGuideline, ConstraintSet.RIGHT)
        setScale(R.id.homeContainer, 0.9f, 0.9f)
        setTransformPivot(R.id.homeContainer,
            (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredWidth / 2f,
            (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredHeight / 2f)

        setVisibility(R.id.settingsBackButton, View.VISIBLE)
        clear(R.id.settingsContainer, ConstraintSet.LEFT)
        connect(R.id.settingsContainer, ConstraintSet.LEFT, R.id.homeSettingsGuideline, ConstraintSet.RIGHT)
        // Resets the panel's alpha to 1, since animateThemeChange fades the panel's view to 0.
        setAlpha(R.id.settingsContainer, 1f)

        if(clone) { setVisibility(R.id.darkModeButton, View.INVISIBLE); setVisibility(R.id.settingsColorButton, View.GONE) }
        else { setVisibility(R.id.darkModeButton, View.VISIBLE); setVisibility(R.id.settingsColorButton, View.VISIBLE) }
        val theme = ThemePreferences.getDarkModeThemeResolver()(c)
        var darkModeScale = 2f
        if (clone) {
            setScale(R.id.settingsColorButton, 0f, 0f)
            darkModeScale = 0f
        } else if (theme == DARK_THEME) {
            setAlpha(R.id.settingsColorButton, 0.5f)
            setScale(R.id.settingsColorButton, 1f, 1f)
        } else {
            setScale(R.id.settingsColorButton, 1f, 1f)
            darkModeScale = 1f
        }
        setScale(R.id.darkModeButton, darkModeScale, darkModeScale)
    }
}

/**
 * A plain main layout copy used for the rater dialog states.
 */
private fun getDialogConstraints(c: MainActivity): ConstraintSet {
    return getActivityMainConstraints(c)
}

/**
 * Builds the toolbar set in one of two button states. With configureButtons true, the edit button
 * is shown at full size and the create button is placed past the toolbar's start edge, invisible,
 * at 0.2 scale. With it false, the edit button is hidden at 0.2 and the create button keeps its
 * resource position at full scale.
 */
private fun getToolbarConstraints(c: MainActivity, configureButtons: Boolean): ConstraintSet {
    return getToolbarLayout(c).apply {
        if (c.isRatingIconShown()) {
            // The rating container's right edge is tied to the toolbar's left edge, which places
            // it just outside the toolbar on the start side.
            clear(R.id.ratingParentContainer, ConstraintSet.LEFT)
            connect(R.id.ratingParentContainer, ConstraintSet.RIGHT, R.id.toolbar, ConstraintSet.LEFT)
        }
        if (configureButtons) {
            setVisibility(R.id.listsEditButton, View.VISIBLE)
            setScale(R.id.listsEditButton, 1f, 1f)
            // The create button is moved off the toolbar's start edge
            clear(R.id.createButton, ConstraintSet.LEFT)
            connect(R.id.createButton, ConstraintSet.RIGHT, R.id.toolbar, ConstraintSet.LEFT)
            setVisibility(R.id.createButton, View.INVISIBLE)
            setScale(R.id.createButton, 0.2f, 0.2f)
        } else {
            setVisibility(R.id.listsEditButton, View.INVISIBLE)
            setScale(R.id.listsEditButton, 0.2f, 0.2f)
            setScale(R.id.createButton, 1f, 1f)
        }
    }
}

private fun getHomeContentLayout(c: MainActivity): ConstraintSet {
    return getCachedConstraintSet(c, R.layout.constraint_layout_home_content)
}

/**
 * Hides the rating icon when it is enabled and stretches listsContent down to the parent bottom.
 */
private fun getHomeContentConstraints(c: MainActivity): ConstraintSet {
    return getHomeContentLayout(c).apply {
        if(c.isRatingIconShown()) { setVisibility(R.id.ratingParentContainer, View.GONE) }
        connect(R.id.listsContent, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
    }
}

/**
 * Like the settings layout, but the settings container hangs from settingsGuidelineTemporary and
 * the settings buttons keep their resource state.
 */
private fun getOnBoardingConstraints(c: MainActivity): ConstraintSet {
    return getActivityMainConstraints(c).apply {
        clear(R.id.homeContainer, ConstraintSet.RIGHT)
        connect(R.id.homeContainer, ConstraintSet.RIGHT, R.id.homeSettingsGuideline, ConstraintSet.RIGHT)
        setScale(R.id.homeContainer, 0.9f, 0.9f)
        setTransformPivot(R.id.homeContainer,
            (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredWidth / 2f,
            (c.findCachedViewById(ViewIds.container) as ConstraintLayout).measuredHeight / 2f)
        setVisibility(R.id.settingsBackButton, View.VISIBLE)
        clear(R.id.settingsContainer, ConstraintSet.LEFT)
        connect(R.id.settingsContainer, ConstraintSet.LEFT, R.id.settingsGuidelineTemporary, ConstraintSet.RIGHT)
    }
}

private fun getActivityMainConstraints(a: MainActivity): ConstraintSet {
    return getCachedConstraintSet(a, R.layout.activity_main)
}

private fun getListsLayoutConstraints(a: MainActivity): ConstraintSet {
    return getCachedConstraintSet(a, R.layout.constraint_layout_lists)
}

private fun readListsReorderScale(c: Context): Float {
    return readFloatResource(c, R.dimen.lists_re_order_scale)
}

private fun readListsDeleteScale(c: Context): Float {
    return readFloatResource(c, R.dimen.lists_delete_scale)
}

private fun readListsScale(c: Context): Float {
    return readFloatResource(c, R.dimen.lists_scale)
}

/**
 * Returns the smallest of the three list scales. For example, 0.9, 0.8 and 0.85 give 0.8.
 */
private fun computeMinScale(c: Context): Float {
    return listOf(readListsScale(c), readListsDeleteScale(c), readListsReorderScale(c)).minOrNull() ?: 1f
}

/**
 * Instantly restores the configured toolbar with all three controls visible, hides the color
 * selector animation view and shows the lists.
 */
fun restoreListsToolbar(c: MainActivity) {
    val setToolbar = getToolbarConstraints(c, true)
    setToolbar.setVisibility(R.id.listsEditButton, View.VISIBLE)
    setToolbar.setVisibility(R.id.tabLayoutContainer, View.VISIBLE)
    setToolbar.setVisibility(R.id.settingsButton, View.VISIBLE)
    setToolbar.applyTo(c.findCachedViewById(ViewIds.toolbar) as ConstraintLayout)
    c.findCachedViewById(ViewIds.colorSelectorAnimationView).visibility = View.GONE
    (c.findCachedViewById(ViewIds.listsContent) as ListsConstraintLayout).visibility = View.VISIBLE
}

/**
 * The group is the scene root that is watched and the layout is where the set goes. They are both
 * the container unless the caller passes others, as showCreateFromHome does with the home
 * container as the layout.
 */
private fun applyTransition(c: MainActivity, view: ConstraintSet, transition: Transition, layout: ConstraintLayout = c.findCachedViewById(ViewIds.container) as ConstraintLayout, group: ViewGroup = c.findCachedViewById(ViewIds.container) as ConstraintLayout) {
    // This has to come before applyTo so the start state is captured before the change. Any other
    // view changes under the group in the same frame are picked up by the same transition.
    TransitionManager.beginDelayedTransition(group, transition)
    view.applyTo(layout)
}
