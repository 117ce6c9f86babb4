/*
 * Builds the schedule screen's fixed rows: a title row followed by eight dated section headers
 * starting from the snapshot's date. Header titles and subtitles use special labels for particular
 * section indexes, from scheduleSectionIndex, and otherwise the weekday and the day-and-month.
 * sectionIndexFunction gives actions the same section indexes by due date, so each action groups
 * under its matching header.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.App
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.model.scheduleSectionIndex
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.ListItemType.SECTION_HEADING
import com.galdazo.actions.util.generateDates
import com.galdazo.actions.util.getFullDisplayName
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit.DAYS

/**
 * Resolved from App's resources once, when the file's properties are first initialized, so a later
 * locale change does not update these labels.
 */
private val TITLE = App.getApplication().resources
        .getString(R.string.schedule_title)

private val SUBTITLE = App.getApplication().resources
        .getString(R.string.schedule_subtitle)

/**
 * Section indexes 0, 1 and 7 get the today, tomorrow and later labels instead of a weekday name.
 */
private val SPECIAL_TITLES = hashMapOf(
        0L to App.getApplication().resources.getString(R.string.schedule_section_today),
        1L to App.getApplication().resources.getString(R.string.schedule_section_tomorrow),
        7L to App.getApplication().resources.getString(R.string.schedule_section_later))

/**
 * Only section 7 replaces the date subtitle, and it reuses the later label.
 */
private val SPECIAL_SUBTITLES = hashMapOf(
        7L to App.getApplication().resources.getString(R.string.schedule_section_later))

fun createScheduleItems(actions: Actions): List<IndexedListItem> =
        listOf(
                createTitleItem(
                        titleText = TITLE,
                        subtitleText = SUBTITLE,
                        theme = actions.defaultTheme)) +
        sectionItems(actions.date, actions.defaultTheme)

/**
 * Each generated date is paired with its section index relative to the base date, and only the
 * first eight are kept.
 */
private fun sectionItems(date: LocalDate, defaultTheme: String) : List<IndexedListItem> =
        generateDates(
                start = date,
                offset = 1,
                unit = DAYS)
                .map { scheduleItem(
                        sectionIndex = scheduleSectionIndex(date, it),
                        date = it,
                        themeId = defaultTheme) }
                .take(8)
                .toList()

fun scheduleItem(sectionIndex: Long, date: LocalDate, themeId: String) =
        buildItem(sectionIndex, date, themeId)

private fun buildItem(
        sectionIndex: Long,
        date: LocalDate,
        themeId: String): IndexedListItem {
    return IndexedListItem(
            index = sectionHeader(sectionIndex),
            item = buildSectionRow(sectionIndex, date, themeId)
    )
}

/**
 * An action without a due date passes null as the date to scheduleSectionIndex.
 */
fun sectionIndexFunction(actions: Actions): Function1<Action, Long>
{
    return { action: Action ->
        scheduleSectionIndex(actions.date, action.due?.date)
    }
}

private fun buildSectionRow(
        sectionIndex: Long,
        date: LocalDate,
        themeId: String): ListItem {
    return ListItem(
            id = headingId(sectionIndex),
            type = SECTION_HEADING,
            title = sectionTitle(sectionIndex, date),
            subtitle = sectionSubtitle(sectionIndex, date),
            sectionDate = date,
            defaultTheme = themeId)
}

private fun sectionTitle(sectionIndex: Long, date: LocalDate): String =
    SPECIAL_TITLES[sectionIndex] ?: date.dayOfWeek.getFullDisplayName()

/**
 * For the 5th of a month, the result is "5 " followed by that month's full display name.
 */
private fun sectionSubtitle(sectionIndex: Long, sectionDate: LocalDate) : String =
        SPECIAL_SUBTITLES[sectionIndex] ?:
        (sectionDate.dayOfMonth.toString() +
                                " " +
                                sectionDate.month.getFullDisplayName())

/**
 * No item index is given, so the header carries only its section index and the heading type.
 */
private fun sectionHeader(sectionIndex: Long) =
        ListItemIndex(
                sectionIndex = sectionIndex,
                type = SECTION_HEADING)
