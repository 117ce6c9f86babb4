package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.features.settings.menu.prefs.colouredActionsOnceAndStream
import io.reactivex.Flowable

internal object ColouredActionsFunction : (Context) -> Flowable<Boolean> {

    /**
     * Lets colouredActionsOnceAndStream be passed around as a function value.
     */
    override operator fun invoke(context: Context): Flowable<Boolean> =
            colouredActionsOnceAndStream(context)
}
