/*
 * Forces left-to-right item order in RecyclerView lists even under right-to-left locales.
 */
package com.galdazo.actions.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A LinearLayoutManager that always lays out left-to-right, whatever the locale.
 */
open class LTRLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    /**
     * reverseLayout still applies; only the locale's direction is ignored.
     */
    override fun isLayoutRTL(): Boolean = false
}
