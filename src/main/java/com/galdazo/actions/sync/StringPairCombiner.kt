package com.galdazo.actions.sync

object StringPairCombiner : Function2<Optional<String>, Optional<String>, Pair<String?, String?>> {
    /**
     * Both Optionals are unwrapped as they are, so either side may be null.
     */
    override fun invoke(h: Optional<String>, h1: Optional<String>): Pair<String?, String?> {
        return Pair(h.value, h1.value)
    }

}
