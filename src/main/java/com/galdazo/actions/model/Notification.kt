package com.galdazo.actions.model

import org.threeten.bp.g_2

/**
 * Every field is nullable, so readers must handle each one absent.
 */
data class Notification(
    val id: String?,
    val content: String?,
    val displayTime: g_2?,
    val actionId: String?
)
