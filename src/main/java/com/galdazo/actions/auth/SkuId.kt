/*
 * Classifies SKU strings as monthly or yearly, with each enum constant's ordinal indexing the skus
 * list.
 */
package com.galdazo.actions.auth

/**
 * Holder for static codes for SKU
 */
internal enum class SkuId {

    SKU_ID_MONTHLY,
    SKU_ID_YEARLY;
    companion object {
        val skus = listOf("monthly", "yearly")

        /**
         * Substring match, so "pro_monthly" counts as monthly.
         */
        fun isMonthly(sku: String) =
                sku.contains(skus[SKU_ID_MONTHLY.ordinal])

        fun isYearly(sku: String) = sku.contains(skus[SKU_ID_YEARLY.ordinal])

        val yearlySku = skus[SKU_ID_YEARLY.ordinal]

        val queryProductDetailsParams = skus
    }
}
