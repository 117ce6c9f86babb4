/*
 * Holds a notification's text, its display time and the id of its action.
 */
package com.galdazo.actions.model

import org.threeten.bp.LocalDateTime

data class Notification(
    val id: String,
    val content: String,
    val displayTime: LocalDateTime,
    val actionId: String
)
