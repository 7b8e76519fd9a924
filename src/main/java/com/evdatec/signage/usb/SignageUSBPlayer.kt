/*
 * Plays a looping sequence of local media files. Videos show in a PlayerView driven by one
 * ExoPlayer, while images and PDF pages show in an ImageView. playMediaListInfinite walks the list
 * in order and suspends on each item until it is done: a video until playback reaches the ended
 * state or fails, an image for a fixed time, and a PDF for one interval per rendered page. Views are
 * switched by crossFadeViews, or for PDF pages by setting visibility directly. The player is bound
 * to the view at construction, and stop and release act on it from outside the loop.
 */
package com.evdatec.signage.usb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.evdatec.signage.utils.AnimationEffect
import com.evdatec.signage.utils.KioskMediaItem
import com.evdatec.signage.utils.MediaPlaybackHelper
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class SignageUSBPlayer(
    private val context: Context,
    private val playerView: PlayerView,
    private val imageView: ImageView,
    private val imageDisplayDuration: Long = 5000
) {
    /**
     * One player instance is reused for every video, and each new video replaces the previous
     * media item rather than queueing after it.
     */
    private val player = ExoPlayer.Builder(context).build()

    init {
        playerView.player = player
    }

    /**
     * Switches from currentView to nextView. With an effect, both views run the effect's in and
     * out animations, and currentView is hidden when its out animation ends. Without an effect,
     * the views cross-fade alpha over duration ms (600 by default), and the hidden view's alpha is
     * reset to 1 so it is opaque when another path, such as showPdf, makes it visible again.
     */
    private fun crossFadeViews(
        currentView: View,
        nextView: View,
        animationEffect: AnimationEffect? = null,
        duration: Long = 600
    ) {
        if (animationEffect != null) {
            val inAnim = AnimationUtils.loadAnimation(
                nextView.context,
                animationEffect.inResId
            )
            val outAnim = AnimationUtils.loadAnimation(
                currentView.context,
                animationEffect.outResId
            )
            nextView.visibility = View.VISIBLE
            nextView.startAnimation(inAnim)
            currentView.startAnimation(outAnim)
            outAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    currentView.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            // Alpha is set to 0 before the view is made visible, so it does not flash at full
            // opacity before the fade begins.
            nextView.alpha = 0f
            nextView.visibility = View.VISIBLE
            nextView.animate()
                .alpha(1f)
                .setDuration(duration)
                .start()
            currentView.animate()
                .alpha(0f)
                .setDuration(duration)
                .withEndAction {
                    currentView.visibility = View.GONE
                    currentView.alpha = 1f
                }
                .start()
        }
    }

    suspend fun playMediaListInfinite(mediaList: List<KioskMediaItem>, context: Context) {
        // Without this return, mediaList[0] below would throw on an empty list.
        if (mediaList.isEmpty()) return

        var index = 0
        // The loop ends only when the calling coroutine is cancelled. Each item call suspends
        // until that item finishes, so cancellation is noticed between items or at the suspension
        // points inside them.
        while (coroutineContext.isActive) {
            val item = mediaList[index]
            when (item) {
                is KioskMediaItem.Video -> playVideo(item, mediaList, index, context)
                is KioskMediaItem.Image -> showImage(item, mediaList, index)
                is KioskMediaItem.Pdf -> showPdf(item, mediaList, index)
                is KioskMediaItem.Link -> {
                    throw NotImplementedError()
                }
            }
            // The index wraps around, so with 3 items it runs 0, 1, 2, 0, 1 and so on.
            index = (index + 1) % mediaList.size
        }
    }

    private suspend fun playVideo(item: KioskMediaItem.Video, mediaList: List<KioskMediaItem>, currentIndex: Int, context: Context) {
        // The listener below completes this when playback ends or fails, and awaiting it keeps the
        // loop on this video until then.
        val playbackCompleted = CompletableDeferred<Unit>()
        withContext(Dispatchers.Main) {
            // No effect is passed, so the image view fades out and the player view fades in using
            // the alpha cross-fade.
            crossFadeViews(imageView, playerView)
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(item.file)))
            player.prepare()
            player.play()
        }

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // The listener removes itself so that ended events from later videos do not
                    // reach this deferred.
                    player.removeListener(this)
                    playbackCompleted.complete(Unit)
                }
            }

            // A video that cannot be opened or decoded never ends: its error moves the loop on.
            override fun onPlayerError(error: PlaybackException) {
                player.removeListener(this)
                playbackCompleted.complete(Unit)
            }
        }
        player.addListener(listener)
        playbackCompleted.await()
    }

    private suspend fun showImage(item: KioskMediaItem.Image, mediaList: List<KioskMediaItem>, currentIndex: Int) {
        withContext(Dispatchers.Main) {
            // Pausing silences any previous video while the image is shown.
            if (player.isPlaying) player.pause()
            crossFadeViews(playerView, imageView)
            Glide.with(context).load(item.file).into(imageView)
        }
        // The delay starts once loading is requested, so image loading time counts toward the
        // display duration.
        kotlinx.coroutines.delay(imageDisplayDuration)
    }

    private suspend fun showPdf(item: KioskMediaItem.Pdf, mediaList: List<KioskMediaItem>, currentIndex: Int) {
        // Every page is rendered to a bitmap on the IO dispatcher before the first page is shown. A
        // PDF that cannot be opened or rendered shows no pages, so the list plays on.
        val pages = withContext(Dispatchers.IO) {
            try { renderPdfPages(item.file) } catch (e: Exception) { e.printStackTrace(); emptyList() }
        }
        for (bitmap in pages) {
            withContext(Dispatchers.Main) {
                if (player.isPlaying) player.pause()
                playerView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setImageBitmap(bitmap)
                MediaPlaybackHelper.fadeIn(imageView, 500)
            }
            // Per-page duration is given in seconds; fall back to the image duration
            val durationMs = item.duration?.let { (it * 1000).toLong() } ?: imageDisplayDuration
            // A duration of 2.5 gives 2500 ms per page, and every page of the file uses the same
            // value.
            kotlinx.coroutines.delay(durationMs)
        }
    }

    /**
     * Opens the file read-only and renders each page at its own size into an ARGB_8888 bitmap.
     * Each page is closed before the next one opens, because PdfRenderer allows only one open page
     * at a time. The renderer is closed before its file descriptor, also when a step throws.
     */
    private fun renderPdfPages(pdfFile: File): List<Bitmap> {
        val bitmaps = mutableListOf<Bitmap>()
        ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fileDescriptor ->
            PdfRenderer(fileDescriptor).use { renderer ->
                val pageCount = renderer.pageCount
                for (i in 0 until pageCount) {
                    renderer.openPage(i).use { page ->
                        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmaps.add(bitmap)
                    }
                }
            }
        }
        return bitmaps
    }

    /**
     * Stops playback and drops the current item, while the player stays usable for later calls.
     * Any exception is printed rather than thrown.
     */
    fun stop() {
        try {
            player.stop()
            player.clearMediaItems()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Frees the player, and any exception from either call is printed rather than thrown.
     */
    fun release() {
        try {
            player.release()
            player.clearMediaItems()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
