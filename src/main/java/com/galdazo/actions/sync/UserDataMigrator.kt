/*
 * Asks a Cloud Function to move user data from one uid to the next whenever the user id stream
 * moves on. migrateUserData(auth) pairs each id with the one before it and gets an ID token.
 * MigrationStarter then hands the token and both ids to requestMigration, which posts them with
 * Volley. Failures are logged and swallowed at two levels, so the outer stream keeps running.
 */
package com.galdazo.actions.sync

import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuth
import com.galdazo.actions.App
import com.galdazo.actions.release.R
import com.galdazo.actions.util.scanPairs
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.json.JSONObject

const val MIGRATION_TAG = "MIGRATION"

object UserDataMigrator {

    /**
     * Both fields are created on first use of this object, so App must already have a context by
     * then.
     */
    private val requestQueue: RequestQueue = Volley.newRequestQueue(App.requireContext())
    private val cloudFunctionsUrl: String = App.requireContext().getString(R.string.CloudFunctionsURL)

    fun migrateUserData(auth: FirebaseAuth = auth()): Flowable<String> {
        // switchMap disposes the migration still pending for an older pair as soon as a newer pair
        // arrives.
        return DataStreams.userIdConnectableFlowable.scanPairs(Optional<String>(null), StringPairCombiner)
        .switchMap(object: Function<Pair<String?, String?>, Flowable<String>> {
            override fun apply(pair: Pair<String?, String?>): Flowable<String> {
                val (from, to) = pair
                // A null uid makes MigrationStarter throw. That error, like any token or request
                // error, ends only this pair's stream, and it ends empty.
                return idToken(auth)
                        .flatMap(MigrationStarter(from, to))
                        .toFlowable()
                        .onErrorResumeNext(Flowable.empty())
            }
        })
        .doOnError(MigrationFailureLogger)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    fun migrateUserData(idToken: String, fromUid: String, toUid: String): Single<String> {
        return requestMigration(idToken, fromUid, toUid)
    }

    private fun requestMigration(idToken: String, fromUid: String, toUid: String): Single<String> {
        Log.i(MIGRATION_TAG, "Migrating ${fromUid} to ${toUid}")
        val postData = JSONObject(mapOf(
                "idToken" to idToken,
                "fromuid" to fromUid,
                "touid" to toUid
        ))
        // The path is appended with no separator, so the resource URL must end with one.
        val url = "${cloudFunctionsUrl}migrateUserData_sjdkadkasnkakksads"

        val future: RequestFuture<JSONObject> = RequestFuture.newFuture()
        // The future is both the success listener and the error listener, so get() returns the
        // JSON body or throws the request's error.
        val request = JsonObjectRequest(Request.Method.POST, url, postData, future, future)
        // The request is queued when this method runs, not when the returned Single is subscribed. Only
        // future.get() waits inside the Callable.
        requestQueue.add(request)

        // get() blocks on an io thread. A failure is logged and then becomes a Single that never
        // emits.
        return Single.fromCallable(Callable {
            future.get().toString()
        })
        .doOnError(MigrationErrorLogger)
        .onErrorResumeNext(Single.never())
        .subscribeOn(Schedulers.io())
    }
}
