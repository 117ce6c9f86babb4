package com.galdazo.actions.ui.list

/**
 * Check for non-blank (non-whitespace-only) strings.
 */
object NonBlankStringCheck : (String?) -> Boolean {
    /**
     * Returns false for null, empty or whitespace-only text.
     */
    override fun invoke(text: String?): Boolean = !text.isNullOrBlank()
}
