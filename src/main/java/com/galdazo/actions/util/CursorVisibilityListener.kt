/*
 * Shows the cursor only while focused; the listened view must be an EditText.
 */
package com.galdazo.actions.util

import android.view.View
import android.widget.EditText

open class CursorVisibilityListener : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        (v as EditText).isCursorVisible = hasFocus
    }
}
