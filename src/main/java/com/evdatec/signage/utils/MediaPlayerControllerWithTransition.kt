/*
 * Plays a repeating sequence of local videos and images by switching between an ExoPlayer view and
 * an ImageView that share one screen area. playSequence runs a background coroutine that calls
 * playVideo or showImage for each item. Each call moves to the main thread for view and player
 * work, then suspends until the video finishes or the image time has passed. lastMediaType is
 * shared state: each call reads it to ask MediaTransitionManager for a from-to transition, then
 * overwrites it.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.net.Uri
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MediaPlayerControllerWithTransition(
    private val context: Context,
    private val player: ExoPlayer,
    private val playerView: PlayerView,
    private val imageView: ImageView,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val imageDisplayDuration: Long = 5000L
) {

    /**
     * Built once over the same two views whose visibility this class toggles.
     */
    private val transitionManager = MediaTransitionManager(playerView, imageView)
    /**
     * Read and written only inside the main-thread blocks, so its value always comes from the
     * previous item.
     */
    private var lastMediaType: MediaTransitionManager.MediaType? = null

    fun playSequence(mediaSequence: List<KioskMediaItem>) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Repeats the whole list until the coroutine is cancelled with the lifecycle; an empty
            // list ends it at once.
            while (mediaSequence.isNotEmpty()) {
                for (media in mediaSequence) {
                    when (media) {
                        is KioskMediaItem.Video -> playVideo(media.file)
                        is KioskMediaItem.Image -> showImage(media.file)
                        is KioskMediaItem.Pdf -> TODO()
                        is KioskMediaItem.Link -> TODO()
                    }
                    delay(300) // Short gap between items
                }
            }
        }
    }

    suspend fun playVideo(file: File) {
        withContext(Dispatchers.Main) {
            // Apply transition from the previous media type
            lastMediaType?.let {
                transitionManager.applyTransition(
                    from = it,
                    to = MediaTransitionManager.MediaType.VIDEO
                )
            }

            lastMediaType = MediaTransitionManager.MediaType.VIDEO

            // Setup player
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE

            // Each call replaces the player's current item, so only one video is loaded at a time.
            val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            // The caller stays suspended here until the player reports the end of the video or an
            // error; the listener is added on the main thread with play, so no event comes before it.
            suspendUntilVideoEnds()
        }
    }

    suspend fun showImage(file: File) {
        withContext(Dispatchers.Main) {

            lastMediaType?.let {
                transitionManager.applyTransition(
                    from = it,
                    to = MediaTransitionManager.MediaType.IMAGE
                )
            }
            lastMediaType = MediaTransitionManager.MediaType.IMAGE

            // Pause video & show image
            player.pause()
            playerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            Glide.with(context).load(file).into(imageView)
        }

        // With the default 5000 ms, each image stays up for 5000 ms, plus the 300 ms gap in
        // playSequence.
        delay(imageDisplayDuration) // Wait before switching
    }

    /**
     * Turns the player's callbacks into a suspend call: a one-shot listener resumes the coroutine
     * and then removes itself.
     */
    private suspend fun suspendUntilVideoEnds() = suspendCancellableCoroutine<Unit> { continuation ->
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    player.removeListener(this)
                    // The isActive check skips resuming a continuation that was cancelled or
                    // already resumed.
                    if (continuation.isActive) {
                        continuation.resume(Unit) { }
                    }
                }
            }

            // Errors resume normally instead of throwing, so a failed video just moves on to the
            // next item.
            override fun onPlayerError(error: PlaybackException) {
                player.removeListener(this)
                if (continuation.isActive) {
                    continuation.resume(Unit) { }
                }
            }
        }
        player.addListener(listener)
        continuation.invokeOnCancellation { player.removeListener(listener) }
    }


}
