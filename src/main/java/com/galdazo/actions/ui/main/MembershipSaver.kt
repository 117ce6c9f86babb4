package com.galdazo.actions.ui.main

import com.galdazo.actions.model.Membership
import f.b.z.f_2

object MembershipSaver : f_2<Membership> {
    override fun a(t: Membership?) {
        // Stores every emitted value, null included, for isMembershipActive to read.
        MembershipSync.membership = t
    }
}
