/*
 * Runs Play Billing flows as Observables of purchase lists. Each call makes its own
 * ReactivePlayBilling on the activity and connects first, and every later step runs in flatMap
 * once the connection emits. Purchasing launches the flow, waits for the next purchase update and
 * maps that update to a result.
 */
package com.galdazo.actions.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.Purchase as f_2
import io.reactivex.Observable as m
import org.buffer.android.reactiveplaybilling.ReactivePlayBilling
import org.buffer.android.reactiveplaybilling.model.PurchasesUpdatedResponse as c_2

object PurchaseQuery {

    fun queryPurchases(activity: Activity): m<List<f_2>> {
        val billingConnector = ReactivePlayBilling(activity)

        return billingConnector.connect()
                .flatMap { billingConnector.queryPurchaseHistory().map(ActivePurchasesMapper) }
    }

    fun purchaseSubscription(sku: String, activity: Activity): m<List<f_2>>
        = ReactivePlayBilling(activity).run {
            connect()
                    .flatMap { purchaseSubscription(sku, activity) }
                    .flatMap {
                        Log.i("TMP", "subscription " + it + " " + it.result)
                       observePurchaseUpdates()
                    }
                    .flatMap {
                        Log.i("TMP", "purchased " + it)
                        m.just<List<f_2>>(listOf())
                        when(it) {
                            is c_2.PurchasesUpdatedSuccess -> m.just(it.purchases)
                            is c_2.PurchaseUpdatedFailure -> when (it.result) {
                                // A failure with result 7 is answered with the purchase history
                                // instead of an error, while other failures and unknown update
                                // types error the stream.
                                7 -> queryPurchaseHistory().map(PurchaseHistoryMapper)
                                else -> throw Exception(it.result.toString())
                            }
                            else -> throw Exception(it.result.toString())
                        }
                    }
        }

    fun queryPurchasesOfType(skuType: String, activity: Activity) = purchaseSubscription(skuType, activity)
}
