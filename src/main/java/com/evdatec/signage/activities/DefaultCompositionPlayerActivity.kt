/*
 * Builds a multi-zone screen at runtime from the zones stored in the composition database. Each
 * zone's percentage geometry is converted to pixels and placed as a top-left-positioned child of
 * rootLayout. A zone that has media gets a container stacking a controller-less PlayerView under a
 * full-size ImageView, backed by a new ExoPlayer kept in players. A zone without media gets a grey
 * placeholder. Loading runs in lifecycleScope, so it is cancelled along with the activity.
 */
package com.evdatec.signage.activities

import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evdatec.signage.R
import com.evdatec.signage.roomdatabase.DatabaseBuilder
import com.evdatec.signage.utils.ZonePlaylistPlayer
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(BaseActivity::class)
class DefaultCompositionPlayerActivity : Hilt_DefaultCompositionPlayerActivity() {

    /**
     * Receives one ExoPlayer for each zone that has media, in zone order.
     */
    private val players = mutableListOf<ExoPlayer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("DefaultCompositionPlayerActivity", "onCreate savedInstanceState")
        setContentView(R.layout.activity_default_compostion_player)

        val rootLayout = findViewById<FrameLayout>(R.id.rootLayout)

        lifecycleScope.launch {
            val dao = DatabaseBuilder.getInstance(this@DefaultCompositionPlayerActivity).compositionDao()

            // Only the zone query is moved to the IO dispatcher; the code after it resumes on the
            // launching dispatcher, where the views are created and added.
            val zones = withContext(Dispatchers.IO) { dao.getAllZones() }

            val metrics = resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels

            zones.forEach { zone ->

                val medias = dao.getMediasForZone(zone.zoneId)

                // Convert percentage to pixels
                val widthPx = (screenWidth * (zone.zoneWidth / 100.0)).toInt()
                // Example: on a 1920×1080 screen, a zone with width 50 and height 25 becomes
                // 960×270 px; toInt truncates any fraction.
                val heightPx = (screenHeight * (zone.zoneHeight / 100.0)).toInt()
                // Offsets use the same scale, so an x of 25 on a 1920 px screen gives a 480 px
                // left margin.
                val xPx = (screenWidth * (zone.zoneX / 100.0)).toInt()
                val yPx = (screenHeight * (zone.zoneY / 100.0)).toInt()

                // Inside a FrameLayout, the left and top margins place each zone absolutely from
                // the top-left corner; nothing here stops zones from overlapping.
                val params = FrameLayout.LayoutParams(widthPx, heightPx)
                params.leftMargin = xPx
                params.topMargin = yPx

                // The result of getMediasForZone decides the branch: any media at all yields a
                // player container, while an empty list yields a placeholder.
                if (medias.isNotEmpty()) {
                    // ---- WITH CONTENT ----
                    val container = FrameLayout(this@DefaultCompositionPlayerActivity)
                    container.layoutParams = params

                    val player = ExoPlayer.Builder(this@DefaultCompositionPlayerActivity).build()
                    players.add(player)

                    val playerView = PlayerView(this@DefaultCompositionPlayerActivity)
                    playerView.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    playerView.useController = false
                    playerView.player = player

                    val imageView = ImageView(this@DefaultCompositionPlayerActivity)
                    imageView.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    imageView.scaleType = ImageView.ScaleType.FIT_XY

                    container.addView(playerView)
                    // The ImageView is added after the PlayerView, so it draws on top of the
                    // player across the whole zone.
                    container.addView(imageView)

                    rootLayout.addView(container)
                    ZonePlaylistPlayer(this@DefaultCompositionPlayerActivity, medias, player, playerView, imageView, lifecycleScope).start()

                } else {
                    // ---- EMPTY ZONE ----
                    val emptyZone = FrameLayout(this@DefaultCompositionPlayerActivity)
                    emptyZone.layoutParams = params

                    // The ARGB literal is fully opaque light grey; toInt is needed because the
                    // literal exceeds Int range and is typed as Long.
                    emptyZone.setBackgroundColor(0xFFCCCCCC.toInt())

                    rootLayout.addView(emptyZone)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        players.forEach { it.release() }
    }
}
