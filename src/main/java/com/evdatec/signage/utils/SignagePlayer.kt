/*
 * Plays a looping signage playlist of remote files on one PlayerView. Each entry's path is joined
 * to baseUrl and sorted by extension into an ExoPlayer video or a Glide image in an ImageView laid
 * over the player. playMediaFilesInfinite suspends on each item until it finishes, so items run
 * strictly one after another. The single player and the overlay are shared by every item: videos
 * fade the overlay out and play underneath, while images stop a playing video and fade the overlay
 * in. The constructor wires both into the view, and release tears them down.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.evdatec.signage.model.FilesNew
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * imageDisplayDuration is in milliseconds; each image stays on screen that long before the loop
 * moves on.
 */
class SignagePlayer(
    private val context: Context,
    private val playerView: PlayerView,
    private val baseUrl: String,
    private val imageDisplayDuration: Long = 5000L
) {

    /**
     * First accessed in configurePlayer during init, so the player is created as soon as the
     * object is constructed.
     */
    private val player: ExoPlayer by lazy {
        createExoPlayer()
    }

    /**
     * Set while a main-thread transition block runs; a block that finds it already set skips its
     * setup.
     */
    private var isTransitioning = false
    /**
     * Full-size, center-cropped layer that starts hidden and only becomes visible while an image
     * is showing.
     */
    private val imageOverlay: ImageView by lazy {
        ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
    }

    private var currentJob: Job? = null

    /**
     * configurePlayer runs first so the player is attached before the overlay is added as a later
     * child, which the FrameLayout draws above the video.
     */
    init {
        configurePlayer()
        setupOverlay()
    }

    private fun setupOverlay() {
        (playerView as? FrameLayout)?.addView(imageOverlay)
    }

    private fun createExoPlayer(): ExoPlayer {
        // Playback starts once 2 s is buffered, or 5 s after a rebuffer, and loading keeps 5 to 15
        // s ahead; time thresholds take priority over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5000,  // minBufferMs
                15000, // maxBufferMs
                2000,  // bufferForPlaybackMs
                5000   // bufferForPlaybackAfterRebufferMs
            )
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Caps track selection at SD resolution.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSizeSd()
                    .setAllowMultipleAdaptiveSelections(true)
            )
        }

        return ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
    }

    private fun configurePlayer() {
        playerView.player = player
        // Repeat stays off so each clip reaches STATE_ENDED, which is the signal playVideoFromUrl
        // waits for to advance.
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
    }

    /**
     * Returns at once on an empty list, otherwise runs until the calling coroutine is cancelled,
     * which takes effect at the delay, withContext or await calls inside each item.
     */
    suspend fun playMediaFilesInfinite(filePaths: List<FilesNew>) {
        if (filePaths.isEmpty()) return
        currentJob = currentCoroutineContext()[Job]

        var currentIndex = 0

        // The modulo wraps the index, so with 3 files it goes 0, 1, 2, 0, 1 and so on.
        while (true) {
            val filePath =filePaths[currentIndex]
            // If path is null, toString yields the text null, which has no known extension and so
            // only waits one second.
            playMediaFile(filePath.path.toString(), filePaths, currentIndex)

            // Move to next index for next iteration
            currentIndex = (currentIndex + 1) % filePaths.size
        }
    }

    private suspend fun playMediaFile(filePath: String, allFiles: List<FilesNew>, currentIndex: Int) {

        val fullUrl = buildMediaUrl(filePath)



        Log.e("SignagePlayer", "Playing media file: $fullUrl")
        // Unknown types still cost one second, so a playlist of unrecognised files does not spin
        // without pausing.
        when {
            isVideoFile(filePath) -> playVideoFromUrl(fullUrl, allFiles, currentIndex)
            isImageFile(filePath) -> showImageFromUrl(fullUrl, allFiles, currentIndex)
            else -> {
                delay(1000)
            }
        }
    }

    private suspend fun playVideoFromUrl(videoUrl: String, allFiles: List<FilesNew>, currentIndex: Int) {
        // Completed by the listener either on STATE_ENDED or on an error, so a failing clip just
        // moves the loop to the next item.
        val playbackCompleted = CompletableDeferred<Unit>()

        withContext(Dispatchers.Main) {
            if (isTransitioning) return@withContext
            isTransitioning = true

            // Fade out the image overlay
            imageOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    // Hidden once the fade ends, and alpha is restored so the view is not left
                    // transparent.
                    imageOverlay.visibility = View.GONE
                    imageOverlay.alpha = 1f
                }
                .start()

            // Progressive HTTP source; cross-protocol redirects let an http URL redirect to https
            // and back.
            val mediaSource = ProgressiveMediaSource.Factory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("ExoPlayer")
                    .setAllowCrossProtocolRedirects(true)
            ).createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)))

            // Setting a new source replaces the previous clip, so the same player serves every
            // video.
            player.setMediaSource(mediaSource)
            player.prepare()
            player.play()
            isTransitioning = false
        }

        val playbackListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        // Self-removal keeps listeners from piling up across clips; the removal
                        // after await then repeats harmlessly.
                        player.removeListener(this)
                        playbackCompleted.complete(Unit)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                println("Video playback error: ${error.message}")
                player.removeListener(this)
                playbackCompleted.complete(Unit)
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                println("Video loading: $isLoading")
            }
        }

        player.addListener(playbackListener)
        try {
            playbackCompleted.await()
        } finally {
            player.removeListener(playbackListener)
        }
    }

    /**
     * Suspends for imageDisplayDuration, measured from the start of the load rather than from when
     * the image appears.
     */
    private suspend fun showImageFromUrl(imageUrl: String, allFiles: List<FilesNew>, currentIndex: Int) {

        withContext(Dispatchers.Main) {
            if (isTransitioning) return@withContext
            isTransitioning = true

            // Stop video playback if playing
            if (player.isPlaying) {
                // Stopping ends video loading and decoding while the overlay covers the surface.
                player.stop()
            }

            // Load and show image
            imageOverlay.alpha = 0f
            // Alpha is set to 0 before showing so the fade-in starts from transparent.
            imageOverlay.visibility = View.VISIBLE

            // Glide loads asynchronously, so the picture can arrive after the fade has already
            // begun.
            Glide.with(context)
                .load(imageUrl)
                .into(imageOverlay)

            // Fade in animation
            imageOverlay.animate()
                .alpha(1f)
                .setDuration(300)
                .start()

            isTransitioning = false
        }

        // Wait for display duration
        delay(imageDisplayDuration)
    }

    // Preload next media for smooth transitions
    private fun preloadNextMedia(currentIndex: Int, allFiles: List<String>) {
        // Wraps to the first path after the last; callers must pass a non-empty list, since size
        // zero makes the modulo fail.
        val nextIndex = (currentIndex + 1) % allFiles.size
        allFiles.getOrNull(nextIndex)?.let { nextFilePath ->
            val nextFullUrl = buildMediaUrl(nextFilePath)

            Log.e("SignagePlayer", "Playing media file: $nextFullUrl")

            if (isVideoFile(nextFilePath)) {
                preloadVideoUrl(nextFullUrl)
            } else if (isImageFile(nextFilePath)) {
                // Glide preload fetches into its cache without a target, so a later load of the
                // same URL can be served from the cache.
                Glide.with(context)
                    .load(nextFullUrl)
                    .preload()
            }
        }

    }

    /**
     * Prepares the URL on a throwaway player, then stops and releases it 3 seconds later.
     */
    private fun preloadVideoUrl(videoUrl: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An IO thread has no Looper, so ExoPlayer falls back to the main looper, which is
                // why the player's later calls run on Main.
                val preloadPlayer = ExoPlayer.Builder(context)
                    .setLoadControl(DefaultLoadControl.Builder().build())
                    .build()

                val dataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent("ExoPlayer-Preload")

                withContext(Dispatchers.Main) {
                    preloadPlayer.setMediaSource(
                        ProgressiveMediaSource.Factory(
                            dataSourceFactory
                        ).createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)))
                    )
                    preloadPlayer.prepare()

                    // Release preload player after a delay
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(3000)
                        preloadPlayer.stop()
                        preloadPlayer.release()
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed, so preloading never interrupts playback.
                println("Preload error: ${e.message}")
            }
        }
    }

    private fun buildMediaUrl(filePath: String): String {
        // Strips one leading slash: baseUrl "cdn/media" with path "/clips/a.mp4" gives
        // "cdn/media/clips/a.mp4".
        return "$baseUrl/${filePath.let { if (it.startsWith("/")) it.substring(1) else it }}"
    }

    private fun isVideoFile(filePath: String): Boolean {
        // Takes the text after the last dot, lowercased, so "Intro.MP4" counts as mp4; a name with
        // no dot matches neither list.
        val extension = filePath.substringAfterLast('.', "").lowercase()
        return extension in listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "3gp")
    }

    private fun isImageFile(filePath: String): Boolean {
        val extension = filePath.substringAfterLast('.', "").lowercase()
        return extension in listOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
    }

    fun pause() {
        currentJob?.cancel()
        // Only the video is paused; an image already showing stays on screen.
        if (player.isPlaying) {
            player.pause()
        }
    }

    fun resume() {
        // Resumes only when no image is showing, so a paused video does not play hidden behind the
        // overlay.
        if (!player.isPlaying && imageOverlay.visibility != View.VISIBLE) {
            player.play()
        }
    }

    /**
     * The instance is not reusable afterwards, because the lazy player stays released and is never
     * rebuilt.
     */
    fun release() {
        currentJob?.cancel()
        player.release()
        (playerView as? FrameLayout)?.removeView(imageOverlay)
    }
}
