/*
 * Builds new lists without changing the input: one exchanges items at two positions, the other
 * lists an active flag for each section heading.
 */
package com.galdazo.actions.ui.list

internal fun moveItems(
    list: List<ListItem>, fromPos: Int, toPos: Int
): List<ListItem> {
    val (indexLow, indexHigh) = if (fromPos < toPos) {
        Pair(fromPos, toPos)
    } else {
        Pair(toPos, fromPos)
    }
    // Only the two end items appear, high before low; adjacent positions 1 and 2 on [a,b,c,d] give
    // [a,c,b,d].
    val newList = list.take(indexLow)
            .plus(listOf(list[indexHigh], list[indexLow]))
            .plus(list.drop(indexHigh + 1))
    return newList
}

internal fun List<ListItem>.sectionActiveStates(
    toPos: Int?
): List<SectionActiveState> {
    // Stays null when toPos is null, and is -1 when no heading precedes toPos.
    val activeIndex = toPos?.let {
        // Find the last SECTION_HEADING before the given position.
        this.subList(0, it).indexOfLast {
            it.type === ListItemType.SECTION_HEADING
        }
    }
    // Make the section associated with this position active.
    val sectionActive =
        if (activeIndex != null) listOf(SectionActiveState(activeIndex, true))
        else listOf()
    // Make all other SECTION_HEADING items inactive.
    return this.foldIndexed(sectionActive)
    { index, list, item ->
        if (item.type === ListItemType.SECTION_HEADING
            && (activeIndex == null || index != activeIndex)
        )
            // Example: headings at 0 and 4 with toPos 6 give [(4, true), (0, false)].
            list.plus(SectionActiveState(index, false))
        else
            list
    }
}
