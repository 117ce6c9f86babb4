/*
 * A Runnable that, when run, plays haptic feedback on the given RecyclerView and does nothing
 * else.
 */
package com.galdazo.actions.ui.list

import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.util.SoundPlayer

internal class RecyclerRefreshRunnable(
    private val recycler: RecyclerView
) : Runnable {

    override fun run() {
        SoundPlayer.playHaptic(this.recycler)
    }

}
