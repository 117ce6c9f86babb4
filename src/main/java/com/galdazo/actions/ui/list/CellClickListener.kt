/*
 * Reacts to a tap on a card cell with the touch-down sound and haptic feedback on its card view,
 * then signals the adapter's listener, which is told of the click but gets no item.
 */
package com.galdazo.actions.ui.list

import android.view.View
import androidx.cardview.widget.CardView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.ui.list.ActionListAdapter.CardHolder
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer

internal class CellClickListener(
    private val cell: View,
    private val holder: CardHolder
) : View.OnClickListener {

    override fun onClick(myView: View) {
        SoundPlayer.playSound(
            SoundEffect.ListCellTouchDown
        )
        SoundPlayer.playHaptic(
            this.cell.findViewById<CardView>(ViewIds.cardView)
        )
        // Nothing is called when the adapter has no listener set.
        this.holder.adapter.listener?.onCellClick()
    }

}
