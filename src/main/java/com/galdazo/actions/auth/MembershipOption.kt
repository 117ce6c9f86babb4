package com.galdazo.actions.auth

/**
 * POJO for MembershipsOptionsAdapter
 * Params:
 * sku - unique identifier
 * title — membership option title
 * price — price string
 */
data class MembershipOption(val sku: String, val title: String, val price: String)
