/*
 * Holds one row of the list, whose type decides which optional parts (action, event, theme) it
 * carries. It offers the two checks a list diff needs: identity by id, and equality of what the
 * row shows.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import org.threeten.bp.LocalDate

data class ListItem(
    val id: String,
    val type: ListItemType,
    val title: String,
    val subtitle: String = "",
    // The (parent) section date to which the item applies
    val sectionDate: LocalDate? = null,
    val action: Action? = null,
    val defaultTheme: String? = null,
    val event: ListEvent? = null
) {

    /**
     * Compares only fields that change what a row shows, so id, type and sectionDate are left out;
     * two items that both lack an action or event compare equal on every field of that part, since
     * each null-safe chain yields null on both sides.
     */
    fun hasSameContent(otherItem: ListItem) =
        title == otherItem.title &&
                subtitle == otherItem.subtitle &&
                action?.actionsList == otherItem.action?.actionsList &&
                action?.completed == otherItem.action?.completed &&
                action?.due == otherItem.action?.due &&
                action?.repeats == otherItem.action?.repeats &&
                action?.reminders == otherItem.action?.reminders &&
                defaultTheme == otherItem.defaultTheme &&
                event?.id == otherItem.event?.id &&
                event?.eventColor == otherItem.event?.eventColor &&
                event?.startTime == otherItem.event?.startTime &&
                event?.endTime == otherItem.event?.endTime &&
                event?.isMultiEnd == otherItem.event?.isMultiEnd

    /**
     * Identity alone, used to tell whether two rows are the same entry even when their content
     * differs.
     */
    fun hasSameId(otherItem: ListItem) = id == otherItem.id

}
