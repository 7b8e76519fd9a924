/*
 * Restarts USB playback by stopping current output, then looping the given list without end.
 */
package com.evdatec.signage.utils

import android.content.Context
import com.evdatec.signage.usb.SignageUSBPlayer

internal suspend fun playUsbMediaItems(
    player: SignageUSBPlayer,
    mediaItems: List<KioskMediaItem>,
    context: Context
) {
    player.stop()
    player.playMediaListInfinite(mediaItems , context)
}
