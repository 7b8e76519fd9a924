/*
 * Device-admin receiver that AdminHelper names when it makes the app the device owner.
 */
package com.evdatec.signage.admin

import android.app.admin.DeviceAdminReceiver

class SignageAdminReceiver : DeviceAdminReceiver()
