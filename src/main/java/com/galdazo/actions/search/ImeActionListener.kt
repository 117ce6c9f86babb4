/*
 * Consumes the keyboard's Done action for text fields. A single shared instance is exposed through
 * the companion object.
 */
package com.galdazo.actions.search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal class ImeActionListener : TextView.OnEditorActionListener {

    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Returning true marks Done as handled, so TextView skips its own Done handling and the
        // keyboard stays up.
        return actionId == EditorInfo.IME_ACTION_DONE
    }

    companion object {
        internal val IME_DONE_LISTENER = ImeActionListener()
    }
}
