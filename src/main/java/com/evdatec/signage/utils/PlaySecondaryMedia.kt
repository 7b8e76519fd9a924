/*
 * Runs the endless playlist loop for the second content zone of the kiosk screen, cycling through
 * that zone's videos, images and PDF pages until the coroutine scope is cancelled. Each pass
 * rereads the shared composition data and the saved layout name, and rebuilds the media list from
 * the zone at index 1. When that zone does not apply, the pass hides zone3 and its views and
 * clears player2. Otherwise it plays the item at zoneIndex2 and suspends until the video ends or
 * the image or page duration passes, then advances the index.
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
import com.evdatec.signage.model.CompositionZone
import com.evdatec.signage.model.FilesNew
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

 suspend fun CoroutineScope.playSecondaryMedia(
    prefHelper: SharedPreferenceHelper,
    binding: ActivityKioskBinding,
    player2: ExoPlayer,
    context: Activity,
    player: ExoPlayer
) {
    // Outlives each pass while mediaList is rebuilt every time, so the position carries over even
    // when the composition changes.
    var zoneIndex2 = 0

    // Composition data is read again on every pass, so new content is picked up at the next item
    // boundary.
    while (isActive) {

        val mediaList = mutableListOf<KioskMediaItem>()

        val zones: List<CompositionZone> = Utilities.CompositionDataObject.compositionData

        val saved_layout_name: String? = prefHelper.getString("layout_name",null)

        // --------------------  check zone 2 Composition Data not empty  --------------------
        if (zones.isNotEmpty()) {

            // Only this saved layout name, with a second zone stored, fills the second zone; any
            // other layout, or none saved, takes the hide branch and leaves mediaList empty.
            if (saved_layout_name == "Landscape Three Zone" && zones.size > 1) {
                // --------------------  Zone 2  --------------------
                when (zones[1].media.contentType) {
                    "IMAGE", "VIDEO" -> {
                        Log.d("KioskActivity", "zone 2 -> zone[1] "+zones[1].media.contentType)
                        // A null file list becomes empty, so the zone adds nothing and the loop
                        // falls into the one-second retry below.
                        val normalFiles: List<FilesNew> = zones[1].media.config.files ?: listOf<FilesNew>()
                        for (mediaFile in normalFiles) {
                            val file = File(mediaFile.path.toString())
                            val extension = file.extension

                            // The extension is lowercased before lookup, so "CLIP.MP4" is checked
                            // as "mp4"; files matching neither set are left out.
                            if (extension.lowercase() in MediaPlaybackHelper.videoExtensions) {
                                mediaList.add(KioskMediaItem.Video(File(mediaFile.path.toString()), url = mediaFile.path.toString()))
                            } else if (extension.lowercase() in MediaPlaybackHelper.imageExtensions) {
                                // Duration text that is not a whole number becomes null here,
                                // which later selects the 5000 ms default.
                                mediaList.add(KioskMediaItem.Image(File(mediaFile.path.toString()), null, mediaFile.duration?.toIntOrNull(), zones[1].media.effect, mediaFile.path.toString()))
                            }
                        }
                    }
                    "LINK" -> {
                        Log.d("KioskActivity", "zone 2 -> zone[1] "+zones[1].media.contentType)
                        val normalFiles: List<FilesNew> = zones[1].media.config.files ?: listOf<FilesNew>()
                        for (mediaFile in normalFiles) {
                            val file = File(mediaFile.path.toString())
                            val extension = file.extension
                            Log.d("KioskActivity", "zone 2 -> extension "+extension)
                            // In LINK content only PDF extensions become Pdf items; every other
                            // path is queued as Video and goes to player2 as a parsed URI.
                            if (extension.lowercase() in MediaPlaybackHelper.pdfExtensions) {
                                mediaList.add(KioskMediaItem.Pdf(file = File(mediaFile.path.toString())))
                            }else{
                                mediaList.add(KioskMediaItem.Video(File(mediaFile.path.toString()), url = mediaFile.path.toString()))
                            }
                        }
                    }
                }
            } else {
                // --------------------  Zone Landscape Three Zone gone  --------------------
                Log.d("LandscapeThreeZone", "Landscape Three Zone Gone")
                binding.zone3.visibility = View.GONE
                // Clearing the items stops the hidden zone from holding its previous video.
                player2.clearMediaItems()
                binding.playerView2.visibility = View.GONE
                binding.webView2.visibility = View.GONE
                binding.imageView2.visibility = View.GONE
            }
        } else {
            // --------------------  Zone 2 gone  --------------------
            binding.zone3.visibility = View.GONE
            player2.clearMediaItems()
            binding.playerView2.visibility = View.GONE
            binding.webView2.visibility = View.GONE
            binding.imageView2.visibility = View.GONE
        }

        // Waiting one second and retrying keeps the loop from spinning, and it also means the
        // modulo below never divides by zero.
        if (mediaList.isEmpty()) {
            delay(1000)
            continue
        }

        // The saved index can exceed a list that shrank since the last pass; in that case nothing
        // plays and the index is only wrapped.
        if (zoneIndex2 < mediaList.size) {
            when (val item = mediaList[zoneIndex2]) {
                is KioskMediaItem.Video -> {
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Video")
                    binding.playerView2.visibility = View.VISIBLE
                    binding.webView2.visibility = View.GONE
                    binding.imageView2.visibility = View.GONE
                    binding.zone3.visibility = View.VISIBLE

                    // Removes the previous item so that only the new video is prepared.
                    player2.clearMediaItems()
                    // Determine local file or remote URL
                    val localFile = MediaPlaybackHelper.getLocalFile(context, item.url)
                    // A local copy is preferred; otherwise the stored path string is treated as a
                    // URI, so remote links stream.
                    val uri = if (localFile.exists()) Uri.fromFile(localFile)
                    else Uri.parse(item.url)
                    // Video setup
                    player2.setMediaItem(MediaItem.fromUri(uri))
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Video $uri")
                    // Repeat is off so that playback can reach STATE_ENDED, which (like a player
                    // error) ends the wait below.
                    player2.repeatMode = Player.REPEAT_MODE_OFF
                    binding.playerView2.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    player2.prepare()
                    player2.play()
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Video play()")
                    // Wait until playback ends
                    suspendCancellableCoroutine<Unit> { cont ->
                        val listener = ZoneTwoPlaybackEndListener(player2, cont)
                        player2.addListener(listener)
                        cont.invokeOnCancellation { player2.removeListener(listener) }
                    }
                }

                is KioskMediaItem.Link -> {
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Link")
                    if(MediaPlaybackHelper.isYouTubeGoogleDriveUrl(item.file.path)) {
                        binding.webView2.visibility = View.VISIBLE
                        binding.playerView2.visibility = View.GONE
                        binding.imageView2.visibility = View.GONE
                        if (MediaPlaybackHelper.isGoogleDriveUrl(item.file.path)) {
                            // Process Google Drive link
                            val parts = item.file.path!!.split("/d/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val googleDriveUrl = parts[1].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                            val directGoogleDriveUrl = "https://drive.google.com/uc?export=download&id=$googleDriveUrl"
                            Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Video GoogleDrive $directGoogleDriveUrl")
                        } else {
                            // Process YouTube link
                            Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Video Youtube ${item.file.path}")
                            val videoId = MediaPlaybackHelper.extractYouTubeId(item.file.path)
                            // When no id can be extracted, nothing is shown and the loop moves
                            // straight on to the next item.
                            videoId?.let { MediaPlaybackHelper.playYouTubeVideo1(it, binding.webView2) }
                        }
                    }
                }

                is KioskMediaItem.Image -> {
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Image")
                    // Load & display image
                    withContext(Dispatchers.Main) { MediaPlaybackHelper.showImage(player2, binding, item, context) }
                    // Wait image duration
                    delay(item.duration?.let { it * 1000 }?.toLong() ?: 5000L)
                }

                is KioskMediaItem.Pdf -> {
                    Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Pdf")
                    // Determine local file or remote URL
                    val localFile = MediaPlaybackHelper.getLocalFile(context, item.file.toString())
                    // Without a local copy the stored path names no file, so no page shows yet;
                    // the slot then lasts one page time.
                    val uri = if (localFile.exists()) localFile else File(item.file.toString())
                    // Render PDF pages into bitmaps
                    val bitmaps = withContext(Dispatchers.IO){
                        MediaPlaybackHelper.renderPdfPages(uri)
                    }
                    if (bitmaps.isEmpty()) delay((item.duration ?: 5) * 1000L)
                    // Display each page
                    for (bitmap in bitmaps) {
                        withContext(Dispatchers.Main) { MediaPlaybackHelper.showPdfPage(player2, binding, bitmap) }
                        // Each page stays up for the item's duration, so a three-page PDF with
                        // duration 4 takes 12 seconds.
                        delay(item.duration?.let { it * 1000 }?.toLong() ?: 5000L)
                    }
                }
            }
        }
        // With three items, index 2 wraps to (2+1)%3 = 0; an out-of-range index 4 with three items
        // becomes 2.
        zoneIndex2 = (zoneIndex2 + 1) % mediaList.size
    }
}
