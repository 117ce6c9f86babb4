/*
 * Turns an Actions snapshot into the logbook's title row and its week section headings. Completion
 * dates become week offsets from the Actions date and are bounded into three buckets, and a
 * heading is kept only when some action falls in its bucket. The labels are read from string
 * resources once, when these top-level properties are initialized.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.App
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.release.R
import com.galdazo.actions.util.clampLong
import com.galdazo.actions.util.generateDates
import com.galdazo.actions.util.toLocalDate
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit.WEEKS

private val titleText = App.requireContext().resources.getString(R.string.logbook_title)
private val subtitleText = App.requireContext().resources.getString(R.string.logbook_subtitle)
/**
 * Keys 0, 1 and 2 match the indices clampedWeekIndex can return, and the number of entries also
 * fixes how many headings are built.
 */
private val sectionLabels: HashMap<Long, String> = hashMapOf(
        (0L to App.requireContext().resources.getString(R.string.logbook_section_this_week)),
        (1L to App.requireContext().resources.getString(R.string.logbook_section_last_week)),
        (2L to App.requireContext().resources.getString(R.string.logbook_section_earlier))
)

fun weeksBetween(base: LocalDate, date: LocalDate?): Long {
    return clampedWeekIndex(base, date)
}

/**
 * Buckets an action by its completion date; an action with no completion date lands in the last
 * bucket.
 */
fun completionWeekMapper(actions: Actions): (Action) -> Long =
        { it -> weeksBetween(actions.date,
                it.completionDate?.toLocalDate(actions.zone)) }

fun createSectionEntry(weekIndex: Long,
                       date: LocalDate,
                       theme: String): IndexedListItem =
        createSection(weekIndex, date, theme)

private fun createSectionHeader(id: Long) =
        ListItemIndex(id, ListItemType.SECTION_HEADING)

private fun sectionHasItems(actions: Actions): List<Boolean> {
    val date = actions.date
    val zone = actions.zone
    // The sorted keys plus Long.MAX_VALUE give [0, 1, 2, MAX], which zipWithNext turns into the
    // ranges (0,1), (1,2) and (2,MAX). An action matches when previousIndex <= weeks <=
    // sectionIndex - 1, so the three flags mean 0 weeks, 1 week, and 2 or more weeks.
    return sectionLabels.keys.sorted()
            .plus(listOf(Long.MAX_VALUE)) // add an extra step for the last week
            .zipWithNext { previousIndex, sectionIndex ->
                // check if items were completed within the previous and current section range
                actions.actions.any {
                    // A missing completion date becomes LocalDate.MIN, which gives a huge week
                    // count that only the last range accepts. A completion after the base date
                    // gives a negative count that no range accepts.
                    val weeksBetweenDate = WEEKS.between(
                            it.completionDate?.toLocalDate(zone) ?: LocalDate.MIN,
                            date)
                    !((previousIndex > weeksBetweenDate) || ( sectionIndex - 1 < weeksBetweenDate))
                }
            }
}

private fun buildSectionItems(actions: Actions,
                              theme: String): List<IndexedListItem> {
    // zip pairs headings and flags by position, so both lists must follow the key order 0, 1, 2.
    return buildWeekSections(actions.date, theme).zip(sectionHasItems(actions))
            .filter { it.second }.map(Pair<IndexedListItem, Boolean>::first)
}

private fun buildWeekSections(sectionDate: LocalDate,
                              theme: String): List<IndexedListItem> {
    return generateDates(sectionDate, -1L, WEEKS)
            .map { weekDate: LocalDate ->
                createSectionEntry(weeksBetween(sectionDate, weekDate), weekDate, theme)
            }
            .take(sectionLabels.size)
            .toList()
}

private fun clampedWeekIndex(
        base: LocalDate,
        date: LocalDate?): Long {
    if (date == null) {
        return sectionLabels.size - 1L
    } else {
        // WEEKS.between(date, base) counts whole weeks from date up to base, so a date ten weeks
        // before base yields 10 before clampLong bounds it with 0 and 2.
        return clampLong(WEEKS.between(date, base), 0, (sectionLabels.size - 1L))
    }
}

private fun createSection(id: Long,
                          sectionDate: LocalDate,
                          theme: String): IndexedListItem {
    return IndexedListItem(createSectionHeader(id),
            createSectionMeta(id, sectionDate, theme))
}

fun createLogbookItems(m : Actions): List<IndexedListItem> {
    return listOf(createTitleItem(titleText, subtitleText, m.defaultTheme))
            .plus(buildSectionItems(m, m.defaultTheme))
}

private fun createSectionMeta(id: Long,
                              sectionDate: LocalDate,
                              theme: String): ListItem {
    return ListItem(headingId(id),
            ListItemType.SECTION_HEADING,
            sectionLabels[id] ?: "",
            sectionDate = sectionDate,
            defaultTheme = theme)
}
