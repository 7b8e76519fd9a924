/*
 * Connects to an MQTT broker using the device id as client id and subscribes to the per-device
 * command topic once the connection succeeds. Each arriving payload goes to handleCommand. A RESET
 * command broadcasts a reset and clears media through Utilities. A SCREEN_REPORT command asks
 * Utilities to report duration. Any other command is treated as a composition update: nested JSON
 * is parsed into CompositionData and stored in CompositionDataObject and in preferences. An
 * ACTION_LAYOUT_CHANGED broadcast is then sent, and KioskActivity is started. The "compositionId"
 * saved here is the key MediaTracker compares to decide when its total restarts.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.model.CompositionData
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.utils.Utilities.CompositionDataObject
import com.google.gson.Gson
import info.mqtt.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class MqttManager(
    private val context: Context,
    tvId: String,
    private val signageApiService: SignageApiService
) {

    /**
     * Read from a system property when one is set, otherwise the built-in fallback.
     */
    private val serverUri = System.getProperty("signage.mqttUri") ?: "tcp://203.0.113.10:1883"
    private val clientId = tvId
    /**
     * Each device listens only on its own topic, for example "device/abc/command" for tvId "abc".
     */
    private val topic = "device/$tvId/command"

    private val client = MqttAndroidClient(context, serverUri, clientId)

    fun connect() {

        // Credentials come from system properties with fallbacks. Because isCleanSession is false,
        // the broker keeps this client id's subscription and queued QoS 1 messages across
        // reconnects.
        val options = MqttConnectOptions().apply {
            userName = System.getProperty("signage.mqttUser") ?: "YOUR_MQTT_USERNAME"
            password = (System.getProperty("signage.mqttPassword") ?: "YOUR_MQTT_PASSWORD").toCharArray()
            connectionTimeout = 10
            keepAliveInterval = 60
            isAutomaticReconnect = true
            isCleanSession = false
        }

        // The callback is set before connecting, so messages arriving right after subscribing are
        // delivered.
        client.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                Log.e("MQTT", "Disconnected", cause)
                reconnect()
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // A null message becomes the string "null" in Kotlin. JSONObject rejects it, and
                // the outer catch in handleCommand logs it.
                val payload = message.toString()
                Log.d("MQTT", "Received: $payload")
                handleCommand(payload)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}

            // Connects without a listener, so subscribe in onSuccess is not called on this path;
            // the persistent session keeps the topic subscribed.
            fun reconnect() {
                if (!client.isConnected) {
                    client.connect(options)
                }
            }
        })

        client.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                Log.d("MQTT", "Connected")
                // Subscribes at QoS 1 only after the connection has succeeded.
                client.subscribe(topic, 1)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                Log.e("MQTT", "Connect failed", exception)
            }
        })
    }

    private fun showToast(msg: String) {
        // Toasts are posted to the main looper, because MQTT callbacks may arrive on another
        // thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun handleCommand(payload: String) {
        try {
            // An empty payload is ignored without logging.
            if (payload.isNotEmpty()){
                val json = JSONObject(payload)
                // getString throws when "command" is absent; the outer catch logs the payload as
                // an invalid format.
                val command = json.getString("command")

                if (command == "RESET") {
                    val intent = Intent("ACTION_RESET_KIOSK")
                    context.sendBroadcast(intent)
                    Utilities.resetMedia(context)
                } else if (command == "SCREEN_REPORT") {
                    Utilities.getDuration(context,signageApiService)
                }
                else{

                    // For updates, the payload carries a "json" string whose "original" field is
                    // itself a JSON string. Example:
                    // {"command":"X","json":"{\"original\":\"{...}\"}"}, where the innermost text
                    // is parsed by Gson.
                    val message_body = json.getString("json")
                    Log.d("MQTT", "Message body: $message_body")

                    val jsonObject = JSONObject(message_body)
                    val original = jsonObject.getString("original")

                    try {
                        val gson = Gson()
                        val compositionData: CompositionData = gson.fromJson(original, CompositionData::class.java)

                        Log.d("MQTT", "compositionData: $compositionData")
                        var prefHelper = SharedPreferenceHelper(context)

                        val newCompositionId = compositionData.compositionId
                        // This is the in-memory id, so after a fresh process start it is null and
                        // every update counts as a change.
                        val oldCompositionId = CompositionDataObject.compositionId

                        try {

                            // On a new composition, the stored text zone and zone list are cleared
                            // so zones from the previous one do not linger. The layout name, type
                            // and mode below are saved on every update.
                            if (oldCompositionId == null || newCompositionId != oldCompositionId) {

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
                                prefHelper.saveString(
                                    "compositionData",
                                    ""
                                )
                            }
                            prefHelper.saveString(
                                "layout_name",
                                compositionData.layoutName
                            )
                            prefHelper.saveString(
                                "layout_type",
                                compositionData.layoutType
                            )
                            prefHelper.saveString(
                                "mode",
                                compositionData.mode
                            )

                            // 🔥 NOTIFY ACTIVITY IF OPEN
                            val intent = Intent("ACTION_LAYOUT_CHANGED")
                            // Setting the package limits delivery of this broadcast to receivers
                            // in this app.
                            intent.setPackage(context.packageName)
                            context.sendBroadcast(intent)

                            Log.d("MQTT", "Notify activity: $compositionData")

                            // Each non-TEXT zone is appended and the whole list is re-serialized,
                            // so after the loop "compositionData" holds every non-TEXT zone. For
                            // TEXT zones, only the last one is kept.
                            CompositionDataObject.compositionData = ArrayList() // ✅ reset once
                            for (compositionZone in compositionData.compositionZones) {
                                if (compositionZone.media.contentType == "TEXT") {
                                    Log.d("KioskActivity", "compositionData: TEXT")
                                    CompositionDataObject.compositionDataText = compositionZone
                                    prefHelper.saveObject(
                                        "compositionDataText",
                                        CompositionDataObject.compositionDataText
                                    )
                                } else {
                                    Log.d("MQTT", "compositionData: VIDEO")
                                    CompositionDataObject.compositionData.add(compositionZone)

                                    val gson = Gson()
                                    val json =
                                        gson.toJson(CompositionDataObject.compositionData)
                                    prefHelper.saveString("compositionData", json)
                                }

                                Log.d("MQTT", "compositionData: " + compositionZone)

                            }
                        } catch (e: Exception) {
                            // An exception partway through leaves preferences updated up to that
                            // point.
                            Log.d("MQTT", "Notification Exception: ${e.message}")
                        }

                    } catch (e: Exception) {
                        Log.d("MQTT", "Notification Exception: ${e.message}")
                    }

                    try {

                        Log.d("MQTT", "KioskActivity ")

                        // Runs in its own try, so the activity is started even when parsing above
                        // failed. FLAG_ACTIVITY_NEW_TASK is required when starting from a
                        // non-activity context.
                        val intent = Intent(context, KioskActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.d("MQTT", "Notification Exception: ${e.message}")
                    }

                }
            }

        } catch (e: Exception) {
            Log.e("MQTT", "Invalid message format", e)
        }
    }

}
