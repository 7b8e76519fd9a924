/*
 * Helpers for a kiosk signage screen that classify media files by extension, start local or
 * zone-based playback on lifecycle coroutines, animate views and the scrolling text ticker, and
 * play YouTube links inside a WebView. The USB path filters and sorts a directory's files into
 * KioskMediaItem values and hands them, with a single cached SignageUSBPlayer, to a coroutine. The
 * WebView players suspend the calling coroutine until a JavaScript bridge resumes it, and clean up
 * the page if that coroutine is cancelled. Downloads run on Dispatchers.IO and are cached under
 * the app's media folder, and PDFs are rasterised page by page into bitmaps.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdatec.signage.databinding.ActivityKioskBinding
import com.evdatec.signage.model.Config
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.usb.SignageUSBPlayer
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.io.extension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray

object MediaPlaybackHelper {
@Volatile
var rotationPending = false

    // Supported video extensions
    val videoExtensions = listOf(
        "mp4", "mkv", "avi", "mov", "wmv", "flv", "webm",
        "mpeg", "mpg", "3gp", "m4v", "ogv", "ts", "vob"
    )

    // Supported image extensions
    val imageExtensions = listOf(
        "jpg", "jpeg", "png", "gif", "bmp", "webp",
        "tiff", "tif", "heic", "heif", "svg", "ico", "raw"
    )

    val pdfExtensions = listOf("pdf")


    /**
     * The USB player and its playback loop, kept until stopMediaPlaybackUsb; the context and
     * views passed on creation are the ones it keeps.
     */
    private var signagePlayer: SignageUSBPlayer? = null
    private var usbPlaybackJob: Job? = null
    /**
     * Creates the player lazily on first use and returns the same instance until it is stopped,
     * so calls in between ignore their context and view arguments.
     */
    private fun getOrCreateSignagePlayer(
        context: Context,
        playerView: androidx.media3.ui.PlayerView,
        imageView: ImageView
    ): SignageUSBPlayer {

        if (signagePlayer == null) {
            signagePlayer = SignageUSBPlayer(context, playerView, imageView)
        }

        return signagePlayer!!
    }

    fun startMediaPlaybackUsb(
        context: Context,
        mediaDir: File,
        playerView: androidx.media3.ui.PlayerView,
        imageView: ImageView,
        lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope
    ) {
        // A null from listFiles (missing or unreadable directory) becomes an empty list; sorting
        // by name fixes the play order, and files with unknown extensions are dropped by
        // mapNotNull.
        val mediaItems = mediaDir.listFiles()
            ?.sortedBy { it.name }
            ?.mapNotNull { file ->
                when (file.extension.lowercase()) {
                    in videoExtensions -> KioskMediaItem.Video(file)
                    in imageExtensions -> KioskMediaItem.Image(file)
                    in pdfExtensions -> KioskMediaItem.Pdf(file)
                    else -> null
                }
            } ?: emptyList()

        // Stops before a player is created, so an empty or unsupported folder leaves nothing
        // running.
        if (mediaItems.isEmpty()) {
            Log.e("USB", "No media found to play")
            return
        }

        // A loop still running (e.g. of an earlier activity) is stopped, so one player plays into
        // these views.
        stopMediaPlaybackUsb()
        val player = getOrCreateSignagePlayer(context, playerView, imageView)

        // Playback runs in the lifecycle scope, so it is cancelled when the owning lifecycle is
        // destroyed.
        usbPlaybackJob = lifecycleScope.launch {
            playUsbMediaItems(player, mediaItems, context)
        }
    }

    fun stopMediaPlaybackUsb() {
        // Does nothing if no USB player has been created yet.
        usbPlaybackJob?.cancel()
        signagePlayer?.release()
        signagePlayer = null
    }

    fun startMediaPlayback(
        context: Activity,
        player: ExoPlayer,
        player2: ExoPlayer,
        lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope,
        binding: ActivityKioskBinding
    ) {
        // Initialize your saved preferences
        val prefHelper = SharedPreferenceHelper(context)

        // The two zones run as independent coroutines on the same scope and share one preferences
        // helper; neither waits for the other.
        lifecycleScope.launch {
            playPrimaryMedia(prefHelper,player, binding, context)
        }

        lifecycleScope.launch {
            playSecondaryMedia(prefHelper,binding, player2, context, player)
        }

    }

/*
 * Runs the zone 1 playlist loop for the kiosk screen. On each pass it reads the shared composition
 * data, turns the first entry's files into a list of video, image, PDF or link items, starts
 * background downloads when the network is up, and updates the ticker when the composition id
 * changes. It then plays the item at the current index, suspending until that item is done,
 * advances the index, and applies a pending rotation. The index persists across passes, so
 * rebuilding the list from fresh data continues the rotation instead of restarting it.
 */
private suspend fun CoroutineScope.playPrimaryMedia(
    prefHelper: SharedPreferenceHelper,
    player: ExoPlayer,
    binding: ActivityKioskBinding,
    context: Activity
) {
    // Position in the playlist, kept across refreshes of the composition data
    var index = 0
    // Loops until the surrounding scope is cancelled, playing at most one item per pass, so new
    // composition data is picked up between items.
    while (isActive) {
        // Rebuilt from scratch on every pass, so removed or added files take effect at the next
        // item boundary.
        val mediaItems = mutableListOf<KioskMediaItem>()

        // The fields are read again each pass, so whatever code writes them can change what plays
        // next.
        val zones = Utilities.CompositionDataObject.compositionData
        val textZone = Utilities.CompositionDataObject.compositionDataText
        val layoutName = prefHelper.getString("layout_name", null)

        // Only the first composition entry fills the zone 1 playlist; the other entries are only
        // downloaded further down.
        if (zones.isNotEmpty()) {
            // Any other content type adds nothing, so the list stays empty and the loop polls
            // again after one second.
            when (zones[0].media.contentType) {
                "LINK" -> {
                    Log.d("KioskActivity", "zone 1 -> zone[0] ${zones[0].media.contentType}")
                    zones[0].media.config.files?.forEach { files ->
                        val extension = File(files.path.toString()).extension
                        Log.d("KioskActivity", "zone 1 -> extension ${extension}")
                        // Extensions are lowercased before lookup, so a file named "Notes.PDF"
                        // matches "pdf".
                        if (MediaPlaybackHelper.pdfExtensions.contains(extension.lowercase())) {
                            mediaItems.add(KioskMediaItem.Pdf(File(files.path.toString())))
                        } else {
                            mediaItems.add(KioskMediaItem.Link(File(files.path.toString())))
                        }
                    }
                }

                "IMAGE", "VIDEO" -> {
                    Log.d("KioskActivity", "zone 1 -> zone[0] ${zones[0].media.contentType}")
                    zones[0].media.config.files?.forEach { files ->
                        val extension = File(files.path.toString()).extension
                        // Files whose extension is in neither the video nor the image set are
                        // dropped from the playlist.
                        if (MediaPlaybackHelper.videoExtensions.contains(extension.lowercase())) {
                            mediaItems.add(KioskMediaItem.Video(File(files.path.toString()), url = files.path.toString()))
                        } else if (MediaPlaybackHelper.imageExtensions.contains(extension.lowercase())) {
                            mediaItems.add(
                                KioskMediaItem.Image(
                                    file = File(files.path.toString()),
                                    duration = files.duration?.toIntOrNull(),
                                    effect = zones[0].media.effect,
                                    url = files.path.toString()
                                )
                            )
                        }
                    }
                }
            }
        } else {
            // With no composition data, everything in zone 1 is hidden and the empty list sends
            // the loop into the one second wait.
            player.clearMediaItems()
            binding.playerView.visibility = View.GONE
            binding.webView.visibility = View.GONE
            binding.imageView.visibility = View.GONE
        }

        // Downloads run again on every pass for every file of every entry, not just the first;
        // YouTube and Drive links are skipped because they stream in the web view.
        if (MediaPlaybackHelper.isNetworkAvailable(context)) {
            Utilities.CompositionDataObject.compositionData.forEach { media ->
                media.media.config.files?.forEach { files ->

                    if (MediaPlaybackHelper.isYouTubeGoogleDriveUrl(files.path)) {
                        Log.d("KioskActivity", "zone 1 -> Youtube")
                    } else {
                        val extension = File(files.path.toString()).extension
                        Log.d("KioskActivity", "zone 1 -> extension ${extension}")
                        if (MediaPlaybackHelper.pdfExtensions.contains(extension.lowercase())) {
                            val url = files.path.toString()
                            MediaPlaybackHelper.downloadInBackground(context, url)
                        } else {
                            val url = files.path.toString()
                            MediaPlaybackHelper.downloadInBackground(context, url)
                            Log.d("KioskActivity", "zone 1 -> download $url")
                        }
                    }

                }
            }
        }

        // With no text media the ticker is hidden and the played id is brought in line with the
        // current id, so the ticker block below is skipped.
        if (textZone == null) {
            Log.d("KioskActivity tickerConfig1", "2")
            binding.tickerContainer.visibility = View.GONE
            if (Utilities.CompositionDataObject.compositionId != Utilities.CompositionDataObject.compositionId_Play) {
                Utilities.CompositionDataObject.compositionId_Play =
                    Utilities.CompositionDataObject.compositionId
            }
        }

        // Configures the ticker once per change of composition id: the played id is updated first,
        // so later passes with the same id do not rebuild it.
        if (Utilities.CompositionDataObject.compositionId != Utilities.CompositionDataObject.compositionId_Play) {
            textZone?.let { textMedia ->
                if (textMedia.media.contentType == "TEXT") {
                    Utilities.CompositionDataObject.compositionId_Play =
                        Utilities.CompositionDataObject.compositionId
                    MediaPlaybackHelper.tickerConfig(binding)
                }
            }
        }

        // Waiting here also means the modulo below never divides by zero, because the list is
        // non-empty past this point.
        if (mediaItems.isEmpty()) {
            delay(1000)
            continue
        }

        // The index can be past the end when the list shrank since the last pass; that pass plays
        // nothing and the index wraps below.
        if (index < mediaItems.size) {
            when (val item = mediaItems[index]) {
                is KioskMediaItem.Video -> {
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Video")
                    binding.playerView.visibility = View.VISIBLE
                    binding.webView.visibility = View.GONE
                    binding.imageView.visibility = View.GONE

                    // Zone 3 is hidden unless this exact layout name is stored.
                    if (layoutName == "Landscape Three Zone") {
                        Log.d("LandscapeThreeZone","Landscape Three Zone Visible")
                    }else{
                        Log.d("LandscapeThreeZone","Landscape Three Zone Gone")
                        binding.zone3.visibility = View.GONE
                    }

                    player.clearMediaItems()
                    // Prefer cached local file; fallback to remote URL
                    val remoteUrl = item.url
                    // A cached copy under the remote URL's local path wins; otherwise the player
                    // streams the URL directly.
                    val localFile = MediaPlaybackHelper.getLocalFile(context, remoteUrl)
                    val mediaUri = if (localFile.exists()) {
                        Uri.fromFile(localFile)
                    } else {
                        Uri.parse(remoteUrl)
                    }
                    player.setMediaItem(MediaItem.fromUri(mediaUri))
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Video $mediaUri")
                    // Repeat is off so the player reaches STATE_ENDED, which (like a player error)
                    // resumes the suspended coroutine below.
                    player.repeatMode = Player.REPEAT_MODE_OFF
                    binding.playerView.resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_FIT // Correct fitting mode
                    player.prepare()
                    player.play()
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Video play()")
                    // Suspend until the video has finished playing
                    suspendCancellableCoroutine<Unit> { cont ->
                        val listener = PlaybackEndListener(player, cont)
                        player.addListener(listener)
                        cont.invokeOnCancellation { player.removeListener(listener) }
                    }
                }

                is KioskMediaItem.Link -> {
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Link")
                    val isYouTube = MediaPlaybackHelper.isYouTubeGoogleDriveUrl(item.file.path)
                    if (isYouTube) {
                        binding.webView.visibility = View.VISIBLE
                        binding.playerView.visibility = View.GONE
                        binding.imageView.visibility = View.GONE

                        if (MediaPlaybackHelper.isGoogleDriveUrl(item.file.path)) {
                            // Takes the segment right after "/d/" and before the next slash; for
                            // "file/d/ABC123/view" the first split leaves "ABC123/view" and the
                            // second gives "ABC123".
                            val fileId = item.file.path
                                .split(Regex("/d/")).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                                .split(Regex("/")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                            val directStreamUrl = "https://drive.google.com/file/d/${fileId}/preview"
                            Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Link GoogleDrive $directStreamUrl")
                            delay(5000)
                        } else {
                            Log.d(
                                "KioskActivity",
                                "zone 1 -> KioskMediaItem.Link Youtube ${item.file.path}"
                            )
                            // When no video id can be pulled from the path, nothing is loaded and
                            // the slot is held for 5 s, as for a link that is not played here.
                            MediaPlaybackHelper.extractYouTubeId(item.file.path)?.let { videoId ->
                                MediaPlaybackHelper.playYouTubeVideo1(
                                    videoId, binding.webView
                                )
                            } ?: delay(5000)
                        }

                    } else {
                        // A link not played here holds its slot like an image without a duration,
                        // so a zone of such links waits instead of spinning.
                        delay(5000)
                    }
                }

                is KioskMediaItem.Image -> {
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Image")
                    // View changes and image loading run on the main thread; the display wait
                    // happens after this block returns.
                    withContext(Dispatchers.Main) {
                        if (layoutName == "Landscape Three Zone") {
                            Log.d("LandscapeThreeZone","Landscape Three Zone Visible ")
                        }else{
                            Log.d("LandscapeThreeZone","Landscape Three Zone Gone ")
                            binding.zone3.visibility = View.GONE
                        }

                        player.clearMediaItems()
                        binding.webView.visibility = View.GONE
                        binding.playerView.visibility = View.GONE


                        // Prefer cached local file; fallback to remote URL
                        val remoteUrl = item.url
                        val localFile = MediaPlaybackHelper.getLocalFile(context, remoteUrl)
                        val mediaUri = if (localFile.exists()) {
                            Uri.fromFile(localFile)
                        } else {
                            Uri.parse(remoteUrl)
                        }

                        // The callbacks show the image view while loading and on success, and hide
                        // it on a bad format or a validation error.
                        MediaPlaybackHelper.validateAndDisplayImage(
                            context = context,
                            imageUri = mediaUri,
                            imageView = binding.imageView,
                            onLoadingStarted = {
                                binding.imageView.visibility = View.VISIBLE
                            },
                            onInvalidFormat = {
                                binding.imageView.visibility = View.GONE
                            },
                            onLoadSuccess = {
                                binding.imageView.visibility = View.VISIBLE
                            },
                            onValidationError = {
                                binding.imageView.visibility = View.GONE
                            }
                        )
                    }

                    // A duration of 12 becomes 12000 ms; a null duration holds the image for 5000
                    // ms.
                    item.duration?.let {
                        val durationMs = (it * 1000).toLong()
                        delay(durationMs)
                    } ?: delay(5000)

                }

                is KioskMediaItem.Pdf -> {
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Pdf")
                    // Without a cached copy the remote string names no file, so no page shows
                    // until the download is done; the slot then lasts one page time.
                    val remoteUrl = item.file.path.toString()
                    val localFile = MediaPlaybackHelper.getLocalFile(context, remoteUrl)
                    val file = if (localFile.exists()) {
                        localFile
                    } else {
                        File(remoteUrl)
                    }
                    Log.d("KioskActivity", "zone 1 -> ${file.path}")
                    // Rendering every page to a bitmap runs on the IO dispatcher to keep it off
                    // the main thread.
                    val bitmaps = withContext(Dispatchers.IO) {
                        MediaPlaybackHelper.renderPdfPages(file)
                    }
                    Log.d("KioskActivity", "zone 1 -> bitmaps ${bitmaps.size}")
                    if (bitmaps.isEmpty()) delay((item.duration ?: 5) * 1000L)
                    // Pages are shown one by one on the main thread, each held for the item's
                    // duration in seconds, or 5 seconds when it is null.
                    bitmaps.forEach { pageBitmap ->
                        withContext(Dispatchers.Main) {
                            MediaPlaybackHelper.showPageBitmap(player, binding, pageBitmap)
                        }
                        item.duration?.let {
                            val durationMs = (it * 1000).toLong()
                            delay(durationMs)
                        } ?: delay(5000)
                    }
                }
            }
        }
        // Wraps to the start after the last item; for example, index 4 with three items skips
        // playback and becomes 5 % 3 = 2.
        index = (index + 1) % mediaItems.size

        // The flag is cleared before rotating so one request causes one rotation, and it is
        // checked only between items, never during playback.
        if (MediaPlaybackHelper.rotationPending) {
            MediaPlaybackHelper.rotationPending = false
            withContext(Dispatchers.Main) {
                MediaPlaybackHelper.rotateContent(context, binding) // Move view operations back to main thread
            }
        }

    }
}

    private fun tickerConfig(binding: ActivityKioskBinding) {
        try {
            Log.d("KioskActivity tickerConfig1", "1")

            val firstData = Utilities.CompositionDataObject.compositionDataText

            // Only acts when the composition item's content type is TEXT (case-insensitive); any
            // other type or a null chain leaves the ticker as it is.
            if (firstData?.media?.contentType.equals("TEXT", ignoreCase = true) == true) {

                    Log.d("KioskActivity tickerConfig1", "4")

                    val config = firstData?.media?.config
                    val text = config?.content ?: ""

                    // Empty or missing text hides the ticker instead of scrolling an empty strip.
                    if (text.isEmpty()) {

                        Log.d("KioskActivity tickerConfig1", "5")

                        binding.tickerContainer.visibility = View.GONE

                    } else {

                        Log.d("KioskActivity tickerConfig1", "6")

                        binding.tickerContainer.visibility = View.VISIBLE
                        startLeftTicker(config, binding)
                    }
            }
        } catch(e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    private fun startLeftTicker(config: Config?, binding: ActivityKioskBinding) {
        try {

            Log.d("KioskActivity startLeftTicker1", config?.content.toString())

            binding.tickerContainer.visibility = View.VISIBLE

            // Text
            binding.tickerText.text = config?.content ?: ""

            // Font color
            binding.tickerText.setTextColor(
                Color.parseColor(config?.fontColor ?: "#000000")
            )

            // Background
            binding.tickerContainer.setBackgroundColor(
                Color.parseColor(config?.backgroundColor ?: "#FFFFFF")
            )

            // Posted so the measurement runs after layout; before layout the parent width would
            // still be zero.
            binding.tickerText.post {

                val containerWidth = (binding.tickerText.parent as View).width

                val textWidth = binding.tickerText.paint
                    .measureText(config?.content ?: "")

                // The text starts just off the right edge and ends once its whole width has left
                // the left edge, so it travels containerWidth plus textWidth pixels.
                val startX = containerWidth.toFloat()
                val endX = -textWidth

                // Speed is in pixels per second, defaulting to 18 when missing or not a number.
                val speed = config?.scrollSpeed?.toFloatOrNull() ?: 18f

                // Example: a 1080 px container and 600 px of text at speed 18 give (1080 + 600) /
                // 18 * 1000 = 93333 ms per pass.
                val duration = ((containerWidth + textWidth) / speed * 1000).toLong()

                val animator = ObjectAnimator.ofFloat(
                    binding.tickerText,
                    "translationX",
                    startX,
                    endX
                )

                animator.duration = duration
                animator.interpolator = LinearInterpolator()
                // Repeats forever, jumping back to startX after each pass.
                animator.repeatCount = ObjectAnimator.INFINITE
                animator.start()

                Log.d("KioskActivity startLeftTicker1", "start()")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts from fully transparent so the fade is visible even if the view was already showing.
     */
    fun fadeIn(view: View, duration: Long = 500) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .setDuration(duration)
            .setListener(null)
    }

    fun fadeOut(view: View, duration: Long = 500) {
        view.animate()
            .alpha(0f)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // GONE is applied only when the fade finishes, so the view stays laid out
                    // while it fades.
                    view.visibility = View.GONE
                }
            })
    }

    fun zoom(view: View, duration: Long = 500) {
        // Grows from nothing to full size around the view's pivot.
        view.scaleX = 0f
        view.scaleY = 0f
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(duration)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    fun slide(view: View, duration: Long = 500) {
        // Starts 500 px left of its place and transparent, then moves right into position while
        // fading in.
        view.translationX = -500f
        view.alpha = 0f
        view.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun rotate(view: View, duration: Long = 500) {
        // Resets rotation first so each call spins a full turn from 0 to 360 degrees.
        view.rotation = 0f
        view.alpha = 0f
        view.animate()
            .rotation(360f)
            .alpha(1f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }


    fun fadeInPlayer(playerView: PlayerView, duration: Long = 800) {
        playerView.alpha = 0f
        playerView.visibility = View.VISIBLE
        playerView.animate()
            .alpha(1f)
            .setDuration(duration)
            .setListener(null)

    }

    fun fadeOutPlayer(playerView: PlayerView, duration: Long = 800) {
        playerView.animate()
            .alpha(0f)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // INVISIBLE rather than GONE keeps the player's layout space reserved, so
                    // surrounding views do not shift between items.
                    playerView.visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Shows an image in zone 1: a URI whose extension is not an image extension goes to
     * onInvalidFormat; otherwise Glide loads it into imageView and reports onLoadSuccess, or
     * onValidationError when loading fails.
     */
    fun validateAndDisplayImage(
        context: Context,
        imageUri: Uri,
        imageView: ImageView,
        onLoadingStarted: () -> Unit,
        onInvalidFormat: () -> Unit,
        onLoadSuccess: () -> Unit,
        onValidationError: () -> Unit
    ) {
        try {
            val extension = (imageUri.lastPathSegment ?: "").substringAfterLast('.', "").lowercase()
            if (extension !in imageExtensions) {
                Log.d("KioskActivity", "zone 1 -> not an image $imageUri")
                onInvalidFormat()
                return
            }
            onLoadingStarted()
            Glide.with(context)
                .load(imageUri)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.e("KioskActivity", "zone 1 -> image load failed ${e?.message}")
                        onValidationError()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        onLoadSuccess()
                        return false
                    }
                })
                .into(imageView)
        } catch (e: Exception) {
            Log.e("KioskActivity", "zone 1 -> image error ${e.message}")
            onValidationError()
        }
    }

    /**
     * Case-insensitive substring match on the host names, so any URL that merely contains one of
     * them also matches; null returns false.
     */
    internal fun isYouTubeGoogleDriveUrl(url: String?): Boolean {
        url ?: return false
        val lower = url.lowercase(Locale.getDefault())
        return lower.contains("youtube.com") ||
                lower.contains("youtu.be") ||
                lower.contains("youtube-nocookie.com") ||
                lower.contains("drive.google.com")
    }

    internal fun isGoogleDriveUrl(url: String?): Boolean {
        url ?: return false
        return url.lowercase(Locale.getDefault()).contains("drive.google.com")
    }

    private suspend fun playYouTubeVideo(videoId: String, webView: WebView): Unit {

        // Suspends until the bridge callback resumes it or the coroutine is cancelled; the page's
        // own load completing does not resume it.
        return suspendCancellableCoroutine { cont ->

            Log.d("KioskActivity", "KioskMediaItem.Link Youtube videoId " + videoId)

            // Enable cookies and third party cookies for YouTube
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            // JS bridge resumes the coroutine when playback ends
            val bridge = YouTubeBridge {
                Log.d("KioskActivity", "YouTube: ENDED detected, resuming")
                // The isActive check stops a second ENDED event, or one arriving after
                // cancellation, from resuming the continuation twice, which would throw.
                if (cont.isActive) cont.resume(Unit)
            }

            with(webView.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Without this, autoplay would wait for a tap that the touch blocker below never
                // lets through.
                mediaPlaybackRequiresUserGesture = false  // allow autoplay
                loadsImagesAutomatically = true
                allowFileAccess = true
                allowContentAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                builtInZoomControls = false
                displayZoomControls = false
                pluginState = android.webkit.WebSettings.PluginState.ON
            }

            webView.webChromeClient = WebChromeClient()

            webView.webViewClient = object : android.webkit.WebViewClient() {
                override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("KioskActivity", "WebView: onPageFinished $url")
                }
            }

            // Register the bridge before loadUrl
            webView.addJavascriptInterface(bridge, "Android")

            // Block ALL touch interaction so nothing obstructs the video
            webView.setOnTouchListener { _, _ -> true }

            // The watch URL is wrapped in a one-element JSON array, then Base64-encoded URL-safe
            // and without line breaks so it fits in a query parameter unescaped.
            val jsonArray = JSONArray().apply {
                put("https://www.youtube.com/watch?v=${videoId}")
            }
            val encoded = Base64.encodeToString(
                jsonArray.toString().toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP
            )
            val url = "https://player.kiosk.example/linkplayer?files=$encoded"
            webView.loadUrl(url)

            Log.d("KioskActivity", "KioskMediaItem.Video loadUrl")

            // Clean up the WebView when the coroutine is cancelled
            cont.invokeOnCancellation {
                webView.post {
                    webView.removeJavascriptInterface("Android")
                    webView.stopLoading()
                    // Loading a blank page stops any audio or video still playing after
                    // cancellation.
                    webView.loadUrl("about:blank")
                }
            }
        }

    }

    /**
     * Does the same as playYouTubeVideo, but resuming is left to the bridge and Chrome client
     * objects, both of which receive the continuation.
     */
    internal suspend fun playYouTubeVideo1 (videoId: String, webView: WebView): Unit {

        return suspendCancellableCoroutine { cont ->

            Log.d("KioskActivity", "Playing YouTube: $videoId")

            with(webView.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                loadsImagesAutomatically = true
                allowFileAccess = true
                allowContentAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                builtInZoomControls = false
                displayZoomControls = false
                pluginState = android.webkit.WebSettings.PluginState.ON
            }

            // Register bridge and clients before loadUrl
            webView.addJavascriptInterface(ResumeYouTubeBridge(cont), "Android")

            webView.webChromeClient = ResumeChromeClient(cont)
            webView.webViewClient   = ResumeWebViewClient()

            // Block ALL touch interaction so nothing obstructs the video
            webView.setOnTouchListener { _, _ -> true }

            val jsonArray = JSONArray().apply {
                put("https://www.youtube.com/watch?v=${videoId}")
            }

            val encoded = Base64.encodeToString(
                jsonArray.toString().toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP
            )

            val url = "https://player.kiosk.example/linkplayer?files=$encoded"

            webView.loadUrl(url)

            // Cleanup on cancellation
            cont.invokeOnCancellation {
                webView.post {
                    webView.removeJavascriptInterface("Android")
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                }
            }
        }
    }

    /**
     * Disables pointer events on the page body and hides native controls on every video element
     * present when the script runs.
     */
    internal fun injectYouTubeListener(webView: WebView) {
        webView.evaluateJavascript(
            """
    (function() {
        document.body.style.pointerEvents = 'none';
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            videos[i].controls = false;
        }
    })();
    """.trimIndent(), null
        )
    }

    internal fun extractYouTubeId(url: String): String? {

        // The lookbehind accepts a "v=" or "/" before the match, and the first run of exactly 11
        // ID characters wins; no match returns null.
        val regex = "(?<=v=|/)([a-zA-Z0-9_-]{11})".toRegex()

        return regex.find(url)?.value
    }

    private fun getEmbedUrl(url: String): String {

        if (url.contains("youtube.com") || url.contains("youtu.be")) {

            val videoId =
                if (url.contains("watch?v=")) {
                    // Example: ".../watch?v=abc123&t=5" splits on the literal "watch?v=", takes
                    // "abc123&t=5" and keeps the part before the first "&", giving "abc123".
                    url.split("watch\\?v=".toRegex())
                        .dropLastWhile { it.isEmpty() }[1]
                        .split("&".toRegex())
                        .dropLastWhile { it.isEmpty() }[0]
                } else {
                    // For short links such as youtu.be/ID the ID is everything after the last
                    // slash.
                    url.substring(url.lastIndexOf("/") + 1)
                }

            return "https://www.youtube.com/embed/$videoId"
        }

        if (url.contains("drive.google.com")) {

            // Example: ".../file/d/FILEID/view" takes the text after "/d/" up to the next slash,
            // giving "FILEID".
            val fileId = url.split("/d/".toRegex())
                .dropLastWhile { it.isEmpty() }[1]
                .split("/".toRegex())
                .dropLastWhile { it.isEmpty() }[0]

            return "https://drive.google.com/file/d/$fileId/preview"
        }

        // Anything neither YouTube nor Drive is returned unchanged.
        return url
    }

    internal fun getLocalFile(
        context: Context,
        url: String
    ): File {

        // The cache name is the last path segment of the URL, so two URLs ending in the same name
        // share one local file.
        val fileName =
            url.substringAfterLast("/")

        val mediaDir =
            File(context.filesDir, "media")

        // Creates the media folder under internal storage on first use.
        if (!mediaDir.exists()) {
            mediaDir.mkdirs()
        }

        val file = File(mediaDir, fileName)

        if (!checkVideoFile(mediaDir)) {
            return File("")
        }

        return file
    }

    /**
     * Returns false for a missing path or a zero-length file, logging the failure.
     */
    private fun checkVideoFile(file: File): Boolean {

        if (!file.exists() || file.length() == 0L) {
            Log.e("VIDEO_DEBUG", "VIDEO FILE IS MISSING OR EMPTY")
            return false
        }

        return true
    }

    private suspend fun downloadIfNeeded(
        context: Context,
        url: String
    ): File? {

        val localFile =
            getLocalFile(context, url)

        // A file already present is returned without any network access.
        if (localFile.exists()) {
            Log.d("KioskActivity","zone 1 -> already cached")
            return localFile
        }

        return try {

            // The download runs on the IO dispatcher; any exception is logged and turned into null
            // so callers can skip the item.
            withContext(Dispatchers.IO) {
                downloadFile(url, localFile)
            }

        } catch (e: Exception) {
            Log.d("KioskActivity","zone 1 -> Exception " + e.message )
            null
        }
    }

    fun downloadInBackground(
        context: Context,
        url: String
    ) {

        // Uses a fresh scope not tied to any lifecycle, so the job keeps running after the screen
        // that started it is gone and cannot be cancelled from here.
        CoroutineScope(Dispatchers.IO).launch {
            downloadInBackgroundJob(context, url)
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {

        val cm =
            context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager

        // Returns false when there is no active network or its capabilities cannot be read.
        val network =
            cm.activeNetwork ?: return false

        val caps =
            cm.getNetworkCapabilities(network)
                ?: return false

        // Checks only that the network claims internet access, not that the connection has been
        // validated.
        return caps.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
    }

    /**
     * Every page is rendered up front and all bitmaps are held in memory at once, so large
     * documents cost width × height × 4 bytes per page.
     */
    internal fun renderPdfPages(pdfFile: File): List<Bitmap> {

        val bitmaps = mutableListOf<Bitmap>()
        // A PDF not downloaded yet has no pages to show.
        if (!pdfFile.isFile) return bitmaps

        val pfd =
            ParcelFileDescriptor.open(
                pdfFile,
                ParcelFileDescriptor.MODE_READ_ONLY
            )

        val renderer = PdfRenderer(pfd)

        for (i in 0 until renderer.pageCount) {

            val page = renderer.openPage(i)

            // Scales PDF points by the system display density; for example a 612-point-wide page
            // at density 2.0 becomes a 1224-pixel bitmap.
            val densityScale =
                Resources.getSystem().displayMetrics.density

            val width =
                (page.width * densityScale).toInt()

            val height =
                (page.height * densityScale).toInt()

            val bmp =
                Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )

            val canvas = Canvas(bmp)

            // PDF pages may have transparent areas, so the bitmap is filled white first to avoid a
            // black background.
            canvas.drawColor(Color.WHITE)

            val matrix = Matrix()

            matrix.setScale(
                densityScale,
                densityScale
            )

            page.render(
                bmp,
                null,
                matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            )

            bitmaps.add(bmp)

            // PdfRenderer allows only one open page at a time, so each page must be closed before
            // the next openPage.
            page.close()
        }

        // The renderer is closed before the file descriptor it reads from.
        renderer.close()
        pfd.close()

        return bitmaps
    }
}
