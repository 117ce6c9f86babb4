package com.galdazo.actions.ui.main

import f.b.z.f_2

object ErrorIgnorer : f_2<Throwable> {
    /**
     * Stream errors are dropped, so membership keeps its last stored value.
     */
    override fun a(t: Throwable?) { }
}
