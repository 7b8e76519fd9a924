/*
 * Runs a shell command that makes the app's admin receiver the device owner, and returns true only
 * if the command exits with code 0.
 */
package com.evdatec.signage.utils

import android.util.Log

object AdminHelper {

    fun setDeviceOwner(): Boolean {
        val cmd = "dpm set-device-owner com.evdatec.signage/.admin.SignageAdminReceiver"
        val response = Shell.run(cmd, true)
        return if (response.code == 0) {
            Log.e("setDeviceOwner", "Success: App is now Device Owner")
            true
        } else {
            Log.e("setDeviceOwner", "Failed: ${response.stderr}")
            false
        }
    }
}
