package com.galdazo.actions.sync

/**
 * Reads currentUserId() anew on every call, never caching it.
 */
internal object EmptyKeyProvider : () -> String {
    override fun invoke(): String = DataStreams.currentUserId()
}
