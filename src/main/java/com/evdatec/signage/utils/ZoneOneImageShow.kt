/*
 * Shows one image item in the first zone. It pauses the shared player, hides the web and video
 * views, starts the item's entry animation on the image view, and then has Glide load the picture
 * into that view. It sets views and the player directly, so callers must already be on the main
 * thread.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.evdatec.signage.databinding.ActivityKioskBinding
import androidx.media3.exoplayer.ExoPlayer

class ZoneOneImageShow(
    private val player: ExoPlayer,
    private val binding: ActivityKioskBinding,
    private val layoutName: String,
    private val currentItem: KioskMediaItem,
    private val context: Activity,
) {

    suspend operator fun invoke() {
        player.pause()
        binding.webView.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.VISIBLE

        // Only an exact "fade" fades. The others match by substring, checked in the order zoom,
        // slide, rotate, so "zoom-slide" zooms. A null or unmatched effect shows the image with no
        // animation.
        if (currentItem.effect == "fade")
            MediaPlaybackHelper.fadeIn(binding.imageView, 5000L)
        else if (currentItem.effect?.contains("zoom") == true)
            MediaPlaybackHelper.zoom(binding.imageView, 5000L)
        else if (currentItem.effect?.contains("slide") == true)
            MediaPlaybackHelper.slide(binding.imageView, 5000L)
        else if (currentItem.effect?.contains("rotate") == true)
            MediaPlaybackHelper.rotate(binding.imageView, 5000L)

        // Glide receives a File when getLocalFile finds an existing copy, and otherwise the item's
        // own file string.
        var source: Any = currentItem.file.toString()
        val localFile = MediaPlaybackHelper.getLocalFile(context, source.toString())
        if (localFile.exists()) source = localFile

        Glide.with(context).load(source).into(binding.imageView)
        Log.d("KioskActivity", "zone 1 -> KioskMediaItem.Image $source")
    }
}
