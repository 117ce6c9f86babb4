/*
 * Kinds of list row; isAction is true only for the two action kinds.
 */
package com.galdazo.actions.ui.list

enum class ListItemType {

    TITLE,

    DESCRIPTION,

    SECTION_HEADING,

    EVENT,

    ACTION_UNCOMPLETED,

    ACTION_COMPLETED,

    ADD_ACTION;

    fun isAction(): Boolean =
        this === ACTION_COMPLETED || this === ACTION_UNCOMPLETED
}
