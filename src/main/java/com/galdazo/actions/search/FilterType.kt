/*
 * Filter modes for search results; SearchFragment sends NONE for empty queries.
 */
package com.galdazo.actions.search

enum class FilterType {
    ALL,
    COMPLETED,
    INCOMPLETE,
    NONE
}
