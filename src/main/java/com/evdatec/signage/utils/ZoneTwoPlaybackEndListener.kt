/*
 * Lets a coroutine wait for an ExoPlayer to finish: reaching STATE_ENDED resumes it, and other
 * states are ignored. The listener removes itself before resuming, so no later callback resumes it
 * again.
 */
package com.evdatec.signage.utils

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellableContinuation

class ZoneTwoPlaybackEndListener(
    private val player: ExoPlayer,
    private val cont: CancellableContinuation<Unit>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_ENDED -> {
                player.removeListener(this)
                cont.resume(Unit) {}
            }

            else -> Unit
        }
    }

    /**
     * Errors are logged with their code name and end the wait just like normal completion.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("KioskActivity", "Error: ${error.errorCodeName}", error)
        player.removeListener(this)
        cont.resume(Unit) {}
    }
}
