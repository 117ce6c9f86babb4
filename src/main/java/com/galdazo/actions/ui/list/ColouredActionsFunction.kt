/*
 * Wraps colouredEnabledStream as a function object, so a caller can get the coloured-actions
 * setting stream from a Context.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.settings.menu.colouredEnabledStream
import io.reactivex.Flowable

internal object ColouredActionsFunction : (Context) -> Flowable<Boolean> {

    override operator fun invoke(context: Context): Flowable<Boolean> =
            colouredEnabledStream(context)
}
