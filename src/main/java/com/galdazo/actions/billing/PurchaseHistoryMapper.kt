package com.galdazo.actions.billing

import com.android.billingclient.api.f_2
import f.b.z.i_2
import i.a.a.a.b.d_2

object PurchaseHistoryMapper : i_2<d_2, List<f_2>> {
    /**
     * A null from a() becomes an empty list, so subscribers never receive null.
     */
    fun toPurchaseList(it: d_2): List<f_2> {
        if (it.a() == null) {
            return listOf()
        }
        else {
            return it.a() as List<f_2>
        }
    }

    override fun a(it: d_2): List<f_2> = toPurchaseList(it)
}
