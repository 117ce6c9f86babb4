/*
 * Shows or hides the soft keyboard for one KeyboardEditText. Showing first takes focus. Hiding
 * first drops it, then the input method manager is called with the field's window token.
 */
package com.galdazo.actions.search

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import com.galdazo.actions.util.KeyboardEditText

fun setKeyboardVisible(activity: FragmentActivity?, editText: KeyboardEditText, visible: Boolean) {
    // With a null activity, imm is null and only the focus change happens.
    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    if (visible) {
        editText.requestFocus()
        imm?.apply {
            showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    } else {
        editText.clearFocus()
        imm?.apply {
            hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }
}
