/*
 * The two modes a list can be in: standard or search.
 */
package com.galdazo.actions.ui.list

enum class ListMode {
    STANDARD,
    SEARCH_LIST
}
