package com.galdazo.actions.sync

import android.util.Log
import com.android.volley.RequestQueue as j
import com.android.volley.toolbox.JsonObjectRequest as k
import com.android.volley.toolbox.RequestFuture as n
import com.android.volley.toolbox.Volley as o
import com.google.firebase.auth.FirebaseAuth
import com.galdazo.actions.App
import com.galdazo.actions.release.R
import com.galdazo.actions.util.scanPairs
import io.reactivex.Flowable as f_2
import io.reactivex.Single as t
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function as i_2
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.json.JSONObject

const val MIGRATION_TAG = "MIGRATION"

object UserDataMigrator {

    private val requestQueue: j = o.newRequestQueue(App.requireContext())
    private val cloudFunctionsUrl: String = App.requireContext().getString(R.string.CloudFunctionsURL)

    fun getIdToken(auth: FirebaseAuth = DataStreams.getAuth()): f_2<String> {
        // The seed Optional holds null, so a pair built from it has a null side, and
        // MigrationStarter needs both sides non-null.
        return DataStreams.userIdConnectableFlowable.scanPairs(Optional<String>(null), StringPairCombiner)
        .switchMap(object: i_2<Pair<String?, String?>, f_2<String>> {
            override fun apply(pair: Pair<String?, String?>): f_2<String> {
                val (from, to) = pair
                return DataStreams.currentIdToken(auth)
                        .flatMap(MigrationStarter(from, to))
                        .toFlowable()
                        .onErrorResumeNext(f_2.empty())
            }
        })
        .doOnError(MigrationFailureLogger)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

    fun migrateUserData(idToken: String, fromUid: String, toUid: String): t<String> {
        return requestMigration(idToken, fromUid, toUid)
    }

    private fun requestMigration(idToken: String, fromUid: String, toUid: String): t<String> {
        Log.i(MIGRATION_TAG, "Migrating ${fromUid} to ${toUid}")
        val postData = JSONObject(mapOf(
                "idToken" to idToken,
                "fromuid" to fromUid,
                "touid" to toUid
        ))
        // The function name is appended with no separator, so the configured base URL needs its
        // own trailing slash.
        val url = "${cloudFunctionsUrl}migrateUserData_sjdkadkasnkakksads"

        val future: n<JSONObject> = n.newFuture()
        // 1 is Volley's POST method
        val request = k(1, url, postData, future, future)
        // The request is queued when this method runs, not when the returned t is subscribed. Only
        // future.get() waits inside the Callable.
        requestQueue.add(request)

        return t.fromCallable(Callable {
            future.get().toString()
        })
        .doOnError(MigrationErrorLogger)
        .onErrorResumeNext(t.never())
        .subscribeOn(Schedulers.io())
    }
}
