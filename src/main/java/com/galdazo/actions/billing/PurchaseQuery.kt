package com.galdazo.actions.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.f_2
import f.b.m
import i.a.a.a.b.c_2

object PurchaseQuery {

    /**
     * Each call builds its own connector from the activity; ActivePurchasesMapper turns a null
     * result into an empty list.
     */
    fun queryPurchases(activity: Activity): m<List<f_2>> {
        val billingConnector = i.a.a.a.a(activity)

        return billingConnector.a()
                .b { billingConnector.c().e(ActivePurchasesMapper) }
    }

    fun purchaseSubscription(sku: String, activity: Activity): m<List<f_2>>
        = i.a.a.a.a(activity).run {
            a()
                    .b { a(sku, activity) }
                    .b {
                        Log.i("TMP", "subscription " + it + " " + it.a())
                       b()
                    }
                    .b {
                        Log.i("TMP", "purchased " + it)
                        m.d<List<f_2>>(listOf())
                        // Only c_2.b_2 yields purchases directly. A c_2.a with code other than 7,
                        // or any other result, ends the stream with an Exception carrying the
                        // code.
                        when(it) {
                            is c_2.b_2 -> m.d(it.a())
                            is c_2.a -> when (it.b()) {
                                // Code 7 is not treated as failure; the list is read again through
                                // PurchaseHistoryMapper.
                                7 -> c().e(PurchaseHistoryMapper)
                                else -> throw Exception(it.b().toString())
                            }
                            else -> throw Exception(it.b().toString())
                        }
                    }
        }
}
