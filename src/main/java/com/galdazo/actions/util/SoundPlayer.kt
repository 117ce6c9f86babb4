/*
 * Turns UI events into short sounds and haptic taps, each gated by a flag on App. playSound maps a
 * SoundEffect to a raw clip and passes it to loadAndPlay. loadAndPlay builds a new SoundPool per
 * call, sets the volume from the music stream, and starts an asynchronous load. SoundLoadListener
 * then plays the clip once it has loaded and releases that pool a second later. No pool or other
 * state is shared between calls, so overlapping effects each get their own pool. playHaptic works
 * separately and reads its own flag from the view's application.
 */
package com.galdazo.actions.util

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import com.galdazo.actions.App
import com.galdazo.actions.release.R

class SoundPlayer {
    companion object {
        /**
         * With the safe calls and as?, a null view or an application that is not App leaves
         * withHaptics null, and the == true test then skips feedback.
         */
        fun playHaptic(view: View?) {
            val withHaptics = view
                ?.context
                ?.applicationContext as? App

            if (withHaptics?.isHapticsEnabled == true) {
                // FLAG_IGNORE_GLOBAL_SETTING requests feedback even when the system-wide haptic
                // setting is off, so the App flag alone decides.
                view
                    ?.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            }
        }

        fun playSound(effect: SoundEffect) {
            val application = App.getApplication() as App
            // Returning before the when means no pool is built and no clip loaded while sound
            // effects are off.
            if (!application.isPlaySoundEffects) return
            // Several effects share one clip: tap_click serves ButtonTap, SettingsTap,
            // GeneralBackButtonTap and the four ListCellSlideTo effects. To change one effect's
            // sound, edit only its own branch, not the clip.
            when (effect) {
                // region animators
                SoundEffect.ActionDetailTransitionExit -> loadAndPlay(application, R.raw.vertical_collapse_swoosh)
                SoundEffect.ActionDetailTransitionShow -> loadAndPlay(application, R.raw.vertical_expand_swoosh)
                SoundEffect.ColorScreenTransitionExit -> loadAndPlay(application, R.raw.event_open)
                SoundEffect.AddScreenTransitionShow -> loadAndPlay(application, R.raw.create_pull_ready)
                SoundEffect.AddScreenActionWasCreated -> loadAndPlay(application, R.raw.create_pull_release)
                SoundEffect.ColorScreenTransitionShow -> loadAndPlay(application, R.raw.themes_float)
                SoundEffect.SettingsTransitionEnterSettings -> loadAndPlay(application, R.raw.vertical_expand_swoosh)
                SoundEffect.SettingsTransitionReturnFromSettings -> loadAndPlay(application, R.raw.vertical_collapse_swoosh)
                SoundEffect.SettingsPushed -> loadAndPlay(application, R.raw.swipe_left)
                SoundEffect.SettingsPopped -> loadAndPlay(application, R.raw.swipe_right)
                SoundEffect.FadeScalePush -> loadAndPlay(application, R.raw.swipe_left)
                SoundEffect.FadeScalePop -> loadAndPlay(application, R.raw.swipe_right)
                // endregion
                // region cell actions
                SoundEffect.ListCellFoldToUnfold -> loadAndPlay(application, R.raw.timeline_scroll_up)
                SoundEffect.ListCellSlideToDelete -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.ListCellSlideToPin -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.ListCellSlideToSchedule -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.ListCellSlideToTick -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.ListCellReleaseAsDelete -> loadAndPlay(application, R.raw.event_delete)
                SoundEffect.ListCellReleaseAsDone -> loadAndPlay(application, R.raw.create_event_created)
                SoundEffect.ListCellReleaseAsPin -> loadAndPlay(application, R.raw.walk_select)
                SoundEffect.ListCellReleaseAsSchedule -> loadAndPlay(application, R.raw.event_location_2)
                SoundEffect.ListCellTouchDown -> loadAndPlay(application, R.raw.weather_scrub_10)
                // endregion
                // region UI thread button feedback
                SoundEffect.MasterListAddTouchDown -> loadAndPlay(application, R.raw.weather_scrub_10)
                SoundEffect.MasterListBarButtonDown -> loadAndPlay(application, R.raw.tap_chirp)
                SoundEffect.MasterListSlideLeft -> loadAndPlay(application, R.raw.swipe_left)
                SoundEffect.MasterListSlideRight -> loadAndPlay(application, R.raw.swipe_right)
                SoundEffect.UserListBarButtonDown -> loadAndPlay(application, R.raw.tap_chirp)
                SoundEffect.UserListSlideDown -> loadAndPlay(application, R.raw.timeline_day_close)
                SoundEffect.UserListSlideUp -> loadAndPlay(application, R.raw.timeline_day_open)
                SoundEffect.UserListSlideLeft -> loadAndPlay(application, R.raw.wink)
                SoundEffect.UserListSlideRight -> loadAndPlay(application, R.raw.wink)
                SoundEffect.UserListOpenFilter -> loadAndPlay(application, R.raw.event_notes)
                SoundEffect.UserListReleaseSnapDown -> loadAndPlay(application, R.raw.bike_select)
                SoundEffect.UserListZoomIn -> loadAndPlay(application, R.raw.event_open)
                SoundEffect.UserListZoomOut -> loadAndPlay(application, R.raw.event_close)
                SoundEffect.UserListNewListTap -> loadAndPlay(application, R.raw.event_open)
                SoundEffect.UserListDockExpand -> loadAndPlay(application, R.raw.event_open)
                SoundEffect.UserListDockCollapse -> loadAndPlay(application, R.raw.event_close)
                SoundEffect.UserListCloseFilter -> loadAndPlay(application, R.raw.tap_chirp)
                SoundEffect.UserListShowDelete -> loadAndPlay(application, R.raw.event_delete_prompt)
                SoundEffect.UserListDockChangeValue -> loadAndPlay(application, R.raw.wink)
                SoundEffect.GeneralBackButtonTap -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.GeneralListUndoTapped -> loadAndPlay(application, R.raw.timeline_scroll_up)
                // endregion
                // region color picker screen
                SoundEffect.ColorScreenCancelButtonDown -> loadAndPlay(application, R.raw.tap_chirp)
                SoundEffect.ColorScreenBubbleSelect -> loadAndPlay(application, R.raw.event_open)
                SoundEffect.ColorScreenBubbleCollisionFast -> loadAndPlay(application, R.raw.weather_scrub_24)
                SoundEffect.ColorScreenBubbleCollisionSlow -> loadAndPlay(application, R.raw.weather_scrub_20)
                // endregion
                // region settings screen
                SoundEffect.ButtonTap -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.SettingsTurnOn -> loadAndPlay(application, R.raw.menu_on)
                SoundEffect.SettingsTurnOff -> loadAndPlay(application, R.raw.menu_off)
                SoundEffect.SettingsTap -> loadAndPlay(application, R.raw.tap_click)
                SoundEffect.SettingsTextSizeIncrease -> loadAndPlay(application, R.raw.timeline_scroll_up)
                SoundEffect.SettingsTextSizeDecrease -> loadAndPlay(application, R.raw.timeline_scroll_down)
                // endregion
                // region pickers
                SoundEffect.TimePickerIncrementUp -> loadAndPlay(application, R.raw.weather_scrub_20)
                SoundEffect.TimePickerIncrementDown -> loadAndPlay(application, R.raw.weather_scrub_15)
                // endregion
                // region SFX
                SoundEffect.SFXCleanupShred -> loadAndPlay(application, R.raw.event_delete)
                SoundEffect.SFXCleanupComplete -> loadAndPlay(application, R.raw.create_event_created)
                SoundEffect.SFXCleanupRescheduleSelect -> loadAndPlay(application, R.raw.swipe_right)
                SoundEffect.SFXCleanupRescheduleSlide -> loadAndPlay(application, R.raw.swipe_left)
                // endregion
                else -> {}
            }
        }

        /**
         * A new pool is built on every call, with room for two streams though it loads one sample.
         * Ownership passes to SoundLoadListener, which releases it, so no reference is kept here.
         */
        private fun loadAndPlay(app: Context, effectID: Int) {
            val soundPool = SoundPool.Builder()
                .setMaxStreams(2)
                .build()

            // play at the current music stream volume level
            val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Volume is the music stream's current level divided by its maximum, on the 0 to 1
            // scale SoundPool takes. For example, level 6 of 15 gives 0.4 on both channels, and a
            // muted stream gives 0.
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            val volume = curVolume / maxVolume

            // load returns the sample id at once while loading continues in the background, so
            // playback is left to the completion callback rather than started here.
            val soundId = soundPool.load(app, effectID, 1)
            // This pool loads exactly one sample, so the listener's callback concerns only the
            // soundId just obtained.
            soundPool.setOnLoadCompleteListener(SoundLoadListener(soundPool, soundId, volume = volume))
        }
    }
}
