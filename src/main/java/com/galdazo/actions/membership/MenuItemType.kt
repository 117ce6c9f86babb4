/*
 * Lists the kinds a menu entry can have, from headings to input controls.
 */
package com.galdazo.actions.membership

enum class MenuItemType {
    TITLE, HEADING, GROUP,
    INFO, RADIO_GROUP, CHECKBOX,
    BUTTON, CALENDAR_ACCOUNT, ACCOUNT_STATUS
}
