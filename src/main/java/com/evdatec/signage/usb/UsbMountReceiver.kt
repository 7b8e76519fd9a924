/*
 * On a mounted storage volume (a USB stick), tells the app's own screens to reload the USB media
 * with the USB_REFRESH_MEDIA broadcast.
 */
package com.evdatec.signage.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UsbMountReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MEDIA_MOUNTED) {
            context.sendBroadcast(Intent("USB_REFRESH_MEDIA").setPackage(context.packageName))
        }
    }
}
