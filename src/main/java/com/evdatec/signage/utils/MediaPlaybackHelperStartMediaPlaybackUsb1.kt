/*
 * Restarts USB playback by stopping current output, then looping the given list without end.
 */
package com.evdatec.signage.utils

import android.content.Context
import com.evdatec.signage.usb.SignageUSBPlayer

internal suspend fun SignageUSBPlayer.startMediaPlaybackUsb1(
    mediaItems: List<KioskMediaItem>,
    context: Context
) {
    stop()
    playMediaListInfinite(mediaItems , context)
}
