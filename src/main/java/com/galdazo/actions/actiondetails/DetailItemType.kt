/*
 * Kinds of entry a DetailListItem can be; LIST is that class's default.
 */
package com.galdazo.actions.actiondetails

enum class DetailItemType {
  TITLE, LIST, REMOVE, ADD
}
