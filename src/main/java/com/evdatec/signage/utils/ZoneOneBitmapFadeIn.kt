/*
 * Shows an already rendered bitmap in the first zone with a five-second fade. It hides the video
 * and web views and pauses playback only if something is playing.
 */
package com.evdatec.signage.utils

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.evdatec.signage.databinding.ActivityKioskBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediaPlaybackHelper.showPageBitmap(
    player: ExoPlayer,
    binding: ActivityKioskBinding,
    pageBitmap: Bitmap
) {

        withContext(Dispatchers.Main) {
            Log.d("KioskActivity", "zone 1 -> withContext")

            if (player.isPlaying) player.pause()

            binding.playerView.visibility = View.GONE
            binding.webView.visibility = View.GONE
            binding.imageView.apply {
                visibility = View.VISIBLE
                setImageBitmap(pageBitmap)
            }
            MediaPlaybackHelper.fadeIn(binding.imageView, 5000L)
            Log.d("KioskActivity", "zone 1 -> fadeIn")
        }
}
