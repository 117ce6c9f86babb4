package com.galdazo.actions.auth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.util.getAppContext

/**
 * Adapter for RecyclerView that contains options fro subscription
 * listener — notifies in case one of subscription options was selected
 */
class MembershipOptionsAdapter(private val listener: OnOptionSelectedListener) :
        RecyclerView.Adapter<MembershipOptionsAdapter.OptionViewHolder>() {

    /** Selected option index */
    private var selectedIndex: Int? = null

    /** Store list of available subscription options */
    private var options: List<MembershipOption> = emptyList()

    /**
     * VH for MembershipOptionsAdapter
     * This class is responsible for displaying and processing single option of available options
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Binds option params to appropriate VH UI
         * Params:
         * position — adapter position of the option
         * option — current MembershipOption
         */
        fun bind(position: Int, option: MembershipOption) {
            itemView.findViewById<TextView>(ViewIds.title).text = option.title
            // The subtitle is always hidden here; INVISIBLE keeps its space, so rows keep the same
            // height.
            itemView.findViewById<TextView>(ViewIds.subtitle).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.price).text = option.price
            // Monthly is tested first, so an sku containing both substrings counts as monthly; one
            // with neither is shown as a one-time price.
            val freq = when {
                SkuId.isMonthly(option.sku) ->
                    itemView.resources.getString(R.string.membership_options_per_month)
                SkuId.isYearly(option.sku) ->
                    itemView.resources.getString(R.string.membership_options_per_year)
                else -> itemView.resources.getString(R.string.membership_options_once)
            }
            itemView.findViewById<TextView>(ViewIds.frequency).text = freq
            itemView.setOnClickListener {
                // Selection goes through selectPosition so the bounds check, listener call and
                // full rebind apply to taps too.
                this@MembershipOptionsAdapter.selectPosition(adapterPosition)
            }
            // Rows are recycled, so the style is set on every bind; otherwise a reused row would
            // keep an earlier row's colours and tick.
            applySelectionStyle(selectedIndex == position)
        }

        /**
         * Changes style of View if selected != false otherwise it will apply default styles
         * Changes background, text colors and the tick image of the option
         */
        private fun applySelectionStyle(selected: Boolean) {
            val bg = if (selected)
                ContextCompat.getColor(getAppContext(), R.color.suite_store)
            else ContextCompat.getColor(getAppContext(), R.color.white)
            val textColor = if (selected)
                ContextCompat.getColor(getAppContext(), R.color.white)
            else ContextCompat.getColor(getAppContext(), R.color.suite_store)
            itemView.setBackgroundColor(bg)
            itemView.findViewById<TextView>(ViewIds.title).setTextColor(textColor)
            itemView.findViewById<TextView>(ViewIds.subtitle).setTextColor(textColor)
            itemView.findViewById<TextView>(ViewIds.price).setTextColor(textColor)
            itemView.findViewById<TextView>(ViewIds.frequency).setTextColor(textColor)
            val dr = itemView.findViewById<ImageView>(ViewIds.tickImage)
            dr.drawable.setTint(textColor)
            // INVISIBLE rather than GONE, so text does not shift when the tick appears.
            dr.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

    }

    fun updateOptions(newOptions: List<MembershipOption>) {
        options = newOptions
        // This needs an exact match with "yearly", unlike the substring test in SkuId.isYearly.
        // The result is -1 when no option matches.
        val yearlyIndex = newOptions
                .indexOfFirst { it.sku == SkuId.yearlySku}
        // A -1 index is ignored by selectPosition, so the previous selectedIndex is kept.
        selectPosition(yearlyIndex)
        // selectPosition already refreshes when it selects; this covers the case where nothing was
        // selected.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder = OptionViewHolder(LayoutInflater
            .from(parent.context)
            .inflate(R.layout.settings_list_membership_item, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, pos: Int) {
        holder.bind(pos, options[pos])
    }

    /**
     * Get selected sku code
     * @return sku code for selected option
     */
    fun getSelectedSku() = selectedIndex?.let { options[it].sku }

    /**
     * Selects new option at position
     * Params:
     * pos — position of selected option
     */
    fun selectPosition(pos: Int) {
        // Negative or past-the-end positions are dropped, so the listener never gets an option
        // that is not in the list.
        if (pos < 0 || pos >= options.size)
            return
        selectedIndex = pos
        // This fires on every call, even when the same position is selected again.
        listener.onOptionSelected(options[pos])
        // The whole list is rebound so the previously selected row loses its selected style.
        notifyDataSetChanged()
    }
}
