/*
 * Builds the fixed header and tip rows for the lists, each wrapped in an IndexedListItem whose
 * index has id 0 and type TITLE, and derives the string id used for section headings.
 */
package com.galdazo.actions.ui.list

fun createTitleItem(titleText: String,
                    subtitleText: String,
                    theme : String) =
        IndexedListItem(ListItemIndex(0, ListItemType.TITLE),
                ListItem("title",
                        ListItemType.TITLE,
                        titleText,
                        subtitleText,
                        defaultTheme = theme))
fun createTipItem(titleText : String,
                  subtitleText : String,
                  theme : String) =
        IndexedListItem(ListItemIndex(0, ListItemType.TITLE),
                ListItem("tips",
                        ListItemType.DESCRIPTION,
                        titleText,
                        subtitleText,
                        defaultTheme = theme))
/**
 * Prefixes the numeric id, so week section 2 becomes "heading_2".
 */
fun headingId(id: Long): String = "heading_" + id
