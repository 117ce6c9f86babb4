package com.galdazo.actions.ui.list

/**
 * Position indexes the item list; sectionActiveStates may give -1 when no heading precedes.
 */
internal data class SectionActiveState(
    // A section's position in a list of items.
    val position: Int,
    // A section's active state.
    val active: Boolean
)
