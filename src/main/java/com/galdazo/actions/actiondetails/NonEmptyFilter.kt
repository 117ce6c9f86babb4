package com.galdazo.actions.actiondetails

import f.b.z.j

internal object NonEmptyFilter : j<Map<String, Any?>> {
  /**
   * Passes only maps with at least one entry, so empty summaries are dropped.
   */
  override fun a(map: Map<String, Any?>): Boolean = map.isNotEmpty()
}
