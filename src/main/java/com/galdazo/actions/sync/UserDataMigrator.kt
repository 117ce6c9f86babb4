package com.galdazo.actions.sync

import android.util.Log
import com.android.volley.j
import com.android.volley.o.k
import com.android.volley.o.n
import com.android.volley.o.o
import com.google.firebase.auth.FirebaseAuth
import com.galdazo.actions.App
import com.galdazo.actions.release.R
import com.galdazo.actions.util.scanPairs
import f.b.f_2
import f.b.t
import f.b.z.i_2
import java.util.concurrent.Callable
import org.json.JSONObject

const val MIGRATION_TAG = "MIGRATION"

object UserDataMigrator {

    private val requestQueue: j = o.a(App.getContext())
    private val cloudFunctionsUrl: String = App.getContext().getString(R.string.CloudFunctionsURL)

    fun getIdToken(auth: FirebaseAuth = DataStreams.getAuth()): f_2<String> {
        // The seed Optional holds null, so a pair built from it has a null side, and
        // MigrationStarter needs both sides non-null.
        return DataStreams.userIdConnectableFlowable.scanPairs(Optional<String>(null), StringPairCombiner)
        .i(object: i_2<Pair<String?, String?>, f_2<String>> {
            override fun a(pair: Pair<String?, String?>): f_2<String> {
                val (from, to) = pair
                return DataStreams.currentIdToken(auth)
                        .a(MigrationStarter(from, to))
                        .d()
                        .b(f_2.l())
            }
        })
        .a(MigrationFailureLogger)
        .b(f.b.g0.a.b())
        .a(f.b.w.c.a.a())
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

        val future: n<JSONObject> = n.a()
        // 1 is Volley's POST method
        val request = k(1, url, postData, future, future)
        // The request is queued when this method runs, not when the returned t is subscribed. Only
        // future.get() waits inside the Callable.
        requestQueue.a(request)

        return t.b(Callable {
            future.get().toString()
        })
        .b(MigrationErrorLogger)
        .a(t.e())
        .b(f.b.g0.a.b())
    }
}
