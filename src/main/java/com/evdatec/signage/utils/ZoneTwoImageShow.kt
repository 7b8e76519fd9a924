/*
 * Shows one image item in the second zone. It pauses the player, hides the second web and video
 * views, and makes both the second image view and zone3 visible. It then applies the item's entry
 * animation and loads the image with Glide.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.evdatec.signage.databinding.ActivityKioskBinding
import androidx.media3.exoplayer.ExoPlayer

suspend fun MediaPlaybackHelper.showImage(
    player: ExoPlayer,
    binding: ActivityKioskBinding,
    currentItem: KioskMediaItem,
    context: Activity,
) {

        player.pause()
        binding.webView2.visibility = View.GONE
        binding.playerView2.visibility = View.GONE
        binding.imageView2.visibility = View.VISIBLE
        binding.zone3.visibility = View.VISIBLE

        // Only an exact "fade" fades. The other effects match by substring with zoom winning over
        // slide and slide over rotate. A null effect skips animation.
        if (currentItem.effect == "fade")
            MediaPlaybackHelper.fadeIn(binding.imageView2, 5000L)
        else if (currentItem.effect?.contains("zoom") == true)
            MediaPlaybackHelper.zoom(binding.imageView2, 5000L)
        else if (currentItem.effect?.contains("slide") == true)
            MediaPlaybackHelper.slide(binding.imageView2, 5000L)
        else if (currentItem.effect?.contains("rotate") == true)
            MediaPlaybackHelper.rotate(binding.imageView2, 5000L)

        // A local copy from getLocalFile is used only when it exists. Otherwise the item's URL
        // goes to Glide.
        var source: Any = currentItem.url
        val localFile = MediaPlaybackHelper.getLocalFile(context, source.toString())
        if (localFile.exists()) source = localFile

        Glide.with(context).load(source).into(binding.imageView2)
        Log.d("KioskActivity", "zone 2 -> KioskMediaItem.Image $source")
}
