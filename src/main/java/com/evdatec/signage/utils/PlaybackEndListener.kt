/*
 * Wakes a suspended coroutine once playback reaches STATE_ENDED or fails. An error is logged and
 * treated like an ended item, so the waiting coroutine moves on instead of hanging.
 */
package com.evdatec.signage.utils

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellableContinuation

class PlaybackEndListener(
    private val player: ExoPlayer,
    private val cont: CancellableContinuation<Unit>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // The listener is detached before resuming, so a later state change cannot resume the
            // same continuation a second time.
            player.removeListener(this)
            cont.resume(Unit) {}
        }
    }


    override fun onPlayerError(error: PlaybackException) {
        Log.e("KioskActivity", "Error: ${error.errorCodeName}", error)
        player.removeListener(this)
        cont.resume(Unit) {}
    }

}
