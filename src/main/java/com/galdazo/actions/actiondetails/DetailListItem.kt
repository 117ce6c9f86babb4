/*
 * One row of a detail list; DetailListDiffCallback matches rows by id and compares their contents
 * by full data-class equality.
 */
package com.galdazo.actions.actiondetails

import com.galdazo.actions.model.ActionsList
import java.io.Serializable

data class DetailListItem(
  val id: String?,
  val title: String?,
  val backgroundColor: Int,
  val textColor: Int,
  val displayIndex: Long,
  val type: DetailItemType = DetailItemType.LIST,
  val list: ActionsList? = null
) : Serializable {

  fun isSameAs(other: DetailListItem): Boolean = this == other

  /**
   * Two items whose ids are both null count as the same item.
   */
  fun hasSameId(other: DetailListItem): Boolean = this.id == other.id
}
