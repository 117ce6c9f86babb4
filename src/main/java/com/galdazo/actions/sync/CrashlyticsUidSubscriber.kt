/*
 * Tags Crashlytics reports with the user id, ignoring an empty Optional.
 */
package com.galdazo.actions.sync

import com.crashlytics.android.Crashlytics

internal object CrashlyticsUidSubscriber {
    fun applyUserId(id: Optional<String>) {
        id.value?.let { Crashlytics.setUserIdentifier(it) }
    }
}
