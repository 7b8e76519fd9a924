/*
 * Plays the cloud kiosk end to end under Robolectric. A stub HTTP server serves small PNGs, a
 * composition is planted in shared preferences or in the Utilities object, and HomeActivity is
 * started. The KioskActivity intent that HomeActivity launches is then replayed into a real
 * activity. Downloads and the server run on real threads, so the tests poll with waitFor, which
 * moves the main looper's clock forward until cached files or pixels appear. The cases check
 * caching and playback, the zone's order after a stop and restart, slot timing for links and the
 * clock stopping on destroy, and that a cut-off download leaves filesDir/media empty.
 */
package com.evdatec.signage.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evdatec.signage.R
import com.evdatec.signage.model.CompositionZone
import com.evdatec.signage.model.Config
import com.evdatec.signage.model.FilesNew
import com.evdatec.signage.model.MediaItem
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.stub.SignageStubServer
import com.evdatec.signage.utils.Utilities
import com.evdatec.signage.utils.downloadInBackgroundJob
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/**
 * Native graphics mode gives bitmaps real pixel data, so compress and getPixel work and the colour
 * assertions can tell the red file from the blue one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudKioskFlowTest {

    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The Robolectric application is used for preferences, system services, filesDir and
     * broadcasts, so every step of a test sees the same app state.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferenceHelper(app)
    private lateinit var server: SignageStubServer

    @After
    fun stopServer() {
        // Only the tests that start a stub server set this lateinit field, so checking
        // isInitialized keeps teardown from throwing in the link and download tests.
        if (::server.isInitialized) server.stop()
    }

    /**
     * Polls for up to 20 s of wall time. Each round moves the main looper's virtual clock by 100
     * ms so that posted delays fire, then sleeps 20 ms so that background threads can progress. On
     * timeout it returns without failing, and the assertion that follows reports the problem.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Writes an 8x8 PNG filled with one colour, so reading any pixel back, such as (0,0), shows
     * which file is on screen.
     */
    private fun png(dir: File, name: String, color: Int) = File(dir, name).outputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /**
     * Every zone gets the same 0,0,50,50 geometry; only the id, the content type and the config
     * differ between tests.
     */
    private fun zone(id: Long, type: String, config: Config) =
        CompositionZone(id, "Zone $id", 0, 0, 50, 50, MediaItem(type, "none", config))

    /**
     * Returns null while the view has no drawable or a drawable that is not a bitmap, so waitFor
     * can poll it until an image arrives.
     */
    private fun pixel(view: ImageView) = ((view.drawable as? BitmapDrawable)?.bitmap)?.getPixel(0, 0)

    @Test
    fun storedCompositionComesBackAfterARestartAndPlaysInItsZones() {
        val served = tmp.newFolder("served").also { png(it, "red.png", Color.RED); png(it, "blue.png", Color.BLUE) }
        server = SignageStubServer(File("stubs/server/data/screens.json"), served)
        server.start()
        // The app takes its base URL from this system property, so every request goes to the stub
        // server.
        System.setProperty("signage.baseUrl", server.baseUrl)
        // The device is online (downloads run only then).
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Two image zones, each with one file served by the stub server: red for zone 1 and blue
        // for zone 2.
        val zones = listOf(
            zone(1, "IMAGE", Config(files = listOf(FilesNew(server.baseUrl + "media/red.png", "image", "1")))),
            zone(2, "IMAGE", Config(files = listOf(FilesNew(server.baseUrl + "media/blue.png", "image", null)))))
        // The zone list is stored as Gson JSON and the text zone through saveObject. Together with
        // the id, the layout, the product type, the registration flag and the code, these entries
        // are the state that should survive a restart.
        prefs.saveString("compositionData", Gson().toJson(zones))
        prefs.saveObject("compositionDataText", zone(3, "TEXT", Config(content = "Hello kiosk", fontColor = "#FFFF00", backgroundColor = "#000080")))
        prefs.saveString("compositionId", "42")
        prefs.saveString("layout_name", "Landscape Three Zone")
        prefs.saveString("product_type", "CLOUD")
        prefs.saveBoolean("isRegistered", true)
        prefs.saveCode("registration_code", "ABC123")

        // setup() runs create, start and resume. HomeActivity may start other activities first, so
        // the started-activity queue is drained until the KioskActivity intent appears. If the
        // queue runs empty first, the sequence ends and first() throws.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val kioskIntent = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == KioskActivity::class.java.name }
        // The captured intent is replayed, so the kiosk receives whatever extras HomeActivity put
        // into it.
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java, kioskIntent).setup().get()

        val image1 = kiosk.findViewById<ImageView>(R.id.imageView)
        val image2 = kiosk.findViewById<ImageView>(R.id.imageView2)
        val cached = File(app.filesDir, "media/red.png")
        // Both downloads run in the background, so the test waits until each file is present under
        // filesDir/media.
        waitFor { cached.exists() && File(app.filesDir, "media/blue.png").exists() }
        // The byte-for-byte comparison shows that the cached copy is the whole served file.
        assertTrue(cached.readBytes().contentEquals(File(served, "red.png").readBytes()))
        // Shown again after the download: from the cached copies.
        image1.setImageDrawable(null)
        image2.setImageDrawable(null)
        // Polls until both views hold a bitmap again; because of the nulls set above, what is read
        // here is a fresh load.
        waitFor { pixel(image1) != null && pixel(image2) != null }
        assertEquals(Color.RED, pixel(image1))
        assertEquals(View.VISIBLE, image1.visibility)
        assertEquals(Color.BLUE, pixel(image2))
        // The third zone's container must be visible as well, even though only zones 1 and 2 carry
        // images here.
        assertEquals(View.VISIBLE, kiosk.findViewById<View>(R.id.zone3).visibility)

        val ticker = kiosk.findViewById<TextView>(R.id.tickerText)
        assertEquals("Hello kiosk", ticker.text.toString())
        // The stored fontColor #FFFF00 parses to Color.YELLOW, so the colour was applied exactly
        // as stored.
        assertEquals(Color.YELLOW, ticker.currentTextColor)
        assertEquals(Color.parseColor("#000080"), (kiosk.findViewById<View>(R.id.tickerContainer).background as ColorDrawable).color)

        // The reset broadcast is limited to the app's own package. Idling the looper delivers it
        // to the kiosk's receiver, which must finish the activity.
        app.sendBroadcast(Intent("ACTION_RESET_KIOSK").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kiosk.isFinishing)
    }

    @Test
    fun zoneOneGoesOnFromVideoToImageAfterTheKioskLeavesTheScreenAndComesBack() {
        // clip.mp4 contains plain text, so the player cannot decode it and has to move on as if
        // the video had ended.
        val served = tmp.newFolder("served").also { png(it, "red.png", Color.RED); File(it, "clip.mp4").writeText("no video") }
        server = SignageStubServer(File("stubs/server/data/screens.json"), served)
        server.start()
        val files = listOf(FilesNew(server.baseUrl + "media/red.png", "image", "1"), FilesNew(server.baseUrl + "media/clip.mp4", "video", null))
        // A single zone whose content type is VIDEO but whose file list begins with the image, so
        // red is the first thing shown.
        prefs.saveString("compositionData", Gson().toJson(listOf(zone(1, "VIDEO", Config(files = files)))))
        prefs.saveString("compositionId", "43")
        prefs.saveString("product_type", "CLOUD")

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val kioskIntent = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == KioskActivity::class.java.name }
        val controller = Robolectric.buildActivity(KioskActivity::class.java, kioskIntent).setup()
        val image = controller.get().findViewById<ImageView>(R.id.imageView)
        // Red appears only once the image has been downloaded and shown, because the video comes
        // second in the list.
        waitFor { pixel(image) == Color.RED }
        assertEquals(Color.RED, pixel(image))

        // Taking the activity through pause, stop, restart and resume interrupts playback. The
        // zone then has to cycle on through the video and back to the image.
        controller.pause().stop()
        controller.restart().resume()
        // Through the video (which can't play here and moves on, as one that ends) back to the image.
        image.setImageDrawable(null)
        waitFor { pixel(image) == Color.RED && image.visibility == View.VISIBLE }
        assertEquals(Color.RED, pixel(image))
        assertEquals(View.VISIBLE, image.visibility)
    }

    @Test
    fun aLinkThatCannotPlayHoldsItsSlotAndTheClockStopsWithTheKiosk() {
        val files = listOf(FilesNew("https://example.org/menu", "link", null), FilesNew("https://example.org/menu.pdf", "link", null))
        // No preferences and no HomeActivity here: the composition goes straight into the shared
        // Utilities object, and the kiosk is built without an intent.
        Utilities.CompositionDataObject.compositionData = arrayListOf(zone(1, "LINK", Config(files = files)))
        val controller = Robolectric.buildActivity(KioskActivity::class.java).setup()
        // The link and the PDF (not downloaded: an empty page time) take turns, each for 5 s.
        repeat(110) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20) }
        // 110 rounds of 500 ms move the clock 55 s. With the link and the PDF taking turns every 5
        // s, the link starts once every 10 s, which gives 5 or 6 starts depending on where the
        // window falls. The starts are counted from the kiosk's log lines for zone 1.
        val links = ShadowLog.getLogsForTag("KioskActivity").count { it.msg == "zone 1 -> KioskMediaItem.Link" }
        assertTrue("links played in 55 s: $links", links in 5..6)

        // After destroy the clock's text is overwritten. If the clock were still ticking, 2 s of
        // idling would replace "gone" with the time.
        controller.pause().stop().destroy()
        val clock = controller.get().findViewById<TextView>(R.id.digitalClock)
        clock.text = "gone"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("gone", clock.text.toString())
        // Empties the shared object so that later tests in the same process do not start with this
        // composition.
        Utilities.CompositionDataObject.compositionData = ArrayList()
    }

    @Test
    fun aDownloadCutOffPartWayLeavesNoFileBehind() {
        // A one-shot loopback server announces a 1000-byte body but sends only four bytes and
        // closes, which cuts the download off part way.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            Thread { socket.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".toByteArray()) } }.start()
            // The assertion comes straight after this call, so the download attempt must be
            // finished, or cleaned up, by the time the call returns.
            downloadInBackgroundJob(app, "http://127.0.0.1:${socket.localPort}/clip.mp4")
        }
        // list() returns non-null only when the media directory exists, so the download must have
        // created the directory and then removed the partial file.
        assertEquals(emptyList<String>(), File(app.filesDir, "media").list()!!.toList())
    }
}
