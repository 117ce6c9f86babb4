/*
 * Function object returning swipeEnabledStream for a Context, a Flowable of the swipe setting's
 * Boolean values.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.settings.menu.swipeEnabledStream
import io.reactivex.Flowable

internal object ReverseSwipesFlagFunction : (Context) -> Flowable<Boolean> {

    override operator fun invoke(context: Context): Flowable<Boolean> =
            swipeEnabledStream(context)
}
