/*
 * Reduces a Membership to a single status that drives the account menu and the membership checks.
 */
package com.galdazo.actions.membership

import com.galdazo.actions.model.Membership

enum class MembershipStatus {
    Loading,
    Limited,
    Trial,
    Monthly,
    Yearly,
    Complimentary,
    Forever;

    companion object FACTORY {

        fun statusOf(membership: Membership) = with(membership) {
            // The branches are checked in order, so expired wins. An expired monthly membership
            // gives Limited, and a live one of any unlisted type gives Forever.
            when {
                expired -> Limited
                type == "trial" -> Trial
                type == "monthly" -> Monthly
                type == "yearly" -> Yearly
                type == "complimentary" -> Complimentary
                else -> Forever
            }
        }

        fun isActive(status: MembershipStatus): Boolean {
            // Every status except Limited counts as active, and that includes Loading.
            return when (status) {
                Limited -> false
                else -> true
            }
        }

        fun isMembershipActive(membership: Membership) = isActive(statusOf(membership))

        fun isLimited(membership: Membership) = statusOf(membership) == Limited

    }

}
