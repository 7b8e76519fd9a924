/*
 * Runs the zone 1 playlist loop for the kiosk screen. On each pass it reads the shared composition
 * data, turns the first entry's files into a list of video, image, PDF or link items, starts
 * background downloads when the network is up, and updates the ticker when the composition id
 * changes. It then plays the item at the current index, suspending until that item is done,
 * advances the index, and applies a pending rotation. The index persists across passes, so
 * rebuilding the list from fresh data continues the rotation instead of restarting it.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

import com.evdatec.signage.databinding.ActivityKioskBinding
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper

import java.io.File

import kotlin.coroutines.resume
import kotlin.io.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.startMediaPlayback2(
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
        val untitledMedia = Utilities.CompositionDataObject.compositionData
        val untitledMediaText = Utilities.CompositionDataObject.compositionDataText
        val layoutName = prefHelper.getString("layout_name", null)

        // Only the first composition entry fills the zone 1 playlist; the other entries are only
        // downloaded further down.
        if (untitledMedia.isNotEmpty()) {
            // Any other content type adds nothing, so the list stays empty and the loop polls
            // again after one second.
            when (untitledMedia[0].media.contentType) {
                "LINK" -> {
                    Log.d("KioskActivity", "zone 1 -> zone[0] ${untitledMedia[0].media.contentType}")
                    untitledMedia[0].media.config.files?.forEach { files ->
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
                    Log.d("KioskActivity", "zone 1 -> zone[0] ${untitledMedia[0].media.contentType}")
                    untitledMedia[0].media.config.files?.forEach { files ->
                        val extension = File(files.path.toString()).extension
                        // Files whose extension is in neither the video nor the image set are
                        // dropped from the playlist.
                        if (MediaPlaybackHelper.videoExtensions.contains(extension.lowercase())) {
                            mediaItems.add(KioskMediaItem.Video(File(files.path.toString())))
                        } else if (MediaPlaybackHelper.imageExtensions.contains(extension.lowercase())) {
                            mediaItems.add(
                                KioskMediaItem.Image(
                                    file = File(files.path.toString()),
                                    duration = files.duration?.toIntOrNull(),
                                    effect = untitledMedia[0].media.effect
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
        if (untitledMediaText == null) {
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
            untitledMediaText?.let { textMedia ->
                if (textMedia.media.contentType == "TEXT") {
                    Utilities.CompositionDataObject.compositionId_Play =
                        Utilities.CompositionDataObject.compositionId
                    MediaPlaybackHelper.tickerConfig1(binding)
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
                    val remoteUrl = item.file.toString()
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
                    // Repeat is off so the player reaches STATE_ENDED, which is the only signal
                    // that resumes the suspended coroutine below.
                    player.repeatMode = Player.REPEAT_MODE_OFF
                    binding.playerView.resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_FIT // Correct fitting mode
                    player.prepare()
                    player.play()
                    Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Video play()")
                    // Suspend until the video has finished playing
                    suspendCancellableCoroutine<Unit> { cont ->
                        val listener = object : Player.Listener {
                            // The listener removes itself on end so listeners do not pile up
                            // across videos, and the isActive check skips resuming a continuation
                            // that was already cancelled.
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackState == Player.STATE_ENDED) {
                                    player.removeListener(this)
                                    if (cont.isActive) {
                                        cont.resume(Unit)
                                    }
                                }
                            }
                        }
                        player.addListener(listener)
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
                        } else {
                            Log.d(
                                "KioskActivity",
                                "zone 1 -> KioskMediaItem.Link Youtube ${item.file.path}"
                            )
                            // When no video id can be pulled from the path, nothing is loaded and
                            // the loop moves on.
                            MediaPlaybackHelper.extractYouTubeId(item.file.path)?.let { videoId ->
                                MediaPlaybackHelper.playYouTubeVideo1(
                                    videoId, binding.webView
                                )
                            }
                        }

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
                        val remoteUrl = item.file.toString()
                        val localFile = MediaPlaybackHelper.getLocalFile(context, remoteUrl)
                        val mediaUri = if (localFile.exists()) {
                            Uri.fromFile(localFile)
                        } else {
                            Uri.parse(remoteUrl)
                        }

                        val imageUrl = mediaUri
                        // The callbacks show the image view while loading and on success, and hide
                        // it on a bad format or a validation error.
                        MediaPlaybackHelper.validateAndDisplayImage(
                            context = context,
                            imageUri = imageUrl,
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
                    // Falls back to a File built from the remote string when no cached copy
                    // exists, so rendering reads that path as given.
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
                        MediaPlaybackHelper.renderPdfBitmaps(file)
                    }
                    Log.d("KioskActivity", "zone 1 -> bitmaps ${bitmaps.size}")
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
