/*
 * Starts the app under Robolectric, its host here (README: "Start"): the signage stand-in server of stubs/ and an
 * MQTT broker (moquette, in process, anonymous, in memory) on free loopback ports, BaseApplication, then the
 * manifest's launcher activity and the screens it hands on to at once.
 * Prints the activity that shows and saves a PNG of its screen to target/screen.png. Not a test (surefire skips it
 * unless named with -Dtest=AppStart).
 */
package com.evdatec.signage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.evdatec.signage.stub.SignageStubServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class AppStart {

    @Test
    fun start() {
        val server = SignageStubServer(File("stubs/server/data/screens.json"), File("stubs/server/media"))
        server.start()
        System.setProperty("signage.baseUrl", server.baseUrl)
        println("Signage stand-in server: ${server.baseUrl}")
        val port = ServerSocket(0).use { it.localPort }
        val broker = Server()
        broker.startServer(MemoryConfig(Properties().apply {
            putAll(mapOf("host" to "127.0.0.1", "port" to "$port", "allow_anonymous" to "true", "persistence_enabled" to "false",
                "netty.epoll" to "false", "telemetry_enabled" to "false"))
        }))
        System.setProperty("signage.mqttUri", "tcp://127.0.0.1:$port")
        println("MQTT broker: tcp://127.0.0.1:$port")

        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent!!, 0).first().activityInfo.name
        intent.setClassName(app, launcher)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        println("Showing: ${activity!!.javaClass.name}")

        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 640, 360)
        val bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png")
        broker.stopServer()
        server.stop()
    }
}
