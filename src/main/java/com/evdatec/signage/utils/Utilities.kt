/*
 * Process-wide helpers for the kiosk screens: the current composition (CompositionDataObject) and
 * the USB ticker list, the media extension check, restoring a stored composition, clearing it on a
 * reset, the screen-time report, the media permission request and the rotation of the kiosk layout
 * from the stored layout and mode.
 */
package com.evdatec.signage.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.evdatec.signage.activities.KioskActivity
import com.evdatec.signage.databinding.ActivityKioskBinding
import com.evdatec.signage.model.CompositionZone
import com.evdatec.signage.model.ScreenReportRequest
import com.evdatec.signage.model.TickerContent
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utilities {

    object CompositionDataObject {
        // Non-TEXT zones of the current composition, in order: [0] is zone 1, [1] is zone 2.
        @Volatile
        var compositionData: ArrayList<CompositionZone> = ArrayList()

        // The TEXT zone that feeds the ticker.
        @Volatile
        var compositionDataText: CompositionZone? = null

        @Volatile
        var compositionId: Long? = null

        // Id whose ticker has been applied; null at start so the first composition sets it up.
        @Volatile
        var compositionId_Play: Long? = null
    }

    // Last ticker.txt content read from the USB stick.
    @Volatile
    var tickerList: List<TickerContent> = emptyList()

    // Lower-case extensions the USB player can show.
    val ALLOWED_MEDIA_EXTENSIONS: Collection<String> =
        MediaPlaybackHelper.videoExtensions + MediaPlaybackHelper.imageExtensions + MediaPlaybackHelper.pdfExtensions

    fun hasMediaFilesExtension(dir: File): Boolean {
        return dir.listFiles()?.any {
            it.isFile && ALLOWED_MEDIA_EXTENSIONS.contains(it.extension.lowercase())
        } ?: false
    }

    /**
     * Restores the composition last stored by FCM/MQTT into CompositionDataObject and opens the
     * kiosk screen; with nothing stored it only tells the user.
     */
    fun checkMediaInLocalStorage(activity: Activity) {
        val prefHelper = SharedPreferenceHelper(activity)
        val json = prefHelper.getString("compositionData", null)
        val zones: ArrayList<CompositionZone> = if (json.isNullOrEmpty()) ArrayList() else
            Gson().fromJson(json, object : TypeToken<ArrayList<CompositionZone>>() {}.type)
        val textZone = prefHelper.getObject("compositionDataText", CompositionZone::class.java)

        if (zones.isNotEmpty() || textZone != null) {
            CompositionDataObject.compositionData = zones
            CompositionDataObject.compositionDataText = textZone
            CompositionDataObject.compositionId = prefHelper.getString("compositionId", null)?.toLongOrNull()
            val intent = Intent(activity, KioskActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, "No content stored on this device", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Forgets the current composition: the in-memory object, its stored copy and the downloaded
     * media in filesDir/media.
     */
    fun resetMedia(context: Context) {
        CompositionDataObject.compositionData = ArrayList()
        CompositionDataObject.compositionDataText = null
        CompositionDataObject.compositionId = null
        CompositionDataObject.compositionId_Play = null

        val prefHelper = SharedPreferenceHelper(context)
        listOf("compositionData", "compositionDataText", "compositionId", "layout_name", "layout_type", "mode")
            .forEach { prefHelper.remove(it) }

        File(context.filesDir, "media").listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Sends the screen time counted by MediaTracker, in hours, for the stored composition to
     * screen_report. Runs on its own IO coroutine, so it can be called from any thread.
     */
    fun getDuration(context: Context, signageApiService: SignageApiService) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefHelper = SharedPreferenceHelper(context)
                val request = ScreenReportRequest(
                    code = prefHelper.getCode("registration_code", null) ?: "",
                    composition_id = prefHelper.getString("compositionId", "0") ?: "0",
                    total_hours = (MediaTracker(context).getDuration() / 3_600_000.0).toString()
                )
                val response = signageApiService.screenReport(request)
                Log.d("ScreenReport", "screen_report ${response.code()} ${response.body()?.message}")
            } catch (e: Exception) {
                Log.e("ScreenReport", "screen_report failed ${e.message}")
            }
        }
    }

    // Asks for the media read permissions, as KioskActivity.requestPermission does.
    fun requestPermission(activity: Activity) {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        PermissionHelper.requestPermissions(
            activity = activity,
            permissions = permissions,
            callback = object : PermissionHelper.PermissionCallback {
                override fun onPermissionsGranted() {
                    Toast.makeText(activity, "Permissions granted", Toast.LENGTH_SHORT).show()
                }

                override fun onPermissionsDenied(deniedPermissions: List<String>) {
                    Toast.makeText(activity, "Permissions denied: $deniedPermissions", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Turns the kiosk layout to the stored orientation without asking the TV to rotate: the cloud
     * layout_type/mode or the USB usb_layout/usb_layout_mode. When either names "portrait",
     * binding.root is turned by 90 degrees with width and height swapped, centred on the screen;
     * anything else keeps it landscape, unturned and filling the screen.
     */
    fun setOrientationBasedOnTvRotation(activity: Activity, binding: ActivityKioskBinding, isCloud: Boolean) {
        val prefHelper = SharedPreferenceHelper(activity)
        val layout = prefHelper.getString(if (isCloud) "layout_type" else "usb_layout", null)
        val mode = prefHelper.getString(if (isCloud) "mode" else "usb_layout_mode", null)
        val portrait = "$layout $mode".lowercase().contains("portrait")

        val metrics = activity.resources.displayMetrics
        binding.root.layoutParams = if (portrait) {
            FrameLayout.LayoutParams(metrics.heightPixels, metrics.widthPixels, Gravity.CENTER)
        } else {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        binding.root.rotation = if (portrait) 90f else 0f
        Log.d("ROTATION", "layout=$layout mode=$mode rotation=${binding.root.rotation}")
    }
}
