/*
 * Runs the signage home screen. On create it wipes the Room database in the background, asks for
 * media-read and overlay permissions, sets up the toolbar and drawer, and starts MqttService. All
 * media loading goes through getMediaItems: with a USB stick attached it copies the stick's media
 * into filesDir/kiosk_media, otherwise it plays what is already stored. The refresh button and a
 * USB_REFRESH_MEDIA broadcast, received only between onStart and onStop, re-enter the same path.
 * The isCopying flag is shared by these entry points and stops a second copy from starting while
 * one runs, and a successful copy ends in playMediaItems.
 */
package com.evdatec.signage.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.evdatec.signage.databinding.ActivityHomeBinding
import com.evdatec.signage.model.TickerContent
import com.evdatec.signage.roomdatabase.DatabaseBuilder
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.usb.activities.KioskUSBActivity
import com.evdatec.signage.utils.LoaderDialog
import com.evdatec.signage.utils.MqttService
import com.evdatec.signage.utils.PermissionHelper
import com.evdatec.signage.utils.UsbHelper
import com.evdatec.signage.utils.UsbMediaManager
import com.evdatec.signage.utils.Utilities
import com.evdatec.signage.viewmodel.SignageViewModel
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class HomeActivity : Hilt_HomeActivity(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var binding: ActivityHomeBinding
    private val viewModel: SignageViewModel by viewModels()
    /**
     * Set true only after the USB folder check passes, and cleared once copyMediaWithProgress
     * returns or the source folder is not found, so it guards both the refresh button and the
     * broadcast path.
     */
    private var isCopying = false
    private lateinit var prefHelper: SharedPreferenceHelper
    private lateinit var loader: LoaderDialog

    /**
     * A Kotlin object is a process-wide singleton, so isUsbRemoved is shared with any other code
     * that reads it. copyMediaFromUsb resets it to false whenever a USB folder is found.
     */
    object USBListener {
        var isUsbRemoved = false
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("HomeActivity", "onCreate savedInstanceState")
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        loader = LoaderDialog(this)
        // Room's clearAllTables may not run on the main thread, hence Dispatchers.IO. Because the
        // clear is launched and not awaited, the rest of onCreate runs alongside it and cannot
        // rely on the tables already being empty.
        lifecycleScope.launch(Dispatchers.IO) {
            val dbClear = DatabaseBuilder.getInstance(this@HomeActivity)
            dbClear.clearAllTables()
        }
        setupViews()
        requestPermission()
        setupToolbarAndDrawer()

        getMediaItems()

        binding.refresh.setOnClickListener {
            getMediaItems()
        }
        supportActionBar?.setTitle(prefHelper.getCode("registration_code", null))

        val iService = Intent(this, MqttService::class.java)

        // The check is strictly greater than 33, so API 34 and above start the service as a
        // foreground service, while API 33 and below use startService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            startForegroundService(iService)
        } else {
            startService(iService)
        }
        // SUBSCRIBED is saved only when the subscribe task succeeds, so a failed attempt is
        // retried on the next onCreate.
        if (!prefHelper.getBoolean("SUBSCRIBED", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic("SCREEN_REPORT_ALL")
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.e("SUBSCRIBED", "SUBSCRIBED")
                        prefHelper.saveBoolean("SUBSCRIBED", true)
                    }
                }
        }
    }


    /**
     * Wall-clock millis of the last broadcast that was acted on. Starting at 0 means the first
     * broadcast is always accepted.
     */
    private var lastUsbRefreshTime = 0L

    private val usbRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "USB_REFRESH_MEDIA") {
                Log.d("USB", "Refreshing media due to USB attach")
                val now = System.currentTimeMillis()
                // The timestamp moves only when a broadcast is accepted. Example: after an
                // accepted broadcast at 10000, one at 12500 (2500 ms later) is dropped, and one at
                // 13100 (3100 ms later) is accepted.
                if (now - lastUsbRefreshTime < 3000) return  // skip if called within 3s
                lastUsbRefreshTime = now
                Toast.makeText(
                    this@HomeActivity,
                    "Refreshing media due to USB attach",
                    Toast.LENGTH_LONG
                ).show()
                Log.e("KioskActivity", "copyMediaFromUsb")
                copyMediaFromUsb()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // On API 33+, RECEIVER_NOT_EXPORTED means only broadcasts sent from this app are
        // delivered. The action string must match the sender's exactly.
        val filter = IntentFilter("USB_REFRESH_MEDIA")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbRefreshReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, so a stop without a matching registration is caught here instead of
            // crashing.
            unregisterReceiver(usbRefreshReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This is the single decision point for loading media. An attached USB means a fresh copy,
     * which then plays on success; otherwise the app plays from local storage without copying.
     */
    private fun getMediaItems() {
        try {
            Toast.makeText(this, "check MediaItems", Toast.LENGTH_SHORT).show()
            if (UsbHelper.isUsbConnected(this)) {
                Log.e("HomeActivity", "copyMediaFromUsb")
                copyMediaFromUsb()
            } else {
                Log.e("HomeActivity", "playMediaItems")
                playMediaItems()
            }
        } catch (e: Exception) {
            Log.e("HomeActivity", "Exception " + e.message)
        }
    }

    /**
     * This method never throws. A missing file or a read error comes back as a message string in
     * place of the file contents.
     */
    private fun readTickerTxtFromUsb(): String {
        return try {
            val usbPath = UsbHelper.getUsbFolder("Digital Standee Video")
            val file = File("$usbPath/ticker.txt")

            if (!file.exists()) {
                "File not found: ${file.absolutePath}"
            } else {
                file.readText()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            "Error reading file: ${e.message}"
        }
    }

    /**
     * Empties kiosk_media but keeps the folder itself. Plain files are deleted directly and
     * subfolders recursively, then the remaining file count is logged, which is 0 when every
     * deletion succeeded.
     */
    private fun deleteMediaFiles() {
        try {
            val targetDir = File(filesDir, "kiosk_media")
            if (targetDir.exists()) {
                targetDir.listFiles()?.forEach { file ->
                    Log.e("LOCAL_MEDIA_FOLDER", "HOME " + file.absolutePath)
                    if (file.isFile) {
                        file.delete()
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME delete()")
                    } else if (file.isDirectory) {
                        file.deleteRecursively()
                        Log.e("LOCAL_MEDIA_FOLDER", "HOME deleteRecursively()")
                    }
                }
                val size = getFileCount(targetDir)
                Log.e("LOCAL_MEDIA_FOLDER", "HOME Size after delete: ${size}")
            }
        } catch (e: Exception) {
            Log.e("Exception", "HOME " + e.message)
        }
    }


    /**
     * Sums file lengths recursively, with each subfolder contributing its own total. A missing
     * folder, or a listFiles result of null, counts as 0.
     */
    private fun getFolderSize(dir: File): Long {
        var size: Long = 0
        try {
            if (dir.exists()) {
                dir.listFiles()?.forEach { file ->
                    size += if (file.isFile) {
                        file.length()
                    } else {
                        getFolderSize(file)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * Counts files only, never folders. For example, a folder with a.mp4 and a subfolder sub/
     * holding b.jpg and c.jpg gives 1 + 2 = 3. A missing or empty folder gives 0.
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
     * If the constructor throws, the exception is only printed and prefHelper stays unassigned, so
     * its first later use throws.
     */
    private fun setupViews() {
        try {
            prefHelper = SharedPreferenceHelper(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun playMediaItems() {
        try {
            // product_type is compared ignoring case, so "usb" also matches. Any other value sends
            // playback to Utilities.checkMediaInLocalStorage instead of KioskUSBActivity.
            if (prefHelper.getString("product_type").equals("USB", true)) {
                val targetDir = File(filesDir, "kiosk_media")
                // KioskUSBActivity is opened only when kiosk_media holds files that Utilities
                // recognises as media.
                val mediaFound = Utilities.hasMediaFilesExtension(targetDir)
                if (mediaFound) {
                    val intent = Intent(this, KioskUSBActivity::class.java)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "No media files found in local folder", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(this, "checking Media In LocalStorage", Toast.LENGTH_SHORT)
                    .show()
                Utilities.checkMediaInLocalStorage(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * On API 33+ the granular READ_MEDIA_IMAGES and READ_MEDIA_VIDEO permissions are requested;
     * older versions use READ_EXTERNAL_STORAGE. Both the granted and the denied callbacks go on to
     * the overlay check, so the overlay prompt follows the runtime dialog whatever the user chose.
     */
    private fun requestPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permissions = arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
                PermissionHelper.requestPermissions(this, permissions, callback = object :
                    PermissionHelper.PermissionCallback {
                    override fun onPermissionsGranted() {
                        Toast.makeText(this@HomeActivity, "Permissions granted", Toast.LENGTH_SHORT)
                            .show()
                        checkDrawOverlayPermission(this@HomeActivity)
                    }

                    override fun onPermissionsDenied(deniedPermissions: List<String>) {
                        Toast.makeText(
                            this@HomeActivity,
                            "Permissions denied: $deniedPermissions",
                            Toast.LENGTH_LONG
                        ).show()
                        checkDrawOverlayPermission(this@HomeActivity)
                    }
                })
            } else {
                val permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                )
                PermissionHelper.requestPermissions(this, permissions, callback = object :
                    PermissionHelper.PermissionCallback {
                    override fun onPermissionsGranted() {
                        Toast.makeText(this@HomeActivity, "Permissions granted", Toast.LENGTH_SHORT)
                            .show()
                        checkDrawOverlayPermission(this@HomeActivity)
                    }

                    override fun onPermissionsDenied(deniedPermissions: List<String>) {
                        Toast.makeText(
                            this@HomeActivity,
                            "Permissions denied: $deniedPermissions",
                            Toast.LENGTH_LONG
                        ).show()
                        checkDrawOverlayPermission(this@HomeActivity)
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun copyMediaFromUsb() {
        // The shared flag turns a second trigger into a toast instead of a copy running in
        // parallel.
        if (isCopying) {
            Toast.makeText(this, "Copying files already in progress", Toast.LENGTH_SHORT).show()
            return
        }
        // The folder lookup is done twice. Copying proceeds only if it returns non-null and the
        // folder exists on disk.
        if (UsbHelper.findDigitalStandeeFolderOnUsb(applicationContext) != null &&
            UsbHelper.findDigitalStandeeFolderOnUsb(applicationContext)?.exists()!!
        ) {
            USBListener.isUsbRemoved = false
            binding.progressBar.visibility = View.VISIBLE
            binding.progressText.visibility = View.VISIBLE
            binding.progressBar.progress = 0
            // The flag is set and the buttons are disabled synchronously, before either coroutine
            // starts, so a trigger arriving during the copy is rejected by the check above.
            isCopying = true
            binding.btnLoadMedia.isEnabled = false
            binding.btnCopyMedia.isEnabled = false

            // Runs in its own IO scope, not tied to the activity lifecycle, and in parallel with
            // the file copy below. It stores the ticker layout, the mode and the whole config,
            // then makes the config the only entry in the Utilities ticker list. A stick without a
            // readable ticker.txt gives a message Gson cannot parse: the handler logs it.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
                val gson = Gson()
                val json = readTickerTxtFromUsb()
                val tickerConfig = gson.fromJson(json, TickerContent::class.java)
                prefHelper.saveString("usb_layout", tickerConfig.layout)
                prefHelper.saveString("usb_layout_mode", tickerConfig.mode)
                prefHelper.saveObject("ticker_config", tickerConfig)
                Utilities.tickerList = listOf(tickerConfig)
            }

            // Runs on the main thread through lifecycleScope, so the binding updates below touch
            // views from the correct thread and the job is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch {
                val sourceFolder = UsbHelper.getUsbFolder("Digital Standee Video")
                // Checked before kiosk_media is emptied, so a missing source keeps the stored media;
                // the views, buttons and flag are reset as after a copy.
                if (sourceFolder == null) {
                    Toast.makeText(this@HomeActivity, "USB folder not found", Toast.LENGTH_SHORT)
                        .show()
                    binding.progressBar.visibility = View.GONE
                    binding.progressText.visibility = View.GONE
                    binding.btnLoadMedia.isEnabled = true
                    binding.btnCopyMedia.isEnabled = true
                    isCopying = false
                    return@launch
                }
                val targetDir = File(filesDir, "kiosk_media")
                // A new folder is created if absent, otherwise the existing one is emptied, so
                // after the copy kiosk_media holds only this stick's files.
                if (!targetDir.exists()) {
                    targetDir.mkdirs()
                } else {
                    deleteMediaFiles()
                }
                binding.progressBar.visibility = View.VISIBLE
                binding.progressText.visibility = View.VISIBLE
                val success = UsbMediaManager.copyMediaWithProgress(
                    sourceFolder,
                    targetDir
                ) { progress ->
                    CoroutineScope(Dispatchers.Main).launch {
                        binding.progressBar.progress = progress
                        binding.progressText.text = "$progress%"
                    }
                }
                // This cleanup runs after both success and failure: it hides the progress views,
                // re-enables the buttons and clears isCopying so a new copy can start.
                binding.progressBar.visibility = View.GONE
                binding.progressText.visibility = View.GONE
                binding.btnLoadMedia.isEnabled = true
                binding.btnCopyMedia.isEnabled = true
                isCopying = false
                if (success) {
                    Toast.makeText(
                        this@HomeActivity,
                        "Media files copied successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    // A successful copy chains straight into playback, using the same product_type
                    // rules as a start without USB.
                    playMediaItems()
                } else {
                    Toast.makeText(this@HomeActivity, "Failed to copy media", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        } else {
            Toast.makeText(this, "Source folder missing on USB", Toast.LENGTH_SHORT).show()
        }
    }


    private fun setupToolbarAndDrawer() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)

        binding.navigationView.setNavigationItemSelectedListener(this)
    }

    /**
     * Every menu item only closes the drawer. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        try {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Opens the overlay settings screen only when permission is not yet granted. The
     * resolveActivity check skips the launch on devices that have no such screen, which would
     * otherwise throw ActivityNotFoundException.
     */
    fun checkDrawOverlayPermission(activity: Activity) {
        if (!Settings.canDrawOverlays(activity)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            if (intent.resolveActivity(packageManager) != null) {
                activity.startActivity(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }
}
