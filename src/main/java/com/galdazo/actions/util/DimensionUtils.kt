package com.galdazo.actions.util

import android.content.Context
import android.util.TypedValue

class DimensionUtils {
    companion object {
        /**
         * toInt truncates before the even rounding. For example, 3dp at density 1.5 gives 4.5px,
         * which becomes 4 first.
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val displayMetrics = context.resources.displayMetrics
            /*
             * Rounds conversion of dp to px to make even px values
             */
            return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()).roundUpEven()
        }

        /**
         * Same as dpToPx, but the sp unit also scales with the user's font size setting.
         */
        fun spToPx(context: Context, sp: Float): Int {
            val displayMetrics = context.resources.displayMetrics
            /*
             * Rounds conversion of sp to px to make even px values
             */
            return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics).toInt()).roundUpEven()
        }
    }
}
