/*
 * Keeps KioskUSBActivity on screen by running as a sticky foreground service whose coroutine loop
 * wakes every 90 seconds and relaunches the activity when the app process is missing or not in the
 * foreground. Each pass first asks whether a USB drive is attached, and while one is, the relaunch
 * is skipped. onCreate and onStartCommand both post the notification and start the loop, and the
 * job check in startAppMonitoring keeps repeated calls to a single loop. The timestamps for the
 * USB cache and the relaunch cooldown are read and written only from that loop, and onDestroy
 * cancels the job and the scope.
 */
package com.evdatec.signage.common.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.evdatec.signage.usb.activities.KioskUSBActivity
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@AndroidEntryPoint(Service::class)
class AppMonitorService : Hilt_AppMonitorService() {

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope, and Dispatchers.Default
     * runs the file and system-service checks off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var monitoringJob: Job? = null

    // cache USB state to avoid frequent checks
    private var lastUsbCheckTime: Long = 0
    /**
     * Last result of isUsbConnected, reused until lastUsbCheckTime is more than 5000 ms old; both
     * fields start at zero, so the first call always scans.
     */
    private var lastUsbState: Boolean = false

    /**
     * Wall-clock time of the last relaunch, which bringActivityToFrontOnce reads to enforce its
     * 3000 ms cooldown; zero lets the first relaunch through.
     */
    private var lastLaunchTime: Long = 0

    /**
     * Pause between loop passes: 90 × 1000 = 90000 ms.
     */
    private val checkInterval: Long = 90 * 1000L

    override fun onCreate() {
    super.onCreate()
        Log.e("AppMonitorService", "onCreate")
    startForegroundService()
    startAppMonitoring()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("AppMonitorService", "onStartCommand")

    // Runs for every start request, including the first one after onCreate; repeating
    // startForeground with id 1001 updates the same notification instead of adding another.
    startForegroundService()

    startAppMonitoring()

    // START_STICKY asks the system to recreate the service after it is killed, which calls
    // onStartCommand again with a null intent.
    return START_STICKY
    }

    private fun startForegroundService() {
        val channelId = "monitor_channel"
    val channel = NotificationChannel(
    channelId,
    "App Monitor Service",
    NotificationManager.IMPORTANCE_LOW
    )

    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel whose id already exists leaves the existing channel in place, so calling
    // this on every start does not duplicate it.
    manager.createNotificationChannel(channel)

    val notification: Notification = NotificationCompat.Builder(this, channelId)
    .setContentTitle("App Monitor Running")
    .setContentText("Monitoring app state…")
    .setSmallIcon(android.R.drawable.stat_notify_sync)
    .build()

    // On API 29 and newer the foreground service type is passed explicitly; older releases use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
    startForeground(1001, notification)
    }
    }

    private fun startAppMonitoring() {
        // Without this guard, each start request would launch another concurrent loop.
        if (monitoringJob?.isActive == true) return // prevent multiple loops

    monitoringJob = serviceScope.launch {
        while (isActive) {
            try {
                val context = this@AppMonitorService
                val isRunning = isAppRunning(context, packageName)
                val isVisible = isAppInForeground(context)
                val usbConnected = isUsbConnectedCached() // use cached USB state

                  Log.e("AppMonitorService", "isRunning: $isRunning :: isVisible: $isVisible :: isUsbConnected: $usbConnected")

                  if (usbConnected) {
                      // ignore when USB connected
                  } else {
                      // Equivalent to !isRunning || !isVisible, so the activity is relaunched
                      // whenever the process is not listed or is not at foreground importance; for
                      // example, running=true and visible=false gives a relaunch.
                      if (isRunning && !isVisible || !isRunning) {
                          bringActivityToFrontOnce(context)
                      }
                  }

                delay(checkInterval)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    }

    /**
     * Cached USB check to avoid heavy operations every loop
     */
    private fun isUsbConnectedCached(): Boolean {
        val now = System.currentTimeMillis()
    // Example: a scan at t=10000 is reused through t=15000, and a call at t=15001 rescans.
    if (now - lastUsbCheckTime > 5000) { // check every 5 seconds
        lastUsbState = isUsbConnected()
    lastUsbCheckTime = now
    }
    return lastUsbState
    }

    /**
     * Prevents multiple rapid launches (cooldown-based)
     */
    private fun bringActivityToFrontOnce(context: Context) {
        val now = System.currentTimeMillis()
    // The check is strictly greater than 3000 ms, so a call exactly 3000 ms after the last launch
    // is dropped; the timestamp moves only when a launch happens.
    if (now - lastLaunchTime > 3000L) { // only every 3 seconds
        bringActivityToFront(context)
    lastLaunchTime = now
    }
    }

    /**
     * USB check: looks for the video folder under known mount roots, then for removable volumes
     */
    private fun isUsbConnected(): Boolean {
        // 1. Check known external storage paths
    val possibleUsbPaths = listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage")

    for (path in possibleUsbPaths) {
        val dir = File(path)
        if (dir.exists() && dir.isDirectory) {
            // Only direct subfolders of each root are checked, so /storage/<volume>/Digital
            // Standee Video matches but deeper paths do not; return inside the inline forEach
            // exits isUsbConnected itself with true.
            dir.listFiles()?.forEach { subDir ->
                if (subDir.isDirectory && subDir.canRead()) {
                    val usbTestFolder = File(subDir, "Digital Standee Video")
                    if (usbTestFolder.exists() && usbTestFolder.isDirectory) {
                        Log.d("USB_CHECK", "USB connected at: ${usbTestFolder.absolutePath}")
                        return true
                    }
                }
            }
        }
    }

    // 2. Fallback: Use StorageManager to detect mounted USBs
    try {
        val storageManager = getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
        val volumes = storageManager.storageVolumes

        for (volume in volumes) {
            // Any removable, non-primary volume counts as USB even without the video folder; an
            // exception from this lookup is printed and the method returns false.
            if (volume.isRemovable && !volume.isPrimary) {
                // If it's removable and not the primary internal storage → likely USB
                val desc = volume.getDescription(this)
                Log.d("USB_CHECK", "Volume found: $desc")
                return true
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
    }

    private fun isAppRunning(context: Context, packageName: String): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null, and == true turns that case into false.
        return am.runningAppProcesses?.any { it.processName == packageName } == true
    }

    private fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Visible means the entry for this package reports IMPORTANCE_FOREGROUND; a null list or a
    // missing entry both count as not visible.
    val processes = am.runningAppProcesses ?: return false
    val procInfo = processes.firstOrNull { appProcess ->
    appProcess.processName == context.packageName
    }
    return procInfo != null &&
    procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun bringActivityToFront(context: Context) {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP together
        // with SINGLE_TOP reuses an existing KioskUSBActivity in the task and finishes the
        // activities above it, instead of stacking a new copy.
        val intent = Intent(context, KioskUSBActivity::class.java).apply {
        addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    }
    context.startActivity(intent)
    }

    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job ends the loop, and cancelling the scope also stops any other
        // coroutine launched in it.
        monitoringJob?.cancel()
    serviceScope.cancel()
    Log.e("AppMonitorService", "Service destroyed, monitoring stopped")
    }
}
