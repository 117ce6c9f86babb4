/*
 * RxJava predicate that passes only maps with at least one entry.
 */
package com.galdazo.actions.actiondetails

import io.reactivex.functions.Predicate

internal object NonEmptyFilter : Predicate<Map<String, Any?>> {
  override fun test(map: Map<String, Any?>): Boolean = map.isNotEmpty()
}
