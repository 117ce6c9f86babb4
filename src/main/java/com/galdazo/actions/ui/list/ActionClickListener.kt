/*
 * Reacts to a tap on a swipeable cell with the touch-down sound and haptic feedback on its card
 * view, then reports the holder's bound item to the adapter's item event listener.
 */
package com.galdazo.actions.ui.list

import android.view.View
import androidx.cardview.widget.CardView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.ui.list.ActionListAdapter.SwipeViewHolder
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer

internal class ActionClickListener(
    private val cell: View,
    private val holder: SwipeViewHolder
) : View.OnClickListener {

    override fun onClick(myView: View) {
        SoundPlayer.playSound(
            SoundEffect.ListCellTouchDown
        )
        SoundPlayer.playHaptic(
            this.cell.findViewById<CardView>(ViewIds.cardView)
        )
        // With no bound item, the sound and haptic still play but no event is sent.
        this.holder.item?.also {
            this.holder.adapter.itemEventListener?.onItemClicked(it)
        }
    }

}
