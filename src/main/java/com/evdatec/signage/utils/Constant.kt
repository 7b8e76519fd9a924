/*
 * Shared string constants: the API base address, request key names, the local and USB media folder
 * names, the ticker file name and the SUBSCRIBED value.
 */
package com.evdatec.signage.utils

object Constant {
    const val BASE_URL = "https://signage.example/api/"
    const val AUTH_PLATFORM = "x-auth-platform"
    const val ORG_ID = "org-id"
    const val LOCAL_MEDIA_FOLDER = "kiosk_media"
    const val USB_MEDIA_FOLDER = "Digital Standee Video"
    const val TICKER_FILE = "ticker.txt"
    const val SUBSCRIBED = "SUBSCRIBED"
}
