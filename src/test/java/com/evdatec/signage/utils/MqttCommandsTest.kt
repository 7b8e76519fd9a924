/*
 * Runs MqttService against an in-process Moquette broker and the stub HTTP server. A separate Paho
 * client, logged in as "backend", publishes PLAY, SCREEN_REPORT and reset on
 * device/ABC123/command. The test checks the same effects as the push path, plus a layout-changed
 * broadcast. The broker refuses anonymous clients and accepts the screen only with the user and
 * password given as system properties. COMPOSITION is a shared fixture that PushCommandsTest also
 * imports.
 */
package com.evdatec.signage.utils

import android.content.Intent
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.stub.SignageStubServer
import com.evdatec.signage.waitFor
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class MqttCommandsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPreferenceHelper(app)
    private val server = SignageStubServer(File("stubs/server/data/screens.json"), null)
    private val broker = Server()

    @After
    fun stop() {
        // The credential properties are cleared so they do not carry over to other tests in the
        // same JVM.
        System.clearProperty("signage.mqttUser")
        System.clearProperty("signage.mqttPassword")
        broker.stopServer()
        server.stop()
    }

    @Test
    fun compositionScreenReportAndResetArriveOnTheDeviceTopic() {
        // Binding to port 0 and closing the socket picks a free port for the broker.
        val port = ServerSocket(0).use { it.localPort }
        // An in-memory broker on loopback with persistence, epoll and telemetry turned off. The
        // authenticator lets any "backend" login through, and the screen only with its own
        // password.
        broker.startServer(MemoryConfig(Properties().apply {
            putAll(mapOf("host" to "127.0.0.1", "port" to "$port", "allow_anonymous" to "false", "persistence_enabled" to "false",
                "netty.epoll" to "false", "telemetry_enabled" to "false"))
        }), null, null, IAuthenticator { _, user, password -> user == "backend" || user == "screen-ABC123" && String(password) == "its own" }, null)
        val uri = "tcp://127.0.0.1:$port"
        System.setProperty("signage.mqttUri", uri)
        // The screen's own broker account, given as settings.
        System.setProperty("signage.mqttUser", "screen-ABC123")
        System.setProperty("signage.mqttPassword", "its own")
        server.start()
        System.setProperty("signage.baseUrl", server.baseUrl)
        prefs.saveCode("registration_code", "ABC123")
        prefs.saveString("TOTAL_DURATION", "5400000")

        // create() starts the connection. The test waits for the subscribe-success toast, because
        // a message published before the subscription exists is not delivered.
        val service = Robolectric.buildService(MqttService::class.java).create()
        waitFor { ShadowToast.showedToast("MQTT subscribe onSuccess") }
        // A plain blocking client; the broker does not check the password for "backend".
        val publisher = MqttClient(uri, "backend", MemoryPersistence()).apply { connect(MqttConnectOptions().apply { userName = "backend"; password = "x".toCharArray() }) }
        fun send(payload: String) = publisher.publish("device/ABC123/command", payload.toByteArray(), 1, false)

        // Over MQTT, PLAY wraps the composition under json.original, while a push message carries
        // it directly as json.
        send("""{"command":"PLAY","json":{"original":$COMPOSITION}}""")
        var started: Intent? = null
        waitFor { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        assertEquals(KioskActivity::class.java.name, started!!.component?.className)
        assertEquals(listOf(1L, 3L), Utilities.CompositionDataObject.compositionData.map { it.zoneId })
        assertEquals(2L, Utilities.CompositionDataObject.compositionDataText?.zoneId)
        assertEquals("42", prefs.getString("compositionId"))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_LAYOUT_CHANGED" })

        send("""{"command":"SCREEN_REPORT"}""")
        waitFor { server.reports.isNotEmpty() }
        // 5,400,000 ms is 1.5 hours, the figure expected in the report.
        assertEquals(SignageStubServer.ScreenReport("ABC123", "42", "1.5"), server.reports.single())

        val media = File(app.filesDir, "media").apply { mkdirs() }
        File(media, "old.mp4").writeText("x")
        // The command is written in lower case here, yet it must trigger the same reset as RESET.
        send("""{"command":"reset"}""")
        // The command is handled on the client's thread, so the test waits for the broadcast
        // before checking the cleared state.
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "ACTION_RESET_KIOSK" } }
        assertNull(prefs.getString("compositionId"))
        assertNull(Utilities.CompositionDataObject.compositionId)
        assertTrue(Utilities.CompositionDataObject.compositionData.isEmpty())
        assertEquals(0, media.list()!!.size)

        publisher.disconnect()
        service.destroy()
    }

    companion object {
        /**
         * Three zones: image zone 1; TEXT zone 2, which the app keeps separately as
         * compositionDataText; and video zone 3. composition_id 42 becomes the stored
         * compositionId.
         */
        const val COMPOSITION = """{"schedule_id":7,"start_time":"08:00","end_time":"20:00","composition_id":42,
            "composition_name":"Lobby","layout_id":5,"layout_name":"Split","layout_type":"Landscape","mode":"SPLIT",
            "composition_zones":[
            {"zone_id":1,"zone_name":"Zone 1","x":0,"y":0,"width":960,"height":1080,"media":{"content_type":"IMAGE","effect":"fade","config":{"files":[{"path":"a.jpg","type":"image","duration":"5"}]}}},
            {"zone_id":2,"zone_name":"Ticker","x":0,"y":1000,"width":1920,"height":80,"media":{"content_type":"TEXT","effect":"none","config":{"content":"Welcome"}}},
            {"zone_id":3,"zone_name":"Zone 2","x":960,"y":0,"width":960,"height":1080,"media":{"content_type":"VIDEO","effect":"none","config":{"files":[{"path":"b.mp4","type":"video","duration":"10"}]}}}]}"""
    }
}
