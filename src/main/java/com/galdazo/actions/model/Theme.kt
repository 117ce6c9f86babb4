/*
 * Turns stored color strings into Android color ints, parsing again on every read. The card color
 * is derived from the background color, and the hint color from the text and card colors.
 */
package com.galdazo.actions.model

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.galdazo.actions.util.adjustBrightness

data class Theme(
        private val stringBackgroundColor: String?,
        private val stringTextColor: String?,
        private val stringUIColor: String? = "#FFFFFF",
) {
    companion object {
        const val GRAY_THEME = "#9C9C9C"
        const val WHITE_THEME = "#FAFAFA"
        const val HINT_BLEND_RATIO = 0.7f
        const val BRIGHTNESS_BOOST = 0.05f
    }

    val actionCardColor: Int
            get() = adjustBrightness(backgroundColor, BRIGHTNESS_BOOST)

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    val backgroundColor: Int
            get() = Color.parseColor(stringBackgroundColor)

    /**
     * Compares raw strings, so "#fafafa" does not match "#FAFAFA".
     */
    fun compareBackgroundColor(inputStringColor: String?): Boolean =
            stringBackgroundColor == inputStringColor

    /**
     * A ratio of 0.7 weights the result 70% toward the card color and 30% toward the text color.
     */
    val hintTextColor: Int
            get() = ColorUtils.blendARGB(textColor, actionCardColor, HINT_BLEND_RATIO)

    val textColor: Int
            get() = Color.parseColor(stringTextColor)

    val uiColor: Int
            get() = Color.parseColor(stringUIColor)
}
