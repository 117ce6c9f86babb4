/*
 * Base class for settings screens. onAttach keeps the activity as navigator if it implements
 * SettingsNavigator. onViewCreated builds a swipe detector that runs getBackAction, fills the
 * optional header title and wires the back button and touch handling. The navigation helpers push
 * fragments into settingsContent or pop the back stack, play a sound and then notify the
 * navigator. Every navigator call is skipped when no navigator was attached.
 */
package com.galdazo.actions.membership

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.App
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.onboarding.OnBoardingFragment
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.SwipeGestureListener
import com.galdazo.actions.util.isTouchInSafeArea
import com.galdazo.actions.util.replaceFragmentPush
import io.reactivex.android.schedulers.AndroidSchedulers
import mu.KLogging
import java.util.concurrent.TimeUnit

private const val TAG = "CAUGHT ERROR"

/**
 * Base for settings screens: swipe gesture, back button and navigation helpers.
 */
abstract class SettingsFragment : Fragment() {

    /**
     * Assigned in onViewCreated before setupBackButton installs the touch listener that reads it.
     */
    private lateinit var gestureDetectorCompat: GestureDetectorCompat
    private var navigator: SettingsFragment.SettingsNavigator? = null

    /**
     * MainActivity is looked up only when the action runs.
     */
    private val defaultBackAction: () -> Unit = { (activity as MainActivity).closeSettings() }

    /**
     * A null title leaves the header text as the layout defines it.
     */
    abstract fun getTitle(): String?

    interface SettingsNavigator {
        fun onNavigated()
        fun onPushed()
        fun onPopBack()
        fun onPopAll()
        fun onPopToSettings()
    }

    override fun onDestroyView() {
        // Taking a settings list's adapter off lets it drop its item stream and row subscriptions.
        view?.findViewById<RecyclerView?>(R.id.menu)?.adapter = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the container activity implements callback
        if (context is SettingsFragment.SettingsNavigator) {
            navigator = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getBackAction is read once here, so a subclass must return its final action by the time
        // the view is created.
        val listener = SwipeGestureListener(App.requireContext(), 0x20, true, getBackAction())
        gestureDetectorCompat = GestureDetectorCompat(context, listener)

        view.findViewById<TextView>(R.id.settingsPageHeader)?.let {
            if (getTitle() != null) {
                it.text = getTitle()
            }
        }

        setupBackButton(view)
    }

    /**
     * Skipped for OnBoardingFragment. Otherwise back taps go through throttleFirst(100 ms): taps
     * at 0, 50 and 120 ms trigger onBackPressed at 0 and 120 only.
     */
    protected open fun setupBackButton(view: View) {
        if (this !is OnBoardingFragment) {
            view.findViewById<ImageView?>(R.id.settingsBackButton)?.let { backButton ->
                RxView.clicks(backButton)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .throttleFirst(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe {
                        SoundPlayer.playSound(SoundEffect.ButtonTap)
                        activity?.onBackPressed()
                    }

                // The predicate returns false, so touches are never consumed and the click stream
                // still fires. The button dims to 0.33 while pressed or moving and returns to 1 on
                // any other action.
                RxView.touches(backButton) { touchEvent ->
                    val action = touchEvent.action
                    backButton.alpha = if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) 0.33f else 1f
                    false
                }.subscribe()
            }
        } // manually handling onboarding back button

        // Every touch goes to the swipe detector. Whether the event counts as consumed is decided
        // by isTouchInSafeArea. An IllegalArgumentException is logged and leaves the event
        // unconsumed.
        view.setOnTouchListener { view, motionEvent ->
            var returnVal = false
            try {
                gestureDetectorCompat.onTouchEvent(motionEvent)
                returnVal = isTouchInSafeArea(App.requireContext(), 0, motionEvent.action, motionEvent.x, motionEvent.y)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, e.toString())
            }
            returnVal
        }
    }

    protected open fun getBackAction(): () -> Unit {
        return defaultBackAction
    }


    // UI patterns

    fun navigateTo(settingsFragment: SettingsFragment) {
        // Pushes the fragment into settingsContent and only then tells the navigator.
        replaceFragmentPush(
            settingsFragment,
            this@SettingsFragment,
            R.id.settingsContent
        )
        navigator?.onNavigated()
    }

    /**
     * Does not touch the back stack itself; it only plays the sound and notifies the navigator.
     */
    fun popCurrent() {
        SoundPlayer.playSound(SoundEffect.FadeScalePop)
        navigator?.onPopBack()
    }

    /**
     * Pops the stack entries named after AccountFragment and HelpFragment, including those
     * entries. A name that is not on the stack pops nothing.
     */
    fun closeToAccount() {
        SoundPlayer.playSound(SoundEffect.FadeScalePop)
        fragmentManager?.popBackStack(AccountFragment::class.java.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager?.popBackStack(HelpFragment::class.java.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigator?.onPopToSettings()
    }

    /**
     * Pops the same entries as closeToAccount but reports onPopAll instead.
     */
    fun closeToStatus() {
        SoundPlayer.playSound(SoundEffect.FadeScalePop)
        fragmentManager?.popBackStack(AccountFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager?.popBackStack(HelpFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigator?.onPopAll()
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack.
     */
    fun popToSettings() {
        SoundPlayer.playSound(SoundEffect.FadeScalePop)
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigator?.onPopToSettings()
    }

    /**
     * Plays the push sound and notifies the navigator without adding any fragment.
     */
    fun pushAnimated() {
        SoundPlayer.playSound(SoundEffect.FadeScalePush)
        navigator?.onPushed()
    }

    companion object : KLogging() {
        val poppedEvent: SoundEffect = SoundEffect.SettingsPopped
    }

}
