/*
 * A foreground service hosts the MQTT manager so the command listener keeps running with no
 * visible activity. onCreate puts the service in the foreground, reads the registration code from
 * shared preferences as the TV id, and builds and connects a MqttManagerPro only if that code is
 * present. onStartCommand repeats the creation on later starts while no manager exists, and
 * onDestroy disconnects the manager and drops it.
 */
package com.evdatec.signage.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.evdatec.signage.R
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(Service::class)
class MqttService : Hilt_MqttService() {

    private var mqttManager: MqttManagerPro? = null
    private lateinit var prefHelper: SharedPreferenceHelper

    @Inject
    lateinit var signageApiService: SignageApiService

    override fun onCreate() {
        // Hilt injects signageApiService during super.onCreate(), so it is set before the manager
        // is built below.
        super.onCreate()

        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, "MQTT MqttService", Toast.LENGTH_LONG).show()
        }

        // The service enters the foreground first in onCreate, because a service started as a
        // foreground service must call startForeground soon after starting.
        startForegroundService()

        prefHelper = SharedPreferenceHelper(this)

        // The registration code serves as the TV id, and it also names the MQTT topic and client
        // id.
        val tvId = prefHelper.getCode("registration_code", null)

        if (!tvId.isNullOrEmpty()) {
            mqttManager = MqttManagerPro(this, tvId, signageApiService)
            mqttManager?.connect()
        } else {
            Log.e("MQTT", "Registration code is empty")
        }
    }

    private fun startForegroundService() {

        val channelId = "mqtt_service"

        val channel = NotificationChannel(
            channelId,
            "MQTT Service",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it unchanged, so this is harmless on every
        // start.
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("MQTT Running")
            .setContentText("Listening for messages")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()

        // From Q on, startForeground takes a service type, and here it is data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(1, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The null check stops repeated starts from creating a second client. It also covers a
        // code saved after onCreate found none.
        if (mqttManager == null) {
            val tvId = prefHelper.getCode("registration_code", null)

            if (!tvId.isNullOrEmpty()) {
                mqttManager = MqttManagerPro(this, tvId, signageApiService)
                mqttManager?.connect()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // is not used.
        return START_STICKY
    }

    override fun onDestroy() {

        Log.d("MQTT", "MqttService destroyed")

        mqttManager?.disconnect()
        mqttManager = null

        super.onDestroy()
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
