/*
 * Binds colour keys to circle views and keeps one selected key, redrawing every cell when that key
 * changes.
 */
package com.galdazo.actions.ui.lists.colours

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP

/**
 * Grid of CircleViews, one per ColourItem; the selected key draws its ring. With selectOnClick a
 * tap also moves the selection, otherwise only select() does.
 */
internal class ColourAdapter(
        private val items: List<ColourItem>,
        private val selectOnClick: Boolean = false
) : RecyclerView.Adapter<ColourAdapter.ColourHolder>() {

    private var onItemClick: ((String) -> Unit)? = null
    /**
     * Null until select is called, so no circle shows as selected.
     */
    private var selectedKey: String? = null

    fun setOnItemClick(listener: (String) -> Unit) {
        onItemClick = listener
    }

    fun select(key: String) {
        selectedKey = key
        // A full rebind clears the previous ring as well as drawing the new one.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColourHolder {
        val view = CircleView(parent.context)
        // 64 dp converted to pixels, e.g. 128 px at density 2.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (64 * parent.resources.displayMetrics.density).toInt())
        return ColourHolder(view)
    }

    override fun onBindViewHolder(holder: ColourHolder, position: Int) {
        val key = items[position].key
        // A key missing from THEME_COLOR_MAP draws the default theme.
        holder.circle.applyTheme(THEME_COLOR_MAP[key] ?: DEFAULT_THEME)
        holder.circle.isSelected = key == selectedKey
        holder.circle.setOnClickListener {
            // Selection updates before the listener runs, so the ring has already moved when the
            // listener is called.
            if (selectOnClick) select(key)
            onItemClick?.invoke(key)
        }
    }

    class ColourHolder(val circle: CircleView) : RecyclerView.ViewHolder(circle)
}
