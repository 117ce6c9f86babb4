package com.galdazo.actions.auth

/**
 * Called when one of options is selected in RecyclerView
 */
interface OnOptionSelectedListener {

    /**
     * Params:
     * option — selected MembershipOption
     */
    fun onOptionSelected(option: MembershipOption)
}
