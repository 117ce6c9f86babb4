/*
 * Lets a screen react to the back key while the soft keyboard is open.
 */
package com.galdazo.actions.util

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports the back key pressed while the keyboard is up.
 */
class KeyboardEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var imeBackListener: (() -> Unit)? = null

    fun setImeBackListener(listener: () -> Unit) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_UP calls the listener, so one press runs it once rather than for both down
        // and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            imeBackListener?.invoke()
        }
        // The event still reaches the default handling.
        return super.onKeyPreIme(keyCode, event)
    }
}
