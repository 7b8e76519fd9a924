/*
 * Puts a prepared bitmap into the second zone's image view and fades it in over five seconds,
 * after hiding the video and web views and making zone3 visible.
 */
package com.evdatec.signage.utils

import android.graphics.Bitmap
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.evdatec.signage.databinding.ActivityKioskBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the main dispatcher so it can be called from any coroutine. The player is paused
 * only when it is actually playing.
 */
suspend fun MediaPlaybackHelper.showPdfPage(
    player: ExoPlayer,
    binding: ActivityKioskBinding,
    pageBitmap: Bitmap
) {
    withContext(Dispatchers.Main) {
        if (player.isPlaying) player.pause()

        binding.playerView2.visibility = View.GONE
        binding.webView2.visibility = View.GONE
        binding.imageView2.apply {
            visibility = View.VISIBLE
            setImageBitmap(pageBitmap)
        }
        binding.zone3.visibility = View.VISIBLE
        MediaPlaybackHelper.fadeIn(binding.imageView2, 5000L)
    }
}
