/*
 * Packs the values of a previous and a current Optional into a pair, where either side may be
 * null.
 */
package com.galdazo.actions.sync

object StringPairCombiner : Function2<Optional<String>, Optional<String>, Pair<String?, String?>> {
    override fun invoke(previous: Optional<String>, current: Optional<String>): Pair<String?, String?> {
        return Pair(previous.value, current.value)
    }

}
