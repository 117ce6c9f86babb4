package com.galdazo.actions.actiondetails

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.cardTextColor
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor

// The colour getters the sheets call, over the model's theme properties.
fun getCardTextColor(action: Action) = action.cardTextColor

fun getColor(list: ActionsList) = list.color

fun getTextColor(list: ActionsList) = list.textColor

@JvmName("getListColor")
fun ActionsList.getColor() = color
