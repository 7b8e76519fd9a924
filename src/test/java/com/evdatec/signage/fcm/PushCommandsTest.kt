/*
 * Feeds Firebase data messages straight into MyFirebaseMessagingService.onMessageReceived and
 * checks three commands against the stub server. PLAY parses the shared COMPOSITION JSON into the
 * Utilities object and starts KioskActivity. SCREEN_REPORT posts a report, which the stub records.
 * RESET broadcasts the kiosk reset and clears the stored composition and the cached media. The
 * stub URL and the registration code are set before the service is created.
 */
package com.evdatec.signage.fcm

import android.content.Intent
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.stub.SignageStubServer
import com.evdatec.signage.utils.MqttCommandsTest.Companion.COMPOSITION
import com.evdatec.signage.utils.Utilities
import com.evdatec.signage.waitFor
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushCommandsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferenceHelper(app)
    private val server = SignageStubServer(File("stubs/server/data/screens.json"), null)

    @After
    fun stopServer() = server.stop()

    @Test
    fun compositionScreenReportAndResetArriveAsPushData() {
        server.start()
        System.setProperty("signage.baseUrl", server.baseUrl)
        prefs.saveCode("registration_code", "ABC123")
        // The total duration is stored in milliseconds. 1,800,000 ms is 30 minutes, which matches
        // the "0.5" (hours) expected in the report below.
        prefs.saveString("TOTAL_DURATION", "1800000")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

        push("json" to COMPOSITION, "command" to "PLAY")
        var started: Intent? = null
        // nextStartedActivity removes each intent from the queue, so the first non-null one is
        // kept once found.
        waitFor { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        assertEquals(KioskActivity::class.java.name, started!!.component?.className)
        // Zones 1 and 3 carry files. Zone 2, the TEXT zone, goes to compositionDataText instead.
        assertEquals(listOf(1L, 3L), Utilities.CompositionDataObject.compositionData.map { it.zoneId })
        assertEquals(2L, Utilities.CompositionDataObject.compositionDataText?.zoneId)
        assertEquals("42", prefs.getString("compositionId"))

        push("command" to "SCREEN_REPORT")
        waitFor { server.reports.isNotEmpty() }
        // single() also fails if more than one report arrived.
        assertEquals(SignageStubServer.ScreenReport("ABC123", "42", "0.5"), server.reports.single())

        val media = File(app.filesDir, "media").apply { mkdirs() }
        File(media, "old.mp4").writeText("x")
        // The checks come right after push without any waiting, so RESET must be handled before
        // onMessageReceived returns.
        push("command" to "RESET")
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_RESET_KIOSK" })
        assertNull(prefs.getString("compositionId"))
        assertTrue(Utilities.CompositionDataObject.compositionData.isEmpty())
        assertEquals(0, media.list()!!.size)
    }
}
