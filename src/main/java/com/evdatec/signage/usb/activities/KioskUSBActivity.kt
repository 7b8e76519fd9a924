/*
 * Runs a full-screen kiosk that plays media from an internal kiosk_media folder, which is filled
 * from a USB stick, and shows a scrolling ticker styled from a saved TickerContent. On creation it
 * starts the monitor and MQTT services, plays whatever was copied earlier and shows the
 * registration code. While the activity is started, three app-local broadcasts drive it. A USB
 * refresh stops playback, re-reads ticker.txt into preferences and recopies the USB folder, then
 * restarts playback. A layout change only flags a pending rotation, and a reset stops playback and
 * finishes. Home, Back and app-switch keys are swallowed.
 */
package com.evdatec.signage.usb.activities

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.evdatec.signage.common.service.AppMonitorService
import com.evdatec.signage.databinding.ActivityKioskBinding
import com.evdatec.signage.model.TickerContent
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.utils.MediaPlaybackHelper
import com.evdatec.signage.utils.MqttService
import com.evdatec.signage.utils.PermissionHelper
import com.evdatec.signage.utils.UsbHelper
import com.evdatec.signage.utils.UsbMediaManager
import com.evdatec.signage.utils.Utilities
import com.google.gson.Gson
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(AppCompatActivity::class)
class KioskUSBActivity : Hilt_KioskUSBActivity() {
    lateinit var binding: ActivityKioskBinding
    private lateinit var prefHelper: SharedPreferenceHelper

    @Volatile
    var isRefreshing = false

    /**
     * Timestamp in milliseconds of the last accepted USB refresh broadcast. It is used for the
     * 3000 ms debounce in usbRefreshReceiver.
     */
    private var lastUsbRefreshTime = 0L
    /**
     * Tracks the code label's state for startBlinkingCode. Starting at false means the first
     * toggle makes the code visible.
     */
    private var isVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("KioskUSBActivity", "KioskUSBActivity")
        hideSystemUI()
        binding = ActivityKioskBinding.inflate(layoutInflater)
        // Orientation is applied to the freshly inflated binding before setContentView, so the
        // first frame already uses the TV rotation.
        Utilities.setOrientationBasedOnTvRotation(
            this,
            binding,
            false
        )
        setContentView(binding.root)
        // prefHelper must exist before tickerConfig and the registration-code lookup below, both
        // of which read from it.
        prefHelper = SharedPreferenceHelper(this)

        Utilities.requestPermission(this)
        startAppMonitorService()
        // Plays whatever an earlier USB copy left in kiosk_media; nothing is read from the stick
        // at startup.
        startMedia()
        tickerConfig()
        val iService = Intent(this, MqttService::class.java)
        // The check is strictly greater than TIRAMISU, so only API 34 and above start MqttService
        // as a foreground service.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            startForegroundService(iService)
        else
            startService(iService)

        // A null default means the label shows no text when no registration code has been saved.
        binding.code.text = prefHelper.getCode("registration_code",null)
        startBlinkingCode()
    }
    private fun startBlinkingCode() {
        // The loop is tied to lifecycleScope, so it ends when the activity is destroyed.
        lifecycleScope.launch {
            while (isActive) {
                // The label flips every 120000 ms. It becomes visible at t=0 (isVisible false
                // becomes true), gone at 2 min, visible again at 4 min, and so on.
                binding.code.visibility = if (isVisible) View.GONE else View.VISIBLE
                isVisible = !isVisible
                delay(120000) // 2 minutes
            }
        }
    }
    override fun onStart() {
        super.onStart()
        val filterRefresh = IntentFilter("USB_REFRESH_MEDIA")
        // The overload taking an export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                usbRefreshReceiver,
                filterRefresh,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(usbRefreshReceiver, filterRefresh)
        }

        val filter = IntentFilter("ACTION_LAYOUT_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(layoutChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(layoutChangeReceiver, filter)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resetReceiver, IntentFilter("ACTION_RESET_KIOSK"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(resetReceiver, IntentFilter("ACTION_RESET_KIOSK"))
        }
    }

    /**
     * Receivers are registered in onStart and removed here, so refresh, layout and reset
     * broadcasts are only handled while the activity is visible.
     */
    override fun onStop() {
        super.onStop()
        try {

            // Hidden on stop, although the blinking loop keeps toggling it for as long as
            // lifecycleScope is active.
            binding.code.visibility = View.GONE
            unregisterReceiver(usbRefreshReceiver)
            unregisterReceiver(layoutChangeReceiver)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // resetReceiver gets its own try, so a failure while unregistering the other two receivers
        // still lets it be removed.
        try {
            unregisterReceiver(resetReceiver)
        } catch (_: Exception) {
        }
    }

    fun stopMediaPlayback() {
        try {
            MediaPlaybackHelper.stopMediaPlaybackUsb()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val usbRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "USB_REFRESH_MEDIA") {
                Log.d("USB", "Refreshing media due to USB attach")
                val currentTime = System.currentTimeMillis()
                // Broadcasts within 3 s of the last accepted one are dropped without updating the
                // timestamp. With arrivals at 10000, 11500 and 13100 ms, the second is dropped and
                // the third (3100 ms after the first) is accepted.
                if (currentTime - lastUsbRefreshTime < 3000) return
                lastUsbRefreshTime = currentTime

                Toast.makeText(
                    this@KioskUSBActivity,
                    "Refreshing media due to USB attach",
                    Toast.LENGTH_LONG
                ).show()
                handleUsbReattach()
            }
        }
    }

    private fun handleUsbReattach() {
        // A refresh already in progress makes further requests return immediately rather than
        // queue.
        if (isRefreshing) return
        isRefreshing = true

        lifecycleScope.launch {
            // On the main thread: the player may only be stopped from the thread that made it.
            withContext(Dispatchers.Main) {
                Log.e("USB", "Stopping playback for refresh")
                stopMediaPlayback()
                // Playback is stopped and a second passes before the copy starts deleting and
                // rewriting kiosk_media.
                delay(1000)
                copyMediaFromUsb()
                // copyMediaFromUsb returns once the copy has finished (the ticker is read apart), so
                // a refresh arriving during the copy is dropped.
                isRefreshing = false
            }
        }
    }

    suspend fun copyMediaFromUsb() {
        val usbDir = UsbHelper.getUsbFolder("Digital Standee Video")

        // Without the USB folder nothing is touched: the ticker config and the existing
        // kiosk_media files stay as they were.
        if (usbDir == null || !usbDir.exists()) {
            runOnUiThread {
                Toast.makeText(this, "USB folder not found", Toast.LENGTH_SHORT).show()
            }
            return
        }


        // This coroutine and the media copy below run independently, so the ticker may be updated
        // before or after the copy completes. A stick without a readable ticker.txt gives a message
        // Gson cannot parse: the handler logs it and the ticker stays as it was.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            val gson = Gson()
            val jsonString = readTickerTxtFromUsb()
            // The parsed layout and mode are stored separately, and the whole object is stored
            // under ticker_config, which tickerConfig reads back.
            val tickerContent = gson.fromJson(jsonString, TickerContent::class.java)
            prefHelper.saveString("usb_layout", tickerContent.layout)
            prefHelper.saveString("usb_layout_mode", tickerContent.mode)
            prefHelper.saveObject("ticker_config", tickerContent)
            runOnUiThread { tickerConfig() }
        }

        withContext(Dispatchers.IO) {
            val internalDir = File(filesDir, "kiosk_media")
            // An existing folder is emptied rather than recreated, so old files never mix with the
            // new copy.
            if (!internalDir.exists()) {
                internalDir.mkdirs()
            } else {
                deleteMediaFiles()
            }

            // The progress callback is empty; only the final boolean result is used.
            val success = UsbMediaManager.copyMediaWithProgress(usbDir, internalDir) {}
            // The result is handled on the main thread because it shows toasts and touches views
            // and playback.
            withContext(Dispatchers.Main) {
                if (success) {
                    Toast.makeText(this@KioskUSBActivity, "New USB media updated", Toast.LENGTH_SHORT).show()
                    Utilities.setOrientationBasedOnTvRotation(
                        this@KioskUSBActivity,
                        binding,
                        false
                    )
                    binding.root.invalidate()
                    binding.root.requestLayout()
                    // Playback restarts only after a successful copy. On failure it stays stopped
                    // from handleUsbReattach.
                    startMedia()
                } else {
                    Toast.makeText(this@KioskUSBActivity, "USB copy failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun deleteMediaFiles() {
        try {
            val dir = File(filesDir, "kiosk_media")
            if (!dir.exists()) return
            // Only the contents are removed and the kiosk_media directory itself is kept.
            // Subfolders go with deleteRecursively. A null listing (unreadable directory) deletes
            // nothing.
            dir.listFiles()?.forEach { file ->
                Log.e("LOCAL_MEDIA_FOLDER", "KIOSKUSB " + file.absolutePath )
                if (file.isFile) {
                    file.delete()
                    Log.e("LOCAL_MEDIA_FOLDER", "KIOSKUSB delete()")

                } else if(file.isDirectory) {
                    file.deleteRecursively()
                    Log.e("LOCAL_MEDIA_FOLDER", "KIOSKUSB deleteRecursively()")
                }

            }
            // The count is logged only to confirm the delete; a value of 0 means the folder is
            // empty.
            val size = getFileCount(dir)
            Log.e("LOCAL_MEDIA_FOLDER", "KIOSKUSB Size after delete: $size")
        } catch (e: Exception) {
            Log.e("Exception", "KIOSKUSB ${e.message}")
        }
    }

    /**
     * Counts regular files recursively; directories add their own file count, not 1. For a folder
     * with two files and a subfolder holding three, the result is 5, and an empty or missing
     * folder gives 0.
     */
    private fun getFileCount(dir: File): Int {
        var count = 0

        try {
            if (dir.exists()) {
                dir.listFiles()?.forEach { file ->
                    count += if (file.isFile) {
                        1
                    } else {
                        getFileCount(file)
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return count
    }

    /**
     * Returns the text of ticker.txt from the USB folder. A missing file or a read error yields a
     * descriptive message string instead of throwing.
     */
    private fun readTickerTxtFromUsb(): String {
        try {
            // Get USB folder path
            val usbFile = UsbHelper.getUsbFolder("Digital Standee Video")

            // Full file path
            val file = File(usbFile.toString() + "/ticker.txt")

            // Check if file exists
            if (!file.exists()) {
                return "File not found: ${file.absolutePath}"
            }

            // Read file contents
            return file.readText()

        } catch (e: Exception) {
            e.printStackTrace()
            return "Error reading file: ${e.message}"
        }
    }

    private fun startAppMonitorService() {
        try {
            Log.e("startAppMonitoring", "startAppMonitorService")
            // Checked first so a monitor service that is already running is not started a second
            // time.
            if (!isMyServiceRunning(AppMonitorService::class.java)) {
                val serviceIntent = Intent(this, AppMonitorService::class.java)
                startForegroundService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    private fun tickerConfig() {
        try {
            val tickerContent = prefHelper.getObject("ticker_config", TickerContent::class.java)
            // The ticker bar is shown only when a TickerContent has been saved; otherwise the
            // whole container is hidden.
            if(tickerContent != null){
                binding.tickerContainer.visibility = View.VISIBLE
                startLeftTicker(tickerContent)
            }else{
                binding.tickerContainer.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name against every running service the system reports, with no limit on
        // the count.
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    private val resetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Playback is stopped before finish so media does not continue while the activity
            // tears down.
            Log.d("RESET", "Stopping KioskActivity")

            try {
                stopMediaPlayback()
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes its text and colours from the first entry of Utilities.tickerList rather than from
     * saved preferences, and scrolls left to right.
     */
    fun startRightTicker() {
        val tickerMessage = Utilities.tickerList.get(0)
        // Set text
        binding.tickerText.text = tickerMessage.content
        // Apply text and background styles
        binding.tickerText.setTextColor(
            Color.parseColor(tickerMessage.textColor))
        binding.tickerContainer.setBackgroundColor(
           Color.parseColor(tickerMessage.bgColor)
        )
        // Deferred with post so the parent has been laid out and its width is non-zero when
        // measured.
        binding.tickerText.post {
            val containerWidth = (binding.tickerText.parent as View).width
            val textWidth = binding.tickerText.paint.measureText(tickerMessage.content)
            // Text starts fully off the left edge and ends at the right edge. With a container of
            // 1920 px and text of 600 px, it travels from -600 to 1920.
            val startX = -textWidth
            val endX = containerWidth.toFloat()
            val animator = ObjectAnimator.ofFloat(binding.tickerText, "translationX", startX, endX)
            animator.duration = 20000L // Scroll duration
            animator.interpolator = LinearInterpolator() // Smooth linear motion
            animator.repeatCount = ObjectAnimator.INFINITE // Loops forever
            animator.repeatMode = ObjectAnimator.RESTART // Restart the animation when it repeats
            animator.start() // Start the animation
        }
    }

    /**
     * Scrolls right to left. With a container of 1920 px and text of 600 px, translationX goes
     * from 1920 to -600, that is 2520 px in 20 s, or 126 px/s.
     */
    private fun startLeftTicker(tickerData: TickerContent) {
        try {
            binding.tickerContainer.visibility = View.VISIBLE
            // Set text
            binding.tickerText.text = tickerData.content
            // Apply text and background styles
            binding.tickerText.setTextColor(
                Color.parseColor(tickerData.textColor))
            binding.tickerContainer.setBackgroundColor(
                Color.parseColor(tickerData.bgColor)
            )

            binding.tickerText.post {
                val containerWidth = (binding.tickerText.parent as View).width
                val textWidth = binding.tickerText.paint.measureText(tickerData.content)

                val startX = containerWidth.toFloat()
                val endX = -textWidth

                val animator = ObjectAnimator.ofFloat(binding.tickerText, "translationX", startX, endX)
                animator.duration = 20000L
                animator.interpolator = LinearInterpolator()
                animator.repeatCount = ObjectAnimator.INFINITE
                // With the default RESTART repeat mode, each loop jumps back to the right edge.
                animator.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startMedia() {
        try {
            // Posted to the main looper so the toast is safe even if startMedia is called off the
            // main thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, "MQTT USB startMedia", Toast.LENGTH_LONG).show()
            }
            // Plays from the same kiosk_media folder that copyMediaFromUsb fills.
            val folder = File(filesDir, "kiosk_media")
            MediaPlaybackHelper.startMediaPlaybackUsb(
                this,
                folder,
                binding.playerView,
                binding.imageView,
                lifecycleScope
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private val layoutChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("ORIENTATION", "Layout change received")
            // Only flags MediaPlaybackHelper; no layout or orientation work happens here.
            MediaPlaybackHelper.rotationPending = true
        }
    }

    private fun hideSystemUI() {
        // IMMERSIVE_STICKY lets swiped-in bars hide again on their own, while navigation and
        // status bars start hidden.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while focus is lost, so they are reapplied each time the
        // window regains focus.
        if (hasFocus) hideSystemUI()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes these keys when they reach this activity, so they do not
            // trigger default handling.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_APP_SWITCH -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("onDestroy", "onDestroy")
        // Also finishes the activities below this one in the task that share its affinity.
        finishAffinity()
    }
}
