/*
 * Accepts Rx error callbacks and discards every throwable it receives.
 */
package com.galdazo.actions.ui.main

import io.reactivex.functions.Consumer as f_2

object ErrorIgnorer : f_2<Throwable> {
    override fun accept(t: Throwable?) { }
}
