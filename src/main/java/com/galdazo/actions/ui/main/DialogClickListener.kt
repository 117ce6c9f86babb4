package com.galdazo.actions.ui.main

import android.content.DialogInterface

/**
 * This wraps a Kotlin function as DialogInterface.OnClickListener and passes which through
 * unchanged.
 */
class DialogClickListener(private val function: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The dialog is handed on unchanged, even when it is null.
        @Suppress("UNCHECKED_CAST")
        (function as (DialogInterface?, Int) -> Unit)(dialog, which)
    }
}
