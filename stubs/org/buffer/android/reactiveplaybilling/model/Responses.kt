// Stand-in for the response models of ReactivePlayBilling (org.buffer.android.reactiveplaybilling.model), not the real library.
package org.buffer.android.reactiveplaybilling.model

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

sealed class ConnectionResult(val result: Int?) {
    class ConnectionSuccess(billingResponse: Int) : ConnectionResult(billingResponse)
    class ConnectionFailure(billingResponse: Int? = null) : ConnectionResult(billingResponse)
}

sealed class QueryPurchasesResponse(val result: Int?, val purchases: List<Purchase>? = null) {
    class QueryPurchasesSuccess(billingResponse: Int, items: List<Purchase>?) : QueryPurchasesResponse(billingResponse, items)
    class QueryPurchasesFailure(billingResponse: Int? = null) : QueryPurchasesResponse(billingResponse)
}

sealed class PurchasesUpdatedResponse(val result: Int?, val purchases: List<Purchase>? = null) {
    class PurchasesUpdatedSuccess(billingResponse: Int, items: List<Purchase>?) : PurchasesUpdatedResponse(billingResponse, items)
    class PurchaseUpdatedFailure(billingResponse: Int? = null) : PurchasesUpdatedResponse(billingResponse)
}

sealed class SubscriptionResponse(val result: Int?) {
    class SubscriptionSuccess(billingResponse: Int) : SubscriptionResponse(billingResponse)
    class SubscriptionFailure(billingResponse: Int? = null) : SubscriptionResponse(billingResponse)
}

sealed class ItemsForSubscriptionResponse(val result: Int?, val skuDetails: List<SkuDetails>? = null) {
    class ItemsForSubscriptionSuccess(billingResponse: Int, items: List<SkuDetails>) : ItemsForSubscriptionResponse(billingResponse, items)
    class ItemsForSubscriptionFailure(billingResponse: Int? = null) : ItemsForSubscriptionResponse(billingResponse)
}
