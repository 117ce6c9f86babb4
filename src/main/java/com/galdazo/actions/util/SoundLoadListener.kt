/*
 * Plays the one sample its SoundPool has loaded, then unloads it and releases the pool a second
 * later, so each effect uses and disposes of its own pool.
 */
package com.galdazo.actions.util

import android.media.SoundPool
import android.os.Handler

internal class SoundLoadListener(
    private val pool: SoundPool,
    private val soundId: Int,
    private val volume: Float): SoundPool.OnLoadCompleteListener {

    override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {
        pool.play(
            /*soundID = */soundId,
            /*leftVolume = */volume,
            /*rightVolume = */volume,
            /*priority = */1,
            /*loop = */0,
            /*rate = */1f)
        // Releasing after 1000 ms stops playback, so a clip longer than about a second is cut
        // short.
        Handler().postDelayed(
            object: Runnable {
                override fun run() {
                    pool.unload(soundId)
                    pool.release()
                }
            },
            /*delayMillis = */1000
        )
    }
}
