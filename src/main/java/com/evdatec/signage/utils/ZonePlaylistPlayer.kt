/*
 * Cycles through a zone's media list without end in the given lifecycle scope, showing mp4 files
 * in the ExoPlayer view and jpg, jpeg and png files in the ImageView. Each step suspends until its
 * item is done: a fixed delay for images, or until the player stops playing for video. It then
 * moves to the next index modulo the list size. Entries with no local path, a missing file or any
 * other extension are skipped.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.evdatec.signage.roomdatabase.model.CompositionMedias
import java.io.File
import kotlin.io.extension
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ZonePlaylistPlayer(
    private val context: Context,
    private val medias: List<CompositionMedias>,
    private val player: ExoPlayer,
    private val playerView: PlayerView,
    private val imageView: ImageView,
    private val scope: LifecycleCoroutineScope,
    private val imageDuration: Long = 5000
) {

    fun start() {
        scope.launch {

            var index = 0
            var lastPlayed = -1

            while (isActive && medias.isNotEmpty()) {

                // The modulo wraps the index, so with three entries index 4 plays the second one.
                val media = medias[index % medias.size]
                val file = media.localPath?.let { File(it) }

                if (file != null && file.exists()) {

                    when (file.extension.lowercase()) {

                        "jpg", "png", "jpeg" -> {
                            showImage(file)
                            lastPlayed = index
                        }

                        "mp4" -> {
                            playVideo(file)
                            lastPlayed = index
                        }
                    }
                }

                index++
                // A whole round with nothing playable waits instead of spinning on the main thread.
                if (index - lastPlayed > medias.size) delay(imageDuration)
            }
        }
    }

    private suspend fun playVideo(file: File) {

        playerView.visibility = View.VISIBLE
        imageView.visibility = View.GONE

        val mediaItem = MediaItem.fromUri(Uri.fromFile(file))

        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()

        // Poll until playback stops (isPlaying is still false while the video buffers)
        while (player.isPlaying || player.playbackState == Player.STATE_BUFFERING) {
            delay(500)
        }
    }

    private suspend fun showImage(file: File) {

        // Pausing stops any earlier video from continuing to play under the image.
        player.pause()

        playerView.visibility = View.GONE
        imageView.visibility = View.VISIBLE

        Glide.with(context)
            .load(file)
            .into(imageView)

        delay(imageDuration)
    }

    fun release() {
        player.release()
    }
}
