/*
 * Holds a calendar event's id with optional colour, start and end times, and multi-end flag.
 */
package com.galdazo.actions.ui.list

data class ListEvent(val id: Long,
                     val eventColor: Int? = null,
                     val startTime: Long? = null,
                     val endTime: Long? = null,
                     val isMultiEnd: Boolean? = null)
