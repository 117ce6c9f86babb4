/*
 * Does the same mapping as ActivePurchasesMapper: a QueryPurchasesResponse becomes its purchase
 * list, or an empty list when purchases is null.
 */
package com.galdazo.actions.billing

import com.android.billingclient.api.Purchase as f_2
import io.reactivex.functions.Function as i_2
import org.buffer.android.reactiveplaybilling.model.QueryPurchasesResponse as d_2

object PurchaseHistoryMapper : i_2<d_2, List<f_2>> {
    fun toPurchaseList(it: d_2): List<f_2> {
        if (it.purchases == null) {
            return listOf()
        }
        else {
            return it.purchases as List<f_2>
        }
    }

    override fun apply(it: d_2): List<f_2> = toPurchaseList(it)
}
