/*
 * Plays a looping list of kiosk media in one screen slot, swapping between a video view and an
 * image view by visibility. playSequence runs the loop in a lifecycle-bound coroutine. Each video
 * step suspends until the player reports the end or an error. Each image step suspends for a fixed
 * time. View changes and player commands are posted to the main looper, and release frees the
 * shared player.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MediaPlayerController(
    private val context: Context,
    private val player: ExoPlayer,
    private val playerView: PlayerView,
    private val imageView: ImageView,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val fadeDuration: Long = 800L,
    private val imageDisplayDuration: Long = 5000L
) {

    /**
     * Binds the player to its view once, so later steps only swap media items and visibility.
     */
    init {
        playerView.player = player
    }

    /**
     * Runs in lifecycleScope, so the loop ends when that scope is cancelled; each call starts a
     * separate loop.
     */
    fun playSequence(mediaSequence: List<KioskMediaItem>) {
        lifecycleScope.launch {
            // An empty sequence would spin forever without suspending
            if (mediaSequence.isEmpty()) return@launch
            // Repeat the sequence endlessly
            while (true) {
                for (item in mediaSequence) {
                    when (item) {
                        is KioskMediaItem.Video -> playVideo(item.file)
                        is KioskMediaItem.Image -> showImage(item.file)
                        is KioskMediaItem.Pdf -> TODO()
                        is KioskMediaItem.Link -> TODO()
                    }
                    delay(300L) // small gap between items
                }
            }
        }
    }

    private suspend fun playVideo(file: File) {
        // The listener below completes this on end or error, so the coroutine suspends for exactly
        // one video's run.
        val waitUntilEnd = CompletableDeferred<Unit>()

        // Player and view calls are posted to the main thread, whatever thread this coroutine
        // resumes on.
        Handler(Looper.getMainLooper()).post {
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE

            val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
        }

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Each listener removes itself, so listeners do not pile up across loop
                    // rounds.
                    player.removeListener(this)
                    waitUntilEnd.complete(Unit)
                }
            }

            // An error counts as finished, so one unplayable file does not stall the loop.
            override fun onPlayerError(error: PlaybackException) {
                player.removeListener(this)
                waitUntilEnd.complete(Unit)
            }
        }

        player.addListener(listener)
        waitUntilEnd.await()
    }

    private suspend fun showImage(file: File) {
        Handler(Looper.getMainLooper()).post {
            player.pause()
            playerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE

            Glide.with(context)
                .load(file)
                .into(imageView)
        }
        // The image stays for imageDisplayDuration, 5000 ms by default, then the 300 ms gap
        // follows, so each image takes about 5300 ms.
        delay(imageDisplayDuration)
    }

    fun release() {
        player.release()
    }
}
