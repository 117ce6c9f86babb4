/*
 * Holds the latest membership emitted by membershipConnectableFlowable, subscribing once when the
 * object is first accessed and dropping errors through ErrorIgnorer.
 */
package com.galdazo.actions.ui.main

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Membership
import com.galdazo.actions.sync.membershipConnectableFlowable
import io.reactivex.Completable

object MembershipSync {
    init {
        membershipConnectableFlowable.subscribe(MembershipSaver, ErrorIgnorer)
    }

    var membership: Membership? = null
    /**
     * A null membership, or one whose expired is false or null, counts as active.
     */
    val isMembershipActive get() = membership?.expired != true

    val patchFactory: (Action, Action, Long) -> Completable = PatchFactory::create
}
