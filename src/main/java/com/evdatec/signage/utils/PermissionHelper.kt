/*
 * Requests missing runtime permissions and reports the outcome through one shared stored callback.
 * When nothing is missing the callback fires at once; otherwise the Activity must forward its
 * system result to handlePermissionsResult, which reports granted or denied permissions and then
 * clears the callback.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    private const val DEFAULT_REQUEST_CODE = 101
    /**
     * Only one pending callback is kept; a new request made before the result arrives replaces it.
     */
    private var callback: PermissionCallback? = null
    private var requestCode = DEFAULT_REQUEST_CODE

    interface PermissionCallback {
        fun onPermissionsGranted()
        fun onPermissionsDenied(deniedPermissions: List<String>)
    }

    fun requestPermissions(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        callback: PermissionCallback
    ) {
        val deniedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (deniedPermissions.isEmpty()) {
            callback.onPermissionsGranted()
        } else {
            PermissionHelper.callback = callback
            PermissionHelper.requestCode = requestCode
            ActivityCompat.requestPermissions(activity, deniedPermissions.toTypedArray(), requestCode)
        }
    }

    fun handlePermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode != PermissionHelper.requestCode) return
        // Pairs permissions and grantResults by index, collecting each permission that was not
        // granted.
        val denied = permissions.indices
            .filter { grantResults[it] != PackageManager.PERMISSION_GRANTED }
            .map { permissions[it] }
        if (denied.isEmpty()) {
            callback?.onPermissionsGranted()
        } else {
            callback?.onPermissionsDenied(denied)
        }
        callback = null
    }
}
