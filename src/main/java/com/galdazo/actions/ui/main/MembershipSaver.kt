/*
 * Consumer that stores each membership it receives, null included, in MembershipSync's shared
 * membership field.
 */
package com.galdazo.actions.ui.main

import com.galdazo.actions.model.Membership
import io.reactivex.functions.Consumer as f_2

object MembershipSaver : f_2<Membership> {
    override fun accept(t: Membership?) {
        MembershipSync.membership = t
    }
}
