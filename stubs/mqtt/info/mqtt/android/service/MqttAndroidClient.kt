/*
 * Stand-in for the info.mqtt.android.service library (Android MQTT service client), which the
 * package registries here do not serve. It offers only the members that utils/MqttManager.kt and
 * utils/MqttManagerPro.kt call and hands them on to the Eclipse Paho Java client
 * (org.eclipse.paho.client.mqttv3): an MqttAsyncClient with in-memory persistence. Like the real
 * library, it delivers the MqttCallback methods and the IMqttActionListener results on the main
 * thread.
 */
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(
    @Suppress("UNUSED_PARAMETER") context: Context,
    serverUri: String,
    clientId: String
) {

    private val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
    private val mainHandler = Handler(Looper.getMainLooper())

    val isConnected: Boolean
        get() = client.isConnected

    fun setCallback(callback: MqttCallback) {
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (callback is MqttCallbackExtended) {
                    mainHandler.post { callback.connectComplete(reconnect, serverURI) }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                mainHandler.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                mainHandler.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                mainHandler.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions): IMqttToken = client.connect(options)

    fun connect(options: MqttConnectOptions, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, onMain(callback))

    fun subscribe(topic: String, qos: Int): IMqttToken = client.subscribe(topic, qos)

    fun subscribe(topic: String, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, onMain(callback))

    fun disconnect(): IMqttToken = client.disconnect()

    // Wraps a listener so that its results run on the main thread.
    private fun onMain(listener: IMqttActionListener?): IMqttActionListener? {
        if (listener == null) return null
        return object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                mainHandler.post { listener.onSuccess(asyncActionToken) }
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                mainHandler.post { listener.onFailure(asyncActionToken, exception) }
            }
        }
    }
}
