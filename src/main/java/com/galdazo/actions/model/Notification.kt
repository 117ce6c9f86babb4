package com.galdazo.actions.model

import org.threeten.bp.LocalDateTime as g_2

data class Notification(
    val id: String,
    val content: String,
    val displayTime: g_2,
    val actionId: String
)
