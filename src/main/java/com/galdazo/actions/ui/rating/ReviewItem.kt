/*
 * Holds one review, an author line and its text; the two comparisons feed ReviewDiffCallback.
 */
package com.galdazo.actions.ui.rating

data class ReviewItem(
    val author: String,
    val review: String
) {
    fun hasSameContent(other: ReviewItem): Boolean {
        // Compares the same fields as the generated equals.
        return this.author == other.author && this.review == other.review
    }

    fun hasSameAuthor(other: ReviewItem): Boolean {
        return this.author == other.author
    }
}
