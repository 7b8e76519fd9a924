/*
 * Checks that DefaultCompositionPlayerActivity lays out one view per zone row stored in Room,
 * scaled from percentages to the screen, and that the image zone loads its file. The screen
 * qualifier fixes the display at 640x360 dp at mdpi, which is 640x360 px, so the geometry can be
 * compared in exact pixels. Zones are added asynchronously, so the test polls the main looper
 * until both zones and the image's drawable exist.
 */
package com.evdatec.signage.activities

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.evdatec.signage.R
import com.evdatec.signage.roomdatabase.DatabaseBuilder
import com.evdatec.signage.roomdatabase.model.CompositionMedias
import com.evdatec.signage.roomdatabase.model.CompositionsDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class DefaultCompositionPlayerTest {

    @get:Rule
    val tmp = TemporaryFolder()
    private val dao = DatabaseBuilder.getInstance(RuntimeEnvironment.getApplication()).compositionDao()

    /** The database outlives the test (DatabaseBuilder's singleton): leave its tables empty. */
    @After
    fun emptyTables() = runBlocking(Dispatchers.IO) { dao.deleteCompositionsDetails(); dao.deleteCompositionsMedias() }

    @Test
    fun storedZonesAreLaidOutAtTheirGeometryAndTheImageZonePlaysItsPicture() {
        val picture = tmp.newFile("picture.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        runBlocking {
            // Zone rows hold x, y, width and height in percent. The second zone starts halfway
            // across and a quarter of the way down, and is half the screen wide and half high.
            dao.insertCompositions(CompositionsDetails(0, 1, "left", 0.0, 0.0, 50.0, 100.0))
            dao.insertCompositions(CompositionsDetails(0, 2, "right", 50.0, 25.0, 50.0, 50.0))
            // The media row refers to the temporary PNG by its absolute path, so the player reads
            // the file straight from disk.
            dao.insertMedias(listOf(CompositionMedias(0, 7, "picture", "", picture.path, 5, 1)))
        }

        val root = Robolectric.buildActivity(DefaultCompositionPlayerActivity::class.java).setup().get()
            .findViewById<FrameLayout>(R.id.rootLayout)
        // Looked up again on every call because the views appear later; the second child of the
        // first zone's container is expected to be the ImageView.
        val image = { (root.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? ImageView }
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 s of wall time for both zones and a drawable, idling the main looper
        // between polls so that posted work runs.
        while ((root.childCount < 2 || image()?.drawable == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val geometry = (0..1).map { (root.getChildAt(it).layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) } }
        // Worked example for the right zone on 640x360: 50% of 640 is 320, 25% of 360 is 90, 50%
        // of 640 is 320 and 50% of 360 is 180.
        assertEquals(listOf(listOf(0, 0, 320, 360), listOf(320, 90, 320, 180)), geometry)
        assertNotNull(image()!!.drawable)
        assertEquals(0xFFCCCCCC.toInt(), (root.getChildAt(1).background as ColorDrawable).color)
    }
}
