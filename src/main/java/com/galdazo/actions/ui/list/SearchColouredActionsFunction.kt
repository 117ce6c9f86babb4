/*
 * Function object mapping a Context to searchColouredActionsOnceAndStream, the Boolean Flowable
 * for coloured actions in search results.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.search.searchColouredActionsOnceAndStream
import io.reactivex.Flowable

internal object SearchColouredActionsFunction : (Context) -> Flowable<Boolean> {

    override operator fun invoke(context: Context): Flowable<Boolean> =
            searchColouredActionsOnceAndStream(context)
}
