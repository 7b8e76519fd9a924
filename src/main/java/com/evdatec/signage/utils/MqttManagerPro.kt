/*
 * Keeps one MQTT session per TV, listens for JSON commands on that TV's own command topic and
 * turns each into a device action. connect() starts an asynchronous connect guarded by
 * isConnecting; if it fails, a main-looper handler retries with a doubling delay, while the Paho
 * client's automatic reconnect plus connectComplete handle drops after a successful connect.
 * Payloads flow from messageArrived to handleCommand, which either broadcasts a reset, requests a
 * screen report, or passes the message through processCompositionCommand to saveComposition.
 * saveComposition updates shared preferences and the CompositionDataObject singleton, broadcasts a
 * layout change and relaunches the kiosk activity.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.model.CompositionData
import com.evdatec.signage.model.CompositionZone
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.utils.Utilities.CompositionDataObject
import com.google.gson.Gson
import info.mqtt.android.service.MqttAndroidClient
import java.io.File
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class MqttManagerPro(
    context: Context,
    private val tvId: String,
    private val signageApiService: SignageApiService
) {

    companion object {
        private const val TAG = "MQTT"
        /**
         * Default broker, used only when the signage.mqttUri system property is unset.
         */
        private const val SERVER_URI = "tcp://203.0.113.10:1883"
        private const val USERNAME = "tvuser"
        /**
         * Used only when the signage.mqttPassword system property is absent.
         */
        private const val PASSWORD = "YOUR_MQTT_PASSWORD"
    }

    /**
     * Toasts, broadcasts, preferences and the activity launch all use this application context,
     * which stays valid for the whole process rather than for the caller's lifetime.
     */
    private val appContext = context.applicationContext

    // Client id built from the TV id and the device serial
    private val clientId: String = "tv_${tvId}_${Build.SERIAL}"

    /**
     * Each TV has its own topic, so the broker can address a single device; it is subscribed with
     * QoS 1.
     */
    private val topic: String = "device/$tvId/command"

    private val client: MqttAndroidClient
    private val options: MqttConnectOptions

    /**
     * Set before client.connect and cleared on success, on failure and in the catch, so connect()
     * calls made while an attempt is pending return at once.
     */
    private var isConnecting = false

    // ===== Retry Logic =====
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Backoff in milliseconds: starts at 5000, doubles with each scheduled retry up to 60000, and
     * returns to 5000 after a successful connect.
     */
    private var retryDelay = 5000L

    /**
     * Runs on the main looper and only calls connect(), so its guards skip the retry if the link
     * is already up again.
     */
    private val retryRunnable = Runnable {
        Log.d(TAG, "Retrying MQTT connection...")
        connect()
    }

    init {

        client = MqttAndroidClient(
            appContext,
            System.getProperty("signage.mqttUri") ?: SERVER_URI,
            clientId
        )

        options = MqttConnectOptions().apply {
            // The account is a setting, so each device can be given its own; the built-in one is
            // the default.
            userName = System.getProperty("signage.mqttUser") ?: USERNAME
            password = (System.getProperty("signage.mqttPassword") ?: PASSWORD).toCharArray()

            // Both values are in seconds: a connect attempt gives up after 30, and an idle link is
            // pinged every 30 so either side notices a dead peer.
            connectionTimeout = 30
            keepAliveInterval = 30

            // auto reconnect
            isAutomaticReconnect = true
            // With a persistent session and a fixed client id, the broker keeps the subscription
            // and queues QoS 1 messages while the TV is offline, delivering them after it
            // reconnects.
            isCleanSession = false

            // Caps unacknowledged outgoing QoS 1 and 2 messages at 10.
            maxInflight = 10
        }

        // The callback is installed before any connect, so connectComplete and messageArrived fire
        // from the first session on.
        setupCallback()
    }

    // =========================
    // RETRY SCHEDULER
    // =========================
    private fun scheduleRetry() {
        // Removing any pending run first keeps at most one retry queued, even if failures overlap.
        retryHandler.removeCallbacks(retryRunnable)
        Log.d(TAG, "Scheduling MQTT retry in ${retryDelay / 1000} sec")
        retryHandler.postDelayed(retryRunnable, retryDelay)

        // The delay grows after posting, so successive retries wait 5, 10, 20, 40, 60, 60 seconds
        // and so on.
        retryDelay = (retryDelay * 2).coerceAtMost(60000L)
    }

    // =========================
    // CONNECT
    // =========================
    fun connect() {

        if (client.isConnected) {
            Log.d(TAG, "MQTT already connected")
            return
        }

        if (isConnecting) {
            Log.d(TAG, "MQTT connection already in progress")
            return
        }

        isConnecting = true

        try {
            Log.d(TAG, "MQTT CONNECTING... retryDelay=$retryDelay")

            // The connect is asynchronous; its outcome arrives only through the listener below,
            // and no user context is passed.
            client.connect(
                options,
                null,
                object : IMqttActionListener {

                    override fun onSuccess(asyncActionToken: IMqttToken?) {

                        isConnecting = false
                        // A later failure starts its backoff again at 5 seconds.
                        retryDelay = 5000L
                        Log.d(TAG, "MQTT CONNECT SUCCESS")

                        // Each toast is posted to the main looper, which has a message loop,
                        // instead of being shown on the callback's thread.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(appContext, "MQTT Connected", Toast.LENGTH_LONG)
                                .show()
                        }

                        // Subscribes after this explicit connect; sessions restored by automatic
                        // reconnect subscribe through connectComplete instead.
                        subscribe()
                    }

                    override fun onFailure(
                        asyncActionToken: IMqttToken?,
                        exception: Throwable?
                    ) {

                        isConnecting = false
                        Log.e(TAG, "MQTT CONNECT FAILED: ${exception?.message}", exception)

                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                appContext,
                                "MQTT connection failed: ${exception?.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Only failed explicit connects are retried here; losing an established
                        // link is left to automatic reconnect.
                        scheduleRetry()
                    }
                })

        } catch (e: Exception) {
            // A synchronous throw from connect also clears the flag and schedules a retry, so the
            // manager keeps trying.
            isConnecting = false
            Log.e(TAG, "MQTT CONNECT EXCEPTION", e)
            scheduleRetry()
        }
    }

    // =========================
    // CALLBACK
    // =========================
    private fun setupCallback() {

        client.setCallback(object : MqttCallbackExtended {

            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // The first connect already subscribes in onSuccess, so only reconnects subscribe
                // here; this avoids subscribing twice on the first connect.
                if (reconnect) {

                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(appContext, "MQTT connectComplete", Toast.LENGTH_LONG)
                            .show()
                    }

                    Log.d(TAG, "connectComplete reconnect=$reconnect uri=$serverURI")
                    subscribe()
                }
            }

            // No retry is scheduled here, because isAutomaticReconnect restores the link and
            // connectComplete then subscribes again.
            override fun connectionLost(cause: Throwable?) {

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, "MQTT connectionLost", Toast.LENGTH_LONG).show()
                }

                Log.e(TAG, "MQTT connection lost", cause)
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {

                // MqttMessage.toString() gives the payload as text; a null message is ignored.
                val payload = message?.toString() ?: return

                Log.d(TAG, "COMMAND RECEIVED: $payload")

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, "MQTT Message Received", Toast.LENGTH_LONG)
                        .show()
                }

                // Runs on the callback's thread; handleCommand catches its own exceptions, so a
                // bad payload does not reach the client.
                handleCommand(payload)
            }

            // This class never publishes, so delivery confirmations need no handling.
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
    }

    // =========================
    // SUBSCRIBE
    // =========================
    private fun subscribe() {

        // Reached from both onSuccess and connectComplete; if the link is down, this returns
        // before calling client.subscribe.
        if (!client.isConnected) {
            Log.w(TAG, "Cannot subscribe - MQTT not connected")
            return
        }

        try {
            // QoS 1 means at least once, so a command can arrive twice; saveComposition keeps the
            // media files when the compositionId is unchanged.
            client.subscribe(
                topic,
                1,
                null,
                object : IMqttActionListener {

                    override fun onSuccess(asyncActionToken: IMqttToken?) {

                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                appContext,
                                "MQTT subscribe onSuccess",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        Log.d(TAG, "Subscribed: $topic")
                    }

                    override fun onFailure(
                        asyncActionToken: IMqttToken?,
                        exception: Throwable?
                    ) {

                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                appContext,
                                "MQTT subscribe onFailure",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        Log.e(TAG, "Subscribe failed", exception)
                    }
                })

        } catch (e: Exception) {
            // Subscribe failures, whether thrown or reported, are only logged and never retried.
            Log.e(TAG, "Subscribe exception", e)
        }
    }

    fun isConnected(): Boolean {
        // Callers get false instead of an exception when the client cannot report its state.
        return try {
            client.isConnected
        } catch (e: Exception) {
            false
        }
    }

    fun disconnect() {
        // The pending retry is cancelled first, so a queued retry cannot reconnect after
        // disconnect.
        retryHandler.removeCallbacks(retryRunnable)
        try {
            if (client.isConnected) {
                Log.d(TAG, "Disconnecting MQTT")
                client.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Disconnect error", e)
        }
    }

    // =========================
    // COMMAND HANDLER
    // =========================
    private fun handleCommand(payload: String) {

        try {

            if (payload.isBlank()) return

            // The expected shape is {"command": ...}. A missing command becomes an empty string
            // and falls through to the composition branch.
            val json = JSONObject(payload)
            val command = json.optString("command", "")

            Log.d(TAG, "COMMAND = $command")

            // Matching ignores case, so "reset" and "Reset" both select RESET.
            when (command.uppercase()) {

                "RESET" -> {

                    val intent = Intent("ACTION_RESET_KIOSK")
                    // setPackage limits the broadcast to this app's own receivers.
                    intent.setPackage(appContext.packageName)
                    appContext.sendBroadcast(intent)

                    Utilities.resetMedia(appContext)
                }

                "SCREEN_REPORT" -> {
                    Utilities.getDuration(appContext, signageApiService)
                }

                else -> {
                    // Any other command value, including none at all, is treated as a composition
                    // update.
                    processCompositionCommand(json)
                }
            }

        } catch (e: Exception) {

            // Malformed JSON and any exception thrown by the branches above end here.
            Log.e(TAG, "Invalid MQTT message", e)

            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appContext, "MQTT Exception ${e.message}", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * The composition is encoded in layers. The message's "json" field is a string holding an
     * object, whose "original" field, read as a string, holds the CompositionData JSON. Each layer
     * is parsed in turn, for example {"json":"{\"original\":\"{...}\"}"}.
     */
    private fun processCompositionCommand(json: JSONObject) {

        try {

            val jsonString = json.optString("json", "")
            if (jsonString.isBlank()) {
                Log.w(TAG, "json field empty")
                return
            }

            val jsonObject = JSONObject(jsonString)
            val original = jsonObject.optString("original", "")
            // A missing or blank original is dropped without a log entry.
            if (original.isBlank()) return

            // Malformed composition JSON throws here and is reported by the catch below.
            val compositionData =
                Gson().fromJson(original, CompositionData::class.java)

            saveComposition(compositionData, appContext)

        } catch (e: Exception) {

            Log.e(TAG, "Process command error", e)

            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    appContext,
                    "MQTT Exception 1 ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun saveComposition(compositionData: CompositionData, applicationContext: Context) {

        Log.d("KioskActivity", "compositionData: $compositionData")

        val prefHelper = SharedPreferenceHelper(applicationContext)

        // A new id clears the text zone, the stored zone list and the files under filesDir/media.
        // If the id is the same, the media files are kept.
        if (!compositionData.compositionId.equals(CompositionDataObject.compositionId)) {
            CompositionDataObject.compositionId = compositionData.compositionId
            prefHelper.saveString(
                "compositionId",
                compositionData.compositionId.toString()
            )

            CompositionDataObject.compositionDataText = null
            prefHelper.saveObject(
                "compositionDataText",
                CompositionDataObject.compositionDataText
            )

            // The zone list is set to an empty string rather than removed.
            prefHelper.saveString("compositionData", "")
            deleteMediaFiles(applicationContext)
        }

        // The layout fields are rewritten on every update, whether or not the id changed.
        prefHelper.saveString("layout_name", compositionData.layoutName)
        prefHelper.saveString("layout_type", compositionData.layoutType)
        prefHelper.saveString("mode", compositionData.mode)

        val refreshIntent = Intent("ACTION_LAYOUT_CHANGED")
        refreshIntent.setPackage(applicationContext.packageName)
        applicationContext.sendBroadcast(refreshIntent)

        Log.d("KioskActivity", "Notify activity: $compositionData")

        // The in-memory zone list is rebuilt from empty every time. If the id is unchanged and no
        // TEXT zone arrives, the previous text zone stays.
        CompositionDataObject.compositionData = arrayListOf()

        for (compositionZone in compositionData.compositionZones) {

            // For zones [TEXT, VIDEO, IMAGE], the TEXT zone is stored alone under
            // compositionDataText and the other two go into the list; a later TEXT zone replaces
            // an earlier one.
            if (compositionZone.media.contentType == "TEXT") {

                Log.d("KioskActivity", "compositionData: TEXT")

                CompositionDataObject.compositionDataText = compositionZone
                prefHelper.saveObject(
                    "compositionDataText",
                    CompositionDataObject.compositionDataText
                )

            } else {

                Log.d("KioskActivity", "compositionData: VIDEO")

                CompositionDataObject.compositionData.add(compositionZone)
                // The whole list so far is reserialised on each pass, so after the last zone the
                // preference holds every non-text zone in order.
                val json = Gson().toJson(CompositionDataObject.compositionData)
                prefHelper.saveString("compositionData", json)
            }

            Log.d("KioskActivity", "compositionData: $compositionZone")
        }

        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, "MQTT launchKiosk", Toast.LENGTH_LONG).show()
        }
        // The kiosk launches on the main thread 300 ms later, after the toast posted just above.
        Handler(Looper.getMainLooper()).postDelayed({
            launchKiosk()
        }, 300)
    }

    /**
     * Empties filesDir/media but keeps the directory itself; delete results are ignored and any
     * exception is logged and swallowed.
     */
    private fun deleteMediaFiles(context: Context) {
        try {
            val targetDir = File(context.filesDir, "media")
            if (targetDir.exists()) {
                // listFiles() returns null on an I/O error, and the safe call then skips the loop.
                targetDir.listFiles()?.forEach { file ->
                    Log.e("LOCAL_MEDIA_FOLDER", "HOME ${file.absolutePath}")
                    if (file.isFile) {
                        file.delete()
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME delete()")
                    } else if (file.isDirectory) {
                        file.deleteRecursively()
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME deleteRecursively()")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Exception", "HOME ${e.message}")
        }
    }

    private fun launchKiosk() {
        try {
            val intent = Intent(appContext, KioskActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
                // with SINGLE_TOP reuses a running KioskActivity through onNewIntent instead of
                // stacking another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            appContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot launch Kiosk", e)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    appContext,
                    "MQTT Exception 3 ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


}
