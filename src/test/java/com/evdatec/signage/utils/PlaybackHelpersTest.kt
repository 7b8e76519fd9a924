/*
 * Robolectric tests that drive the playback helpers inside a real ComponentActivity while
 * advancing the paused main looper by hand. JUnit builds a new instance for each test, so each
 * test gets its own activity and temporary folder, and destroying the activity in one test leaves
 * the others untouched. Work that finishes on other threads, such as ExoPlayer's thread or the IO
 * executor, is awaited through idleUntil. Tests that build an ExoPlayer release it only after
 * their assertions pass.
 */
package com.evdatec.signage.utils

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evdatec.signage.model.FilesNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PlaybackHelpersTest {

    /**
     * Gives each test a fresh directory, which is deleted after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * setup() takes the activity through create, start and resume, so its lifecycleScope is active
     * when a test begins.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()

    /** Idles the main looper until [done] holds or [ms] pass; answers [done]. */
    private fun idleUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor runs main-looper tasks that fall due within 20 ms of looper time, and the
            // real sleep gives other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Checks done again after the deadline, so the answer reflects the final state. With {
        // false } the call is just a fixed wait of ms.
        return done()
    }

    @Test
    fun everyTransitionShowsItsTargetUntransformed() {
        // Lays both views out at 100 by 100 so they have a size on screen rather than zero.
        val video = PlayerView(activity).apply { layout(0, 0, 100, 100) }
        val image = ImageView(activity).apply { layout(0, 0, 100, 100) }
        val manager = MediaTransitionManager(video, image)
        // The transition is drawn at random: 30 in a row meet every change of kind.
        repeat(30) {
            // Even runs go from video to image and odd runs go back, so 30 runs give 15 changes in
            // each direction.
            val toImage = it % 2 == 0
            manager.applyTransition(
                if (toImage) MediaTransitionManager.MediaType.VIDEO else MediaTransitionManager.MediaType.IMAGE,
                if (toImage) MediaTransitionManager.MediaType.IMAGE else MediaTransitionManager.MediaType.VIDEO
            )
            // One second of looper time lets any animation the transition started reach its end
            // before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val shown = if (toImage) image else video
            // 1, 0 and 1 are the untransformed values of these properties, so a leftover fade,
            // slide or zoom shows up in one of them.
            assertEquals(listOf(1f, 0f, 1f), listOf(shown.alpha, shown.translationX, shown.scaleX))
        }
    }

    @Test
    fun permissionResultReachesTheCallbackForTheCallersOwnRequestCode() {
        var granted = false
        PermissionHelper.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 7, object : PermissionHelper.PermissionCallback {
            override fun onPermissionsGranted() { granted = true }
            override fun onPermissionsDenied(deniedPermissions: List<String>) {}
        })
        // Uses the same request code 7 as the request. The grant result 0 is
        // PackageManager.PERMISSION_GRANTED.
        PermissionHelper.handlePermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertTrue(granted)
    }

    @Test
    fun signagePlayerPauseStopsThePlaylistLoop() {
        val player = SignagePlayer(activity, PlayerView(activity), "http://127.0.0.1")
        // Dispatchers.Unconfined runs the loop on this thread until its first suspension, so the
        // loop has already started when pause() is called.
        val loop = CoroutineScope(Dispatchers.Unconfined).launch { player.playMediaFilesInfinite(listOf(FilesNew("a.png"))) }
        player.pause()
        assertTrue(loop.isCancelled)
        player.release()
    }

    @Test
    fun zonePlayerWithNoMediaDoesNotCrash() {
        var crash: Throwable? = null
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // In Robolectric the main looper runs on the test thread, so any exception thrown by a
        // posted task lands in this handler.
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        val player = ExoPlayer.Builder(activity).build()
        ZonePlaylistPlayer(activity, emptyList(), player, PlayerView(activity), ImageView(activity), activity.lifecycleScope).start()
        // Runs every task queued on the main looper, including any that start() posted.
        shadowOf(Looper.getMainLooper()).idle()
        // Restores the earlier handler before asserting, so it is put back even when crash is set.
        thread.uncaughtExceptionHandler = handler
        player.release()
        assertNull(crash)
    }

    @Test
    fun sequenceStopsWhenItsScreenIsDestroyed() {
        // Writes a real 8 by 8 PNG so the file decodes as an image.
        val picture = tmp.newFile("p.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val player = ExoPlayer.Builder(activity).build()
        val image = ImageView(activity)
        MediaPlayerControllerWithTransition(activity.applicationContext, player, PlayerView(activity), image, activity.lifecycleScope, 10)
            .playSequence(listOf(KioskMediaItem.Image(picture)))
        assertTrue(idleUntil(5_000) { image.visibility == View.VISIBLE })
        // Destroying the activity cancels its lifecycleScope, which the sequence was given.
        controller.destroy()
        // Hides the image by hand. The assertion then passes only if nothing makes it visible
        // again during the 1.5 s wait.
        image.visibility = View.GONE
        idleUntil(1_500) { false }
        assertEquals(View.GONE, image.visibility)
        player.release()
    }

    /** The video fails (no decoder here, and no file) before the IO thread that started it runs again. */
    @Test
    fun videoEndIsSeenEvenWhenItComesBeforeTheCallerResumes() {
        val player = ExoPlayer.Builder(activity).build()
        val sequence = MediaPlayerControllerWithTransition(activity, player, PlayerView(activity), ImageView(activity), activity.lifecycleScope)
        // This single thread is the IO thread that starts the video and resumes after it.
        val io = Executors.newSingleThreadExecutor()
        val hold = CountDownLatch(1)
        val done = CountDownLatch(1)
        CoroutineScope(io.asCoroutineDispatcher()).launch { sequence.playVideo(File(tmp.root, "missing.mp4")); done.countDown() }
        // Blocks the only IO thread on hold, so the coroutine cannot resume there until hold is
        // opened.
        io.execute { hold.await() }
        // Waits until ExoPlayer reports an error while the IO thread is still blocked.
        assertTrue(idleUntil(10_000) { player.playerError != null })
        hold.countDown()
        // Once the thread is free, playVideo is expected to return within 3 s, which shows that
        // the earlier error still ended its wait.
        assertTrue(idleUntil(3_000) { done.count == 0L })
        player.release()
        io.shutdown()
    }
}
