/*
 * Starts the application's background work once per process: it records the instance for static
 * access, sets up persistence, crash reporting, Firebase and the notification channel, then
 * subscribes to sign-in, reminder, user-info, migration and user-id streams. All subscriptions are
 * added to one shared `disposables`. Three settings streams keep public flags current for other
 * code to read, an auth listener sends broadcasts based on the user record, and an activity-resume
 * hook precaches membership options.
 */
package com.galdazo.actions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.galdazo.actions.notifications.NotificationHelper.createNotificationChannel
import com.galdazo.actions.notifications.NotificationSyncer.scheduleReminderSync
import com.galdazo.actions.notifications.NotificationSyncer.observeSync
import com.galdazo.actions.sync.enablePersistence
import com.galdazo.actions.sync.keepSignedIn
import com.galdazo.actions.sync.UserInfoSync.observeUserId
import com.galdazo.actions.sync.UserInfoSync.syncUserInfo
import com.galdazo.actions.sync.UserDataMigrator.migrateUserData
import com.galdazo.actions.sync.userOnceAndStream
import com.galdazo.actions.auth.playMembershipOptions
import com.galdazo.actions.account.form.field.observeListsEdge
import com.galdazo.actions.settings.sounds.observeHapticEnabled
import com.galdazo.actions.settings.sounds.observeSoundEffectsEnabled
import com.galdazo.actions.util.SimpleActivityCallbacks
import com.galdazo.actions.util.initCrashlytics
import com.galdazo.actions.util.setupFirebase
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import mu.KLogging

open class App : Application() {

    companion object : KLogging() {
        /**
         * Set only in `onCreate`, so calling `getApplication` or `requireContext` earlier throws
         * `UninitializedPropertyAccessException`.
         */
        private lateinit var app: Application

        @JvmStatic
        fun getApplication(): Application = app

        @JvmStatic
        fun requireContext(): Context = getApplication().applicationContext
    }

    /**
     * Holds every subscription made in this class, including the ones made later by the auth
     * listener and on each activity resume.
     */
    val disposables = CompositeDisposable()

    /**
     * Function references that are called with this `App` as context in `onCreate`; each emission
     * is copied into the matching flag below.
     */
    private val playSoundsSource = ::observeSoundEffectsEnabled
    private val hapticsSource = ::observeHapticEnabled
    private val listsEdgeSource = ::observeListsEdge


    /**
     * These defaults (sounds on, haptics and edge swipe off) apply until the first emission
     * arrives from their sources.
     */
    var isPlaySoundEffects: Boolean = true

    var isHapticsEnabled: Boolean = false

    var isListsEdgeSwipe: Boolean = false

    override fun onCreate() {
        super.onCreate()

        // Assigned before any other setup so that code run by the calls below can already use
        // `getApplication`.
        app = this

        enablePersistence()

        initCrashlytics(this)
        setupFirebase()

        createNotificationChannel(this)

        // Errors from each stream are only logged, and the process continues without that stream.
        keepSignedIn()
            .subscribe(
                { logger.info("keep signed in update: ${it.value?.uid}") },
                { logger.info("keep signed in error: $it") })
            .addTo(disposables)

        scheduleReminderSync()
        observeSync()
            .subscribe(
                { (scheduled, unscheduled) ->
                    logger.info("Notifications and reminders scheduled: $scheduled unscheduled: $unscheduled")
                },
                { logger.info("Notifications and reminders error: $it") })
            .addTo(disposables)

        registerActivityCallbacks()

        syncUserInfo(this)
            .subscribe()
            .addTo(disposables)

        migrateUserData()
            .subscribe()
            .addTo(disposables)

        observeUserId()
            .subscribe()
            .addTo(disposables)

        // Email permission notification
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            auth.currentUser?.let { user ->
                if (!user.isAnonymous) {
                    // Runs on every auth state change that has a non-anonymous user, so one user
                    // can trigger several checks. `firstOrError` reads a single record, and if the
                    // stream completes empty, the error branch logs it. The record is loaded on
                    // the io scheduler, and the result is handled on the main thread.
                    userOnceAndStream()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .firstOrError()
                        .subscribe({ record ->
                            if (record.emailPermissionUntyped == null) {
                                /**
                                 * A missing email-permission value (null) triggers this broadcast;
                                 * any stored value, true or false, does not.
                                 */
                                sendBroadcast(Intent().apply { action = "com.example.broadcast.MY_NOTIFICATION" })
                            }
                            // `!= true` matches both null and false, so a record with no rating
                            // field also gets the rating broadcast.
                            if (record.ratedActionsInPlayStoreUntyped != true) {
                                sendBroadcast(Intent().apply { action = "com.galdazo.actions.DISPLAY_APP_RATING_SMILEY" })
                            }
                        },
                            { logger.info("User record check error: $it") })
                        .addTo(disposables)
                }
            }
        }

        playSoundsSource(this)
            .subscribe({ isPlaySoundEffects = it },
                { logger.info("Error updating local Play Sound effects flag: $it") })
            .addTo(disposables)

        listsEdgeSource(this)
            .subscribe({ isListsEdgeSwipe = it },
                { logger.info("Error updating local Custom List Edge Swipe flag: $it") })
            .addTo(disposables)

        hapticsSource(this)
            .subscribe({ isHapticsEnabled = it },
                { logger.info("Error updating local Haptic Feedback flag: $it") })
            .addTo(disposables)

        // `with(resources)` lets `configuration` resolve against the app's resources.
        with(resources) {
            Log.d(">>> LOCALE", "USER LOCALE: ${configuration.locale}")
        }

        Log.d(">>> LOCALE", "DEFAULT LOCALE: ${Locale.getDefault().language}, ${Locale.getDefault()}")
        Log.d(">>> FIREBASE", "Firebase database root is: ${FirebaseDatabase.getInstance().getReference()}")
    }

    private fun registerActivityCallbacks() {
        // Only errors are reported, to Crashlytics; a successful result is ignored. Each call adds
        // another subscription to `disposables`.
        val precacheMembershipOptions: (activity: Activity?) -> Unit = { activity ->
            if (activity != null) {
                playMembershipOptions(activity)
                    .subscribe({}, { error ->
                        Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error precaching membership options $error")
                    })
                    .addTo(disposables)
            }
        }

        // Overrides only resume, so every time any activity resumes, a new precache request
        // starts.
        registerActivityLifecycleCallbacks(object : SimpleActivityCallbacks() {
            override fun onActivityResumed(activity: Activity) {
                precacheMembershipOptions(activity)
            }
        })
    }
}
