/*
 * Gives 25 color choices, twenty numbered list colors plus five fixed ones, each bound to one
 * color resource ID. Ordinal order is the declaration order.
 */
package com.galdazo.actions.util

import com.galdazo.actions.release.R

/**
 * ListColor enum defines a collection of colors,
 * storing them as Android-defined color resource IDs.
 *
 * @param value the corresponding Android (integer based) color resource ID
 */
enum class ListColor(val value: Int) {
    /**
     * The numbered constants map one to one onto resources with the same number.
     */
    LIST_COLOR_1(R.color.list_color_1),
    LIST_COLOR_2(R.color.list_color_2),
    LIST_COLOR_3(R.color.list_color_3),
    LIST_COLOR_4(R.color.list_color_4),
    LIST_COLOR_5(R.color.list_color_5),
    LIST_COLOR_6(R.color.list_color_6),
    LIST_COLOR_7(R.color.list_color_7),
    LIST_COLOR_8(R.color.list_color_8),
    LIST_COLOR_9(R.color.list_color_9),
    LIST_COLOR_10(R.color.list_color_10),
    LIST_COLOR_11(R.color.list_color_11),
    LIST_COLOR_12(R.color.list_color_12),
    LIST_COLOR_13(R.color.list_color_13),
    LIST_COLOR_14(R.color.list_color_14),
    LIST_COLOR_15(R.color.list_color_15),
    LIST_COLOR_16(R.color.list_color_16),
    LIST_COLOR_17(R.color.list_color_17),
    LIST_COLOR_18(R.color.list_color_18),
    LIST_COLOR_19(R.color.list_color_19),
    LIST_COLOR_20(R.color.list_color_20),
    SCHEDULE_LABEL_DARK_STANDARD(R.color.schedule_label_dark_standard),
    SCHEDULE_LABEL_DARK_HIGHLIGHTED(R.color.schedule_label_dark_highlighted),
    /**
     * The WHITE_STANDARD and WHITE_HIGHLIGHTED constants point to the black and settings_blue
     * resources, not white ones, so the name does not give the color.
     */
    SCHEDULE_LABEL_WHITE_STANDARD(R.color.black),
    SCHEDULE_LABEL_WHITE_HIGHLIGHTED(R.color.settings_blue),
    WHITE(R.color.white)
}
