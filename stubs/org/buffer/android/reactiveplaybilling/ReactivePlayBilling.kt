// Stand-in for ReactivePlayBilling (org.buffer.android.reactiveplaybilling, Rx wrapper of Play Billing): answers unpaid, not the real library.
package org.buffer.android.reactiveplaybilling

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import org.buffer.android.reactiveplaybilling.model.ConnectionResult
import org.buffer.android.reactiveplaybilling.model.ItemsForSubscriptionResponse
import org.buffer.android.reactiveplaybilling.model.PurchasesUpdatedResponse
import org.buffer.android.reactiveplaybilling.model.QueryPurchasesResponse
import org.buffer.android.reactiveplaybilling.model.SubscriptionResponse

/**
 * No store here: no products and no purchases, and a purchase flow ends user-cancelled, unless a test
 * has put products or purchases in [products] / [purchases].
 */
open class ReactivePlayBilling constructor(context: Context) {

    private val purchaseUpdates = BehaviorSubject.create<PurchasesUpdatedResponse>()

    open fun connect(): Observable<ConnectionResult> =
        Observable.just(ConnectionResult.ConnectionSuccess(OK))

    open fun observePurchaseUpdates(): Observable<PurchasesUpdatedResponse> = purchaseUpdates

    fun querySubscriptionsForPurchase(skuList: List<String>): Observable<ItemsForSubscriptionResponse> =
        Observable.fromCallable {
            ItemsForSubscriptionResponse.ItemsForSubscriptionSuccess(OK, products.filter { it.sku in skuList })
        }

    open fun queryPurchaseHistory(): Observable<QueryPurchasesResponse> =
        Observable.fromCallable { QueryPurchasesResponse.QueryPurchasesSuccess(OK, purchases.toList()) }

    /** The flow "shows", then the purchase updates report it: cancelled, or the test's purchases. */
    open fun purchaseSubscription(skuId: String, activity: Activity): Observable<SubscriptionResponse> =
        Observable.fromCallable {
            // The activity is unused and no Play billing screen opens, so the result comes only
            // from the test's purchases.
            val bought = purchases.filter { it.sku == skuId }
            purchaseUpdates.onNext(
                if (bought.isEmpty()) PurchasesUpdatedResponse.PurchaseUpdatedFailure(USER_CANCELED)
                else PurchasesUpdatedResponse.PurchasesUpdatedSuccess(OK, bought)
            )
            SubscriptionResponse.SubscriptionSuccess(OK)
        }

    companion object {
        private const val OK = 0
        private const val USER_CANCELED = 1

        /** Stand-in only: what the store offers; empty unless a test adds some. */
        @JvmStatic
        val products: MutableList<SkuDetails> = java.util.concurrent.CopyOnWriteArrayList()

        /** Stand-in only: what this account has bought; empty unless a test adds some. */
        @JvmStatic
        val purchases: MutableList<Purchase> = java.util.concurrent.CopyOnWriteArrayList()
    }
}
