/*
 * Handles Firebase push messages that steer the kiosk: a reset command, a screen report request,
 * or a new schedule whose composition JSON is cut out of the string form of the message data. The
 * composition is parsed with Gson and stored twice, in SharedPreferenceHelper and in the in-memory
 * Utilities.CompositionDataObject. The service then announces the change with a broadcast limited
 * to this app's package. A changed composition id first clears the stored composition and empties
 * the local media folder. After a composition message, KioskActivity is brought to the front 300
 * ms later on the main thread.
 */
package com.evdatec.signage.fcm

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.model.CompositionData
import com.evdatec.signage.model.CompositionZone
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.utils.Utilities
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint(FirebaseMessagingService::class)
class MyFirebaseMessagingService : Hilt_MyFirebaseMessagingService() {
    /**
     * Hilt fills this before onMessageReceived runs because the class is an Android entry point;
     * only the screen report branch uses it.
     */
    @Inject
    lateinit var signageApiService: SignageApiService

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("FCM", "Message received from: ${message.from}")

        // FCM calls onMessageReceived off the main thread, so the toast is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, "FCM Message Received", Toast.LENGTH_LONG).show()
        }

        // Get message data
        if (message.data.isNotEmpty()) {
            Log.e("FCM", "json - ${message.data}")
            // Both searches run on the map's toString, not on a JSON field. For data like
            // {payload={"schedule_id":5,...}, command=PLAY}, the first index lands on the brace
            // that opens the composition and the second on its closing brace. The command entry
            // must follow the composition in that string, or jsonFullEnd is -1 and no branch runs.
            val jsonIdIndex =
                message.data.toString().indexOf("{\"schedule_id\"", 0, false)
            val jsonFullEnd = message.data.toString().indexOf("}, command=", 0, false)

            // Branches are tested in order, so a message containing command=RESET never reaches
            // composition parsing, even if it also carries a schedule.
            if (message.data.toString().contains("command=RESET")) {
                val intent = Intent("ACTION_RESET_KIOSK")
                sendBroadcast(intent)
                Utilities.resetMedia(applicationContext)
            } else if (message.data.toString().contains("SCREEN_REPORT")) {
                Utilities.getDuration(applicationContext, signageApiService)
            } else if (jsonIdIndex != -1 && jsonFullEnd != -1) {
                // Adding one to the end index keeps the closing brace that jsonFullEnd points at.
                var json = message.data.toString().substring(jsonIdIndex, jsonFullEnd + 1)

                Log.d("FCM", "Message body: $json")

                try {

                    val gson = Gson()
                    val compositionData: CompositionData = gson.fromJson(
                        json, CompositionData::class.java
                    )
                    Log.d("KioskActivity", "compositionData: $compositionData")

                    val prefHelper = SharedPreferenceHelper(applicationContext)

                    // This compares against the id held in memory. A repeat of the same
                    // composition keeps its media files and its stored text zone.
                    if (compositionData.compositionId != Utilities.CompositionDataObject.compositionId) {
                        // New composition: reset stored data and delete old media
                        Utilities.CompositionDataObject.compositionId =
                            compositionData.compositionId
                        prefHelper.saveString(
                            "compositionId", compositionData.compositionId.toString()
                        )
                        Utilities.CompositionDataObject.compositionDataText = null
                        prefHelper.saveObject(
                            "compositionDataText", Utilities.CompositionDataObject.compositionDataText
                        )
                        prefHelper.saveString("compositionData", "")

                        deleteMediaFiles(applicationContext)
                    }

                    prefHelper.saveString("layout_name", compositionData.layoutName)
                    prefHelper.saveString("layout_type", compositionData.layoutType)
                    prefHelper.saveString("mode", compositionData.mode)

                    // Notify Activity using a broadcast
                    val intent = Intent("ACTION_LAYOUT_CHANGED").apply {
                        setPackage(applicationContext.packageName)
                    }

                    sendBroadcast(intent)

                    Log.d("KioskActivity", "Notify activity: $compositionData")

                    // A fresh list is made for each message, so zones never carry over. Each
                    // non-TEXT zone rewrites the whole list under "compositionData", so after
                    // three video zones the stored JSON array holds all three. Each TEXT zone
                    // overwrites the single text slot, so the last one wins.
                    Utilities.CompositionDataObject.compositionData = ArrayList()
                    for (compositionZone: CompositionZone in compositionData.compositionZones) {
                        if (compositionZone.media.contentType == "TEXT") {
                            Log.d("KioskActivity", "compositionData: TEXT")
                            Utilities.CompositionDataObject.compositionDataText = compositionZone
                            prefHelper.saveObject(
                                "compositionDataText", Utilities.CompositionDataObject.compositionDataText
                            )
                        } else {
                            Log.d("KioskActivity", "compositionData: VIDEO")
                            Utilities.CompositionDataObject.compositionData.add(compositionZone)
                            val gson = Gson()
                            val json =
                                gson.toJson(Utilities.CompositionDataObject.compositionData)
                            prefHelper.saveString("compositionData", json)
                        }
                        Log.d("KioskActivity", "compositionData: $compositionZone")
                    }
                } catch (e: Exception) {
                    Log.d("KioskActivity", "Notification Exception: ${e.message}")
                }
                // Use Handler to delay opening the Activity
                Handler(Looper.getMainLooper()).postDelayed({
                    launchKiosk(
                        applicationContext
                    )
                }, 300)
            }
        }
    }

    /**
     * Empties filesDir/media but keeps the folder itself. Plain files are removed with delete and
     * subfolders with deleteRecursively. Any exception is only logged, and a null from listFiles
     * skips the loop.
     */
    private fun deleteMediaFiles(context: Context) {
        try {
            val localMediaFolder = File(context.filesDir, "media")

            if (localMediaFolder.exists()) {
                localMediaFolder.listFiles()?.forEach { file ->
                    Log.e("LOCAL_MEDIA_FOLDER", "HOME ${file.absolutePath}")
                    if (file.isFile) {
                        file.delete()
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME delete()")
                    } else if (file.isDirectory) {
                        file.deleteRecursively() // Delete subfolders recursively!
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME deleteRecursively()")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(
                "Exception", "HOME ${e.message}"
            )
        }
    }

    /**
     * NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with SINGLE_TOP
     * reuses a running KioskActivity instead of stacking another. A failure is logged and shown as
     * a toast on the main thread.
     */
    private fun launchKiosk(appContext: Context) {
        try {
            val kioskIntent = Intent(appContext, KioskActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            appContext.startActivity(kioskIntent)
        } catch (e: Exception) {
            Log.e(
                "FCM", "Cannot launch Kiosk", e
            )
            // Show Toast on UI Thread
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    appContext, "MQTT Exception 3 ${e.message}", Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
