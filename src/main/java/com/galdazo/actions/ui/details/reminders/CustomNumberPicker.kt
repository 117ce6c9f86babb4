package com.galdazo.actions.ui.details.reminders

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * The number picker of the custom beforehand reminder sheet.
 */
class CustomNumberPicker(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs)
