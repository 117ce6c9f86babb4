/*
 * Turns the shared user-id stream into writes of user metadata. observeUserId tags Crashlytics
 * with each id. syncUserInfo builds a device profile for every signed-in id and hands it to
 * UserPatchWriter. updateEmailConsent and updateRatingStatus take only the first id and write
 * their fields through their own patch writers. Each write stream logs errors with its own handler
 * and then completes empty instead of failing, and the returned Flowables do nothing until
 * subscribed.
 */
package com.galdazo.actions.sync

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.galdazo.actions.model.App
import com.galdazo.actions.model.User
import io.reactivex.Flowable
import io.reactivex.Maybe
import java.util.TimeZone

/**
 * Every update method below starts from DataStreams.userIdConnectableFlowable and builds a User only when the
 * id holds a value.
 */
object UserInfoSync {
    /**
     * Errors are logged and still passed downstream, since this stream has no onErrorResumeNext.
     */
    fun observeUserId(): Flowable<Optional<String>> {
        return DataStreams.userIdConnectableFlowable
                .doOnNext(CrashlyticsUidSubscriber::applyUserId)
                .doOnError(CrashlyticsUidErrorHandler)
    }

    fun syncUserInfo(context: Context): Flowable<User> {
        // Unlike the update methods, this reacts to every id emission and rewrites the profile
        // each time.
        return DataStreams.userIdConnectableFlowable
                .flatMapMaybe { id ->
                    if (id.value == null) {
                        // An empty id emits nothing, so no record is written while signed out.
                        Maybe.empty()
                    }
                    else {
                        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        var country = manager.networkCountryIso
                        // firstInstallTime is in milliseconds, and dividing by 1000f stores
                        // seconds as a Float, so 90500 ms becomes 90.5. An exception thrown here
                        // ends the stream after UserInfoErrorHandler logs it.
                        val appMetadata = App(context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime / 1000f)

                        // A null or empty network country (no SIM or mobile network) falls back
                        // to the locale's country.
                        if (country.isNullOrEmpty()) {
                            country = context.resources.configuration.locale.country
                        }
                        var language = context.resources.configuration.locale.language
                        // This is a zone id such as Europe/Paris rather than a fixed offset.
                        var time_zone = TimeZone.getDefault().id


                        Maybe.just(User(
                                        arrayId = id.value,
                                        owner = id.value,
                                        app = appMetadata,
                                        native_country = country,
                                        native_language = language,
                                        native_time_zone = time_zone
                                )
                        )
                    }
                }
                .doOnNext(UserPatchWriter)
                .doOnError(UserInfoErrorHandler)
                .onErrorResumeNext(Flowable.empty())
    }

    /**
     * A null consent is passed through as it is, and email_consent_date is set to the current time
     * regardless.
     */
    fun updateEmailConsent(emailConsent: Boolean?): Flowable<User> {
        return DataStreams.userIdConnectableFlowable
                // Written once, for the user signed in now; a later user keeps their own answer.
                .take(1)
                .flatMapMaybe { id ->
                    if (id.value == null) {
                        // With take(1) already applied, an anonymous first id ends the stream
                        // without any write, and consent is not retried for a later sign-in.
                        Log.d("User Info Update", "Error updating email consent: User was anonymous or user info was null")
                        Maybe.empty()
                    }
                    else {
                        // The logged time and the stored date come from separate clock reads and
                        // can differ by a few milliseconds.
                        Log.d("User Info Update", "Email consent updated for ${id.value} with value $emailConsent at ${System.currentTimeMillis()} ")
                        Maybe.just(User(arrayId = id.value, owner = id.value,
                                email_consent = emailConsent, email_consent_date = System.currentTimeMillis()))



                    }
                }
                .doOnNext(EmailConsentPatchWriter)
                .doOnError(EmailConsentErrorHandler)
                .onErrorResumeNext(Flowable.empty())
    }

    /**
     * Same shape as updateEmailConsent, but only the rating flag is set and no timestamp is
     * recorded.
     */
    fun updateRatingStatus(ratingStatus: Boolean): Flowable<User> {
        return DataStreams.userIdConnectableFlowable
                // Written once, for the user signed in now; a later user keeps their own answer.
                .take(1)
                .flatMapMaybe { id ->
                    if (id.value == null) {
                        // Returning empty here completes the stream, because take(1) lets through
                        // only this one id.
                        Log.d("User Info Update", "Error updating user rating status: User was anonymous or user info was null.")
                        Maybe.empty()
                    }
                    else {
                        Log.d("User Info Update", "User rating status updated for ${id.value} with value $ratingStatus at for ratedInPlayStore.")
                        Maybe.just(User(arrayId = id.value, owner = id.value,
                                rated_in_play_store = ratingStatus))

                    }
                }
                .doOnNext(RatingPatchWriter)
                .doOnError(RatingErrorHandler)
                .onErrorResumeNext(Flowable.empty())
    }
}

// The User record under the names this file writes it with.
@Suppress("FunctionName", "LocalVariableName")
private fun User(arrayId: Any?, owner: Any?, app: Any? = null, native_country: Any? = null, native_language: Any? = null, native_time_zone: Any? = null,
                 email_consent: Any? = null, email_consent_date: Any? = null, rated_in_play_store: Any? = null) =
        User(identifierUntyped = arrayId, ownerUntyped = owner, actionsAppUntyped = app, countryUntyped = native_country, languageUntyped = native_language,
                timezoneUntyped = native_time_zone, emailPermissionUntyped = email_consent, emailPermissionUpdatedAtUntyped = email_consent_date,
                ratedActionsInPlayStoreUntyped = rated_in_play_store)
