/*
 * Gives each home pager page its position index, from 0 to 2.
 */
package com.galdazo.actions.ui.main

enum class HomeTab(val value: Int) {
    LOGBOOK(0), SCHEDULE(1), CUSTOM_LISTS(2)
}
