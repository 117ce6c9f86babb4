package com.galdazo.actions.ui.main

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Membership
import com.galdazo.actions.sync.DataStreams
import f.b.b_2

object MembershipSync {
    init {
        DataStreams.membership.a(MembershipSaver, ErrorIgnorer)
    }

    var membership: Membership? = null
    /**
     * Counts as active while no membership has arrived yet or its expired flag is null.
     */
    val isMembershipActive get() = membership?.expired != true

    val patchFactory: (Action, Action, Long) -> b_2 = PatchFactory::create

    fun fetchActions(userId: String, forceRefresh: Boolean) = DataStreams.applyActionChange(userId, forceRefresh)
}
