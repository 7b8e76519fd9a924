/*
 * Drives the USB product from HomeActivity to KioskUSBActivity using a fake stick folder. Home
 * copies the stick's media into filesDir/kiosk_media, stores the ticker's layout settings, fills
 * Utilities.tickerList and starts the kiosk. The kiosk must show the wide image after the first
 * video fails and style the ticker. After a USB_REFRESH_MEDIA broadcast it must copy the changed
 * stick again and play its new first item. Which file is on screen is told apart by the drawable's
 * shape: a.png is wide and 0.png is tall. Uncaught exceptions from any thread are collected and
 * must be empty at the end.
 */
package com.evdatec.signage.usb

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import com.evdatec.signage.activities.HomeActivity
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.usb.activities.KioskUSBActivity
import com.evdatec.signage.utils.Utilities
import com.evdatec.signage.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The USB stick is a folder /storage/<name>/Digital Standee Video, which UsbHelper's /storage scan finds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsbKioskFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferenceHelper(app)
    private val storage = File("/storage")
    private val madeStorage = !storage.exists()
    private val stick = File(storage, "usbtest-${System.nanoTime()}")
    private val folder = File(stick, "Digital Standee Video")
    /**
     * Exceptions thrown on background threads would not fail the test by themselves, so they are
     * gathered here. The earlier handler is kept so that teardown can put it back.
     */
    private val crashes = mutableListOf<Throwable>()
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun removeStick() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        (if (madeStorage) storage else stick).deleteRecursively()
    }

    /**
     * A blank PNG of the given size in the stick folder; only its width and height are checked.
     */
    private fun png(name: String, width: Int, height: Int) = File(folder, name).outputStream()
        .use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    @Test
    fun stickIsCopiedPlayedWithItsTickerAndRefreshed() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        ShadowChoreographer.setPaused(true) // else the endless ticker animation runs the clock on
        folder.mkdirs()
        png("a.png", 40, 10)
        png("b.png", 10, 10)
        // Plays first; like every video here it ends in a player error, after which a.png must follow.
        File(folder, "0.mp4").writeBytes(ByteArray(256) { it.toByte() })
        // Robolectric has no PdfDocument writer; the PDF is only copied here, not rendered.
        File(folder, "d.pdf").writeText("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
        // ticker.txt is JSON. Its layout and mode are expected in usb_layout and usb_layout_mode,
        // and its content and colours on the kiosk's ticker.
        File(folder, "ticker.txt").writeText("""{"content":"Hello stick","bg_color":"#112233","duration":"20",
            "text_color":"#FFEE00","layout":"Landscape","mode":"Full"}""")
        // The USB product type sends HomeActivity down the stick path instead of the cloud one.
        prefs.saveString("product_type", "USB")

        val homeCtl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeCtl.get()
        var kioskIntent: Intent? = null
        // Keeps only the KioskUSBActivity intent; any other started intent is dropped as it is
        // read.
        waitFor {
            kioskIntent = kioskIntent ?: shadowOf(home).nextStartedActivity
                ?.takeIf { it.component?.className == KioskUSBActivity::class.java.name }
            kioskIntent != null
        }
        // All four media files are copied, and ticker.txt is not among them.
        assertEquals(setOf("0.mp4", "a.png", "b.png", "d.pdf"), File(home.filesDir, "kiosk_media").list()!!.toSet())
        assertEquals("Landscape", prefs.getString("usb_layout"))
        assertEquals("Full", prefs.getString("usb_layout_mode"))
        assertEquals("Hello stick", Utilities.tickerList[0].content)
        // The permission dialog's result reaches the callback.
        home.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowToast.showedToast("Permissions granted"))
        // Home is paused and stopped before the kiosk is built, as happens when the kiosk covers
        // it.
        homeCtl.pause().stop()

        val kiosk = Robolectric.buildActivity(KioskUSBActivity::class.java, kioskIntent).setup().get()
        val image = kiosk.binding.imageView
        // A drawable wider than it is high means a.png (40x10) is showing, which is reached only
        // after 0.mp4 has failed.
        waitFor { image.visibility == View.VISIBLE && image.drawable?.let { it.intrinsicWidth > it.intrinsicHeight } == true }
        assertEquals("Hello stick", kiosk.binding.tickerText.text.toString())
        assertEquals(Color.parseColor("#FFEE00"), kiosk.binding.tickerText.currentTextColor)
        assertEquals(Color.parseColor("#112233"), (kiosk.binding.tickerContainer.background as ColorDrawable).color)

        // A changed stick, without ticker.txt: its first item plays after the refresh.
        folder.deleteRecursively()
        folder.mkdirs()
        // The changed stick holds only a tall image, 10x40, so its drawable is easy to tell from
        // a.png.
        png("0.png", 10, 40)
        // Kept so the test can show that the refresh ends with a different player object.
        val firstPlayer = kiosk.binding.playerView.player
        // 4 s of playback pass before the refresh is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        kiosk.sendBroadcast(Intent("USB_REFRESH_MEDIA").setPackage(app.packageName))
        // Stops 1 ms short of the refresh's pause, so the next task is the one that begins the
        // copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        shadowOf(Looper.getMainLooper()).runOneTask() // the refresh's 1 s pause ends: the copy starts
        assertTrue("a refresh during the copy would start another", kiosk.isRefreshing)
        waitFor { image.drawable?.let { it.intrinsicWidth < it.intrinsicHeight } == true }
        // The old files are gone: only the new stick's image is left in kiosk_media.
        assertEquals(listOf("0.png"), File(kiosk.filesDir, "kiosk_media").list()!!.toList())
        assertNotSame("the released player is reused", firstPlayer, kiosk.binding.playerView.player)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
