package com.galdazo.actions.account.form.permission

/**
 * Whether a calendar id is added to or removed from the shown set.
 */
enum class ChangeType {
    Add, Remove;

    companion object {
        // 1 adds the calendar, any other value removes it
        fun fromCode(position: Int): ChangeType {
            return if (position == 1) Add else Remove
        }
    }
}
