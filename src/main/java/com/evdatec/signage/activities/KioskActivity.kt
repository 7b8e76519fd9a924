/*
 * Runs a full-screen kiosk screen. It hides the system bars, swallows home, back and recent-apps
 * keys, and builds two ExoPlayers (the second muted) that it hands to MediaPlaybackHelper when
 * shared composition data is present. It also starts MqttService, shows a draggable clock whose
 * position persists, and blinks the registration code. While started, it listens for three in-app
 * broadcasts: a USB refresh copies media and ticker settings from the USB folder, a layout change
 * raises a rotation flag, and a reset releases the players and closes the task. exoPlayerSetup
 * must run before startMedia because both players are lateinit.
 */
package com.evdatec.signage.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer

import com.evdatec.signage.databinding.ActivityKioskBinding
import com.evdatec.signage.model.TickerContent
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.usb.activities.KioskUSBActivity
import com.evdatec.signage.utils.MediaPlaybackHelper
import com.evdatec.signage.utils.MediaTracker
import com.evdatec.signage.utils.MqttService
import com.evdatec.signage.utils.PermissionHelper
import com.evdatec.signage.utils.UsbHelper
import com.evdatec.signage.utils.UsbMediaManager
import com.evdatec.signage.utils.Utilities
import com.google.gson.Gson

import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint

import jakarta.inject.Inject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hilt generates the Hilt_KioskActivity base class, which performs field injection during
 * super.onCreate, so injected fields are only usable after that call.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class KioskActivity : Hilt_KioskActivity() {

    // ---------------------------------------------------------
    // Variables / Lifecycle Properties
    // ---------------------------------------------------------
    private lateinit var binding: ActivityKioskBinding
    /**
     * Created in onCreate and read later by the background ticker coroutine and by the
     * registration-code label.
     */
    private lateinit var prefHelper: SharedPreferenceHelper
    /**
     * Started in onResume and stopped in onPause; it is created in onCreate, so it always exists
     * before the first onResume.
     */
    private lateinit var mediaTracker: MediaTracker
    /**
     * Main player, bound to playerView with audio left on; it is paused in onStop and released
     * both in onDestroy and by the reset receiver.
     */
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Secondary player, bound to playerView2 and muted in exoPlayerSetup.
     */
    private lateinit var exoPlayer2: ExoPlayer

    // USB loading states
    private var isCopying = false
    /**
     * Time in epoch milliseconds of the last USB refresh that was accepted. It starts at 0, so the
     * first broadcast always passes the 3-second debounce.
     */
    private var lastUsbRefreshTime = 0L

    /**
     * Field injection needs a non-private lateinit var; Hilt assigns it inside super.onCreate.
     */
    @Inject
    lateinit var signageApiService: SignageApiService
    /**
     * Holds the state the blink loop has just applied. true means the code was just shown and will
     * stay visible for 30 s, false means it was hidden for 120 s.
     */
    private var isVisible = false

    // ---------------------------------------------------------
    // Lifecycle Methods (onCreate → onStart → onResume, etc.)
    // ---------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come first: Hilt injection and restoring the activity state both happen in this
        // call.
        super.onCreate(savedInstanceState)
        Log.d("KioskActivity", "onCreate savedInstanceState")
        // Fullscreen is requested before the content view is set; onWindowFocusChanged requests it
        // again every time focus comes back.
        this.hideSystemUI()

        binding = ActivityKioskBinding.inflate(layoutInflater)
        // The rotation setting is applied to the freshly inflated binding before it becomes the
        // content view.
        Utilities.setOrientationBasedOnTvRotation(this, binding, true)
        setContentView(binding.root)

        mediaTracker = MediaTracker(this)
        prefHelper = SharedPreferenceHelper(this)

        // The permission result arrives asynchronously, so the playback below starts without
        // waiting for it.
        requestPermission()
        // Must precede startMedia, which passes both lateinit players on. If setup fails, its
        // exception is caught, and startMedia then hits uninitialized properties inside its own
        // try.
        exoPlayerSetup()
        startMedia()

        Log.d("KioskActivity", "onCreate")
        startDigitalClock()
        // The listener is attached first. restorePosition then posts the saved coordinates so they
        // apply after layout.
        makeViewMovable(binding.clockContainer)
        restorePosition(binding.clockContainer)

        val iService = Intent(this, MqttService::class.java)


        // Uses a strictly-greater check, so API 34 and up starts it as a foreground service and
        // API 33 and below use startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            startForegroundService(iService)
        } else {
            startService(iService)
        }


        // With no saved code the default is null, which leaves the label empty.
        binding.code.text = prefHelper.getCode("registration_code", null)
        startBlinkingCode()
    }

    private fun startBlinkingCode(){
        // The loop is tied to lifecycleScope, so it is cancelled when the activity is destroyed.
        // Trace: isVisible false makes the code VISIBLE, flips to true and waits 30000 ms; the
        // next pass hides it, flips to false and waits 120000 ms.
        lifecycleScope.launch {
            while (isActive) {
                binding.code.visibility = if (isVisible) View.GONE else View.VISIBLE
                isVisible = !isVisible

                // 30 seconds visible → 2 minutes hidden
                delay(if (isVisible) 30000L else 120000L)
            }
        }
    }

    /**
     * Receivers come back in onStart; the players paused in onStop play on, so the zone loops
     * carry on with them.
     */
    override fun onRestart() {
        super.onRestart()
        Log.d("KioskActivity", "onRestart")
        try {
            exoPlayer.play()
            exoPlayer2.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        Log.d("KioskActivity", "onResume")
        // Tracking runs only while the activity is in the foreground, paired with the stop in
        // onPause.
        mediaTracker.start()
    }

    override fun onPause() {
        super.onPause()
        mediaTracker.stop()
    }

    /**
     * The three receivers are registered here and unregistered in onStop, so broadcasts are
     * handled only while the activity is started. On API 33+, RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts sent from inside this app.
     */
    override fun onStart() {
        super.onStart() // register USB broadcast receiver
        val filter = IntentFilter("USB_REFRESH_MEDIA")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbRefreshReceiver, filter)
        }


        // Custom action string. The sender must use exactly this text for layoutChangeReceiver to
        // fire.
        val intentFilter = IntentFilter("ACTION_LAYOUT_CHANGED")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(layoutChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(layoutChangeReceiver, intentFilter)
        }

        // The reset receiver gets its own action filter, built inline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resetReceiver, IntentFilter("ACTION_RESET_KIOSK"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(resetReceiver, IntentFilter("ACTION_RESET_KIOSK"))
        }

    }

    override fun onStop() {
        super.onStop()
        // unregister USB broadcast receiver
        try {
            // Hides the registration code while the activity is not visible; the blink loop shows
            // it again on its next pass.
            binding.code.visibility = View.GONE
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the surrounding catch absorbs.
            unregisterReceiver(usbRefreshReceiver)
            unregisterReceiver(layoutChangeReceiver)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Kept in its own try so that a failure in the block above does not skip this
            // unregistration.
            unregisterReceiver(resetReceiver)

        } catch (e: Exception) {

        }

        try {
            // The players are only paused while the activity is off the screen: the zone loops
            // keep using them, and onDestroy releases them.
            exoPlayer.pause()
            exoPlayer2.pause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("onDestroy", "onDestroy")
        try {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            exoPlayer?.release() // Release ExoPlayer and free resources

            exoPlayer2?.stop()
            exoPlayer2?.clearMediaItems()
            exoPlayer2?.release() // Release ExoPlayer and free resources
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // finishAffinity finishes every activity in this task below this one too, not only this
        // screen.
        finishAffinity()
    }

    // ---------------------------------------------------------
    // Receivers and media handling
    // ---------------------------------------------------------
    // Receiver to handle USB attach broadcasts and refresh media
    private val usbRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Checks the action explicitly, although the filter registered in onStart only matches
            // this one action.
            if (intent?.action == "USB_REFRESH_MEDIA") {
                Log.d("USB", "Refreshing media due to USB attach")

                val now = System.currentTimeMillis()

                // Ignore repeated events within 3 seconds
                if (now - lastUsbRefreshTime < 3000) {
                    return
                }

                lastUsbRefreshTime = now

                Toast.makeText(this@KioskActivity, "Refreshing media due to USB attach", Toast.LENGTH_LONG).show()
                // Copy media files again from USB
                getMediaItems()

                val intent = Intent(context, HomeActivity::class.java)
                // NEW_TASK is set because the receiver's context need not be an Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context?.startActivity(intent)
                // Closes this task right after HomeActivity is started.
                finishAffinity()
                Log.d("USB", "HomeActivity startActivity")
            }
        }
    }

    // Receiver to handle reset action
    private val resetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Tears down both players and closes the task; onStop then unregisters the receivers
            // during shutdown.
            Log.d("RESET", "Reset received")
            try {
                exoPlayer?.stop()
                exoPlayer?.clearMediaItems()
                exoPlayer?.release() // Release ExoPlayer and free resources

                exoPlayer2?.stop()
                exoPlayer2?.clearMediaItems()
                exoPlayer2?.release() // Release ExoPlayer and free resources
            } catch (e: Exception) {
                e.printStackTrace()
            }
            finishAffinity()
        }
    }

    // Receiver for layout change events
    private val layoutChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("ORIENTATION", "Layout change received")
            // Only raises a shared flag for MediaPlaybackHelper to act on; nothing is redrawn
            // here.
            MediaPlaybackHelper.rotationPending = true
        }
    }

    // Copies media items from USB
    private fun getMediaItems() {
        // Catches only exceptions thrown synchronously before the coroutines launch. Failures
        // inside the launched coroutines are not routed here.
        try {
            Toast.makeText(this, "check MediaItems", Toast.LENGTH_SHORT).show()
            Log.e("KioskActivity", "copyMediaFromUsb")
            copyMediaFromUsb()
        } catch (e: Exception) {
            Log.e("KioskActivity", "Exception ${e.message}")
        }
    }

    // Copies media files from USB to local storage
    private fun copyMediaFromUsb() {
        // Skip if a copy is already in progress
        if (isCopying) {
            Toast.makeText(this, "Copying files already in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // Get src_folder path from usb device
        val usbSrcDir = UsbHelper.findDigitalStandeeFolderOnUsb(applicationContext)

        // if src Media folder not found in USB, Stop process and show toast message
        if (usbSrcDir == null || !usbSrcDir.exists()) {
            Toast.makeText(this, "Source folder missing on USB", Toast.LENGTH_SHORT).show()
            return
        }
        isCopying = true

        // read ticker.txt on a background thread; a missing or unparsable ticker.txt is only logged
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            // Parse the ticker config and save it
            val gson = Gson()
            val jsonString = readTickerTxtFromUsb()
            val content = gson.fromJson(jsonString, TickerContent::class.java)
            prefHelper.saveString("usb_layout",content.layout)
            prefHelper.saveString("usb_layout_mode",content.mode)
            prefHelper.saveObject("ticker_config",content)
            Utilities.tickerList = listOf(content)
        }


        // The copy runs in lifecycleScope on the main dispatcher so the toasts and the activity
        // start can touch the UI directly.
        lifecycleScope.launch {
            // Copy Files to internal
            val usbSrcMediaFolderPath = UsbHelper.getUsbFolder("Digital Standee Video")

            // GET DIR
            val kioskContentDir = File(filesDir, "kiosk_media")

            // if content_folder not exists, create new
            if (!kioskContentDir.exists()) {
                // A new folder is created when missing; an existing one is emptied first, once the
                // USB folder is found, so old and new media never mix and a missing source keeps
                // the stored media.
                kioskContentDir.mkdirs()
            } else if (usbSrcMediaFolderPath != null) {
                // delete old files
                deleteMediaFiles()
            }

            // copy media if the USB folder was found
            if (usbSrcMediaFolderPath != null) {
                // Process stated...
                val isManagerCopyMedia = UsbMediaManager.copyMediaWithProgress(
                    usbSrcMediaFolderPath,
                    kioskContentDir, { progress ->

                    })

                if (isManagerCopyMedia) {
                    // Process completed..
                    Toast.makeText(
                        this@KioskActivity,
                        "Media files copied successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Playback is attempted only after a successful copy.
                    playMediaItems()
                } else {
                    Toast.makeText(this@KioskActivity, "Failed to copy media", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(this@KioskActivity, "USB folder not found", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    // Starts media playback from local storage
    private fun playMediaItems() {
        try {
            // Get the local media folder containing all files
            val localMediaDir = File(filesDir, "kiosk_media")
            // Despite the name, this is a Boolean: whether the folder holds files with media
            // extensions.
            val totalFiles = Utilities.hasMediaFilesExtension(localMediaDir)

            // Check if there are any media files in the folder
            if (totalFiles) {
                // Start playback activity for USB media
                startActivity(
                    Intent(
                        this@KioskActivity,
                        KioskUSBActivity::class.java
                    )
                )
            } else {
                Toast.makeText(
                    this@KioskActivity,
                    "No media files found in local folder",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Deletes all media files in the primary app folder
    private fun deleteMediaFiles() {
        // Empties kiosk_media but keeps the folder itself. Files use delete, subfolders use
        // deleteRecursively, and the results of both are ignored.
        try {
            // Get the primary folder to clear
            val primaryFolder = File(filesDir, "kiosk_media")

            // Check if the folder exists
            if (primaryFolder.exists()) {
                // Iterate over all files and folders inside
                primaryFolder.listFiles()?.forEach {
                    Log.e("LOCAL_MEDIA_FOLDER", "KIOS " + it.absolutePath)
                    // Delete file or folder conditionally
                    if (it.isFile) {
                        it.delete()
                        Log.e("LOCAL_MEDIA_FOLDER", "KIOS delete()")
                    } else if (it.isDirectory) {
                        it.deleteRecursively()
                        Log.e("LOCAL_MEDIA_FOLDER", "KIOS deleteRecursively()")
                    }
                }
                // A recount after deleting, used only for the log; 0 means everything was removed.
                val size = getFileCount(primaryFolder)

                Log.e("LOCAL_MEDIA_FOLDER", "KIOS Size after delete: " + size)
            }

        } catch (e: Exception) {
            Log.e("Exception", "KIOS " + e.message)
        }
    }

    // Recursively count all files in a folder
    private fun getFileCount(folder: File): Int {
        // A directory adds the count of files inside it, not itself. Example: 1.mp4 plus sub/2.mp4
        // and sub/3.jpg gives 3. An unreadable folder's listFiles returns null and counts as 0.
        var count = 0
        try {
            if (folder.exists()) {
                folder.listFiles()?.forEach { file ->
                    // Increment count for files, recursively count files in subfolders
                    count += if (file.isFile) 1 else getFileCount(file)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return count
    }

    // Reads the ticker.txt file from USB folder
    private fun readTickerTxtFromUsb(): String {
        // Returns the ticker.txt text read as UTF-8. When the file is missing or the read fails,
        // the returned string is a message instead, and the caller passes it to Gson either way.
        try {

            // Get the USB folder path for "Digital Standee Video"
            val usbFolderPath =
                UsbHelper.getUsbFolder("Digital Standee Video")

            // Access ticker.txt in that folder
            val file = File("$usbFolderPath/ticker.txt")

            // Return contents if file exists, else return error message
            return if (file.exists()) {
                file.readText(Charsets.UTF_8)
            } else {
                "File not found: ${file.absolutePath}"
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return "Error reading file: ${e.message}"
        }
    }

    // ---------------------------------------------------------
    // Private (internal) functions
    // ---------------------------------------------------------

    private fun startDigitalClock() {


        // The handler runs on the main looper so the runnable may set the TextView text.
        val handler = android.os.Handler(Looper.getMainLooper())
        // The format has minute resolution, so the text changes only once per minute even though
        // it is refreshed every second.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        val runnable = object : Runnable {
            override fun run() {
                // Ends with the activity, so the handler lets go of it and its binding.
                if (isDestroyed) return

                binding.digitalClock.text = sdf.format(Date())
                // The runnable reposts itself, so the clock keeps ticking until the activity is
                // destroyed.
                handler.postDelayed(this, 1000L) // update every second
            }
        }

        handler.post(runnable)
    }

    private fun makeViewMovable(view: View) {
        // These offsets live in the listener closure and are shared across the events of one
        // gesture.
        var dX = 0f
        var dY = 0f

        // Screen size is read once when the listener is attached and is not updated later.
        val screenWidth = view.context.resources.displayMetrics.widthPixels
        val screenHeight = view.context.resources.displayMetrics.heightPixels

        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The offset between the view and the finger keeps the view from jumping under
                    // the touch. Example: view x=200 with rawX=250 gives dX=-50; moving to
                    // rawX=400 places the view at x=350.
                    dX = v.x - event.rawX
                    dY = v.y - event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    var newX = event.rawX + dX
                    var newY = event.rawY + dY

                    // Keep inside screen
                    newX = newX.coerceIn(0f, (screenWidth - v.width).toFloat())
                    newY = newY.coerceIn(0f, (screenHeight - v.height).toFloat())

                    v.x = newX
                    v.y = newY
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Save position when finger lifted
                    savePosition(v)
                    true
                }

                else -> false
            }
        }
    }

    private fun savePosition(view: View) {
        // apply writes asynchronously. Only x and y are stored, in the separate "clock_prefs"
        // file.
        val prefs = getSharedPreferences("clock_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putFloat("x", view.x)
            .putFloat("y", view.y)
            .apply()
    }

    private fun restorePosition(view: View) {
        val prefs = getSharedPreferences("clock_prefs", Context.MODE_PRIVATE)
        // Posted so it runs after the view's first layout pass; both axes default to 100 px when
        // nothing has been saved yet.
        view.post {
            view.x = prefs.getFloat("x", 100f) // default X
            view.y = prefs.getFloat("y", 100f) // default Y
        }
    }


    private fun startMedia() {
        try {

            // ✅ Show toast on main thread
            android.os.Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, "MQTT startMedia", Toast.LENGTH_LONG).show()
            }

            Log.d("KioskActivity", "startMedia")
            // Playback starts when the composition list is non-empty or the text composition is
            // non-null. Both branches make the same call and only log the data; when neither
            // holds, nothing plays.
            if (Utilities.CompositionDataObject.compositionData.size > 0) {
                val data = Utilities.CompositionDataObject.compositionData[0]
                Log.d("KioskActivity", "compositionData :: $data")
                MediaPlaybackHelper.startMediaPlayback(
                    this,
                    exoPlayer,
                    exoPlayer2,
                    lifecycleScope,
                    binding
                )
            } else if (Utilities.CompositionDataObject.compositionDataText != null) {
                val data = Utilities.CompositionDataObject.compositionDataText
                Log.d("KioskActivity", "compositionDataText :: $data")
                MediaPlaybackHelper.startMediaPlayback(
                    this,
                    exoPlayer,
                    exoPlayer2,
                    lifecycleScope,
                    binding
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Requests media permissions
    private fun requestPermission() {
        try {
            // API 33+ asks for the granular image and video permissions; older versions ask for
            // READ_EXTERNAL_STORAGE. Both callbacks only show a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ (API 33)
                val permissions = arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )

                PermissionHelper.requestPermissions(
                    activity = this@KioskActivity,
                    permissions = permissions,
                    callback = object : PermissionHelper.PermissionCallback {
                        override fun onPermissionsGranted() {
                            Toast.makeText(this@KioskActivity, "Permissions granted", Toast.LENGTH_SHORT).show()
                        }

                        override fun onPermissionsDenied(deniedPermissions: List<String>) {
                            Toast.makeText(this@KioskActivity, "Permissions denied: $deniedPermissions", Toast.LENGTH_LONG).show()
                        }
                    }
                )

            } else {
                // Below Android 13
                PermissionHelper.requestPermissions(
                    activity = this@KioskActivity,
                    permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    callback = object : PermissionHelper.PermissionCallback {
                        override fun onPermissionsGranted() {
                            Toast.makeText(this@KioskActivity, "Permissions granted", Toast.LENGTH_SHORT).show()
                        }

                        override fun onPermissionsDenied(deniedPermissions: List<String>) {
                            Toast.makeText(this@KioskActivity, "Permissions denied: $deniedPermissions", Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Initializes two ExoPlayer instances
    private fun exoPlayerSetup() {
        try {
            Log.d("KioskActivity", "exoPlayerSetup")
            exoPlayer = ExoPlayer.Builder(this).build()
            exoPlayer2 = ExoPlayer.Builder(this).build()

            // Each player gets its own view. Controllers are disabled so no playback UI appears on
            // the kiosk.
            binding.playerView.player = exoPlayer
            binding.playerView2.player = exoPlayer2
            binding.playerView.useController = false
            binding.playerView2.useController = false
            // Muting the second player means only the first produces audio.
            exoPlayer2.volume = 0f
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Hides system UI bars for fullscreen
    private fun hideSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // With this behavior a swipe shows the bars only temporarily; focus returning then hides
        // them again.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ---------------------------------------------------------
    // Events (e.g., touch, key events)
    // ---------------------------------------------------------

    // Handles window focus changes to keep fullscreen
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the bars each time the window regains focus, for example after a dialog or a
        // transient swipe.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    // Blocks home, back and recent apps keys
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes these keys. All other keys go to the default handling.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_APP_SWITCH -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // Adjusts layout dynamically when configuration changes (e.g., rotation)
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Called only for configuration changes the activity declares it handles itself. Both
        // player views then re-measure to fit the new size instead of the activity being
        // recreated.
        super.onConfigurationChanged(newConfig)
        binding.playerView.requestLayout()
        binding.playerView2.requestLayout()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }
}
