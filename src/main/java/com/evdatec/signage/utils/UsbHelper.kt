/*
 * Locates removable storage and a folder named Digital Standee Video on it. isUsbConnected first
 * scans the subdirectories of known mount roots for that folder. It then falls back to the
 * system's storage volumes and returns true for any removable, non-primary one. The two finder
 * methods read /proc/mounts for block-device mounts under /storage and look for the folder at each
 * mount root. They then scan every entry under /storage directly; findDigitalStandeeFolderOnUsb
 * searches a fixed name and shows toasts along the way, while getUsbFolder takes the name as a
 * parameter.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.os.storage.StorageManager
import android.util.Log
import android.widget.Toast
import java.io.File

object UsbHelper {
    // Check for a USB device by scanning common mount points, then removable storage volumes
    fun isUsbConnected(context: android.content.Context): Boolean {
        // Check common USB mount points
        val possibleUsbPaths = listOf("/storage", "/mnt/media_rw", "/mnt/usb_storage")
        for (usbPath in possibleUsbPaths) {
            val storageRoot = File(usbPath)
            if (storageRoot.exists() && storageRoot.isDirectory) {
                // listFiles returns null when the directory can't be listed, and the safe call
                // skips that case.
                val subfolders = storageRoot.listFiles()
                subfolders?.forEach { folder ->
                    if (folder.isDirectory && folder.canRead()) {
                        // Check for the known USB video folder for verification
                        val usbTestFolder = File(folder, "Digital Standee Video")
                        if (usbTestFolder.exists() && usbTestFolder.isDirectory) {
                            Log.d("USB_CHECK", "USB connected at: ${usbTestFolder.absolutePath}")
                            return true
                        }
                    }
                }
            }
        }
        try {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volumes = storageManager.storageVolumes

            for (volume in volumes) {
                // Any removable, non-primary volume counts as connected even without the video
                // folder, so this branch is looser than the path scan above.
                if (volume.isRemovable && !volume.isPrimary) {
                    val description = volume.getDescription(context)
                    Log.d("USB_CHECK", "Volume found: $description")
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
    fun findDigitalStandeeFolderOnUsb(applicationContext: Context): File? {
        try {
            // If /proc/mounts can't be read, the method returns null without trying the /storage
            // fallback.
            val mounts = runCatching { File("/proc/mounts").readLines() }.getOrNull() ?: return null
            val usbPaths = mounts.mapNotNull { line ->
                val parts = line.split(" ")
                val mountPoint = parts.getOrNull(1)
                if (mountPoint == null) null
                else if (!line.startsWith("/dev/block") || !mountPoint.startsWith("/storage")) null
                else mountPoint
            }.distinct()

            // Try to match "Digital Standee Video" on each mount
            for (usbRoot in usbPaths) {
                val folder = File(usbRoot, "Digital Standee Video")
                if (folder.exists() && folder.isDirectory) {
                    return folder
                }
            }
            Toast.makeText(applicationContext, "findDigitalStandeeFolderOnUsb", Toast.LENGTH_SHORT).show()
            // Fallback: scan /storage for the folder
            val storageFiles = File("/storage").listFiles()
            if (storageFiles != null) {
                Toast.makeText(applicationContext, "/storage ->" + storageFiles.size, Toast.LENGTH_SHORT).show()
            }
            // Lists /storage a second time; a null listing ends the search with null.
            val list = File("/storage").listFiles() ?: return null
            for (mainRoot in list) {
                if (mainRoot.isDirectory && mainRoot.canRead()) {
                    val folder = File(mainRoot, "Digital Standee Video")
                    Toast.makeText(applicationContext, folder.path, Toast.LENGTH_SHORT).show()
                    if (folder.exists() && folder.isDirectory) {
                        return folder
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are shown as a toast and turn into null.
            Toast.makeText(applicationContext, "Exception " + e.message, Toast.LENGTH_SHORT).show()
            return null
        }
        return null
    }

    fun getUsbFolder(folderName: String): File? {
        // Read /proc/mounts to find USB
        val mountsFile = runCatching { File("/proc/mounts").readLines() }.getOrNull() ?: return null
        val usbMountPaths = mountsFile.mapNotNull { line ->
            val parts = line.split(" ")
            val mountPoint = parts.getOrNull(1)
            // Uses the same filter as findDigitalStandeeFolderOnUsb: only /dev/block devices
            // mounted under /storage.
            if (mountPoint == null) null
            else if (!line.startsWith("/dev/block") || !mountPoint.startsWith("/storage")) null
            else mountPoint
        }.distinct()
        for (usbPath in usbMountPaths) {
            val folder = File(usbPath, folderName)
            if (folder.exists() && folder.isDirectory) return folder
        }
        // Fallback: scan items under /storage
        val storageDirs = File("/storage").listFiles().orEmpty()
        for (dir in storageDirs) {
            val folder = File(dir, folderName)
            if (folder.exists() && folder.isDirectory) return folder
        }
        return null
    }
}
