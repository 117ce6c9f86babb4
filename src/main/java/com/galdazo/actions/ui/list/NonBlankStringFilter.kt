package com.galdazo.actions.ui.list

/**
 * Filter for non-blank (non-whitespace-only) strings.
 */
object NonBlankStringFilter : (String?) -> Boolean {
    /**
     * Null, empty and whitespace-only text all return false.
     */
    override fun invoke(text: String?): Boolean = !text.isNullOrBlank()
}
