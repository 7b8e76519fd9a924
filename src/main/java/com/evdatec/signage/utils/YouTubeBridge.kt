/*
 * Exposes a JavaScript-callable hook that logs the end of a video and runs the supplied callback.
 */
package com.evdatec.signage.utils

import android.util.Log
import android.webkit.JavascriptInterface

class YouTubeBridge(private val onEnd: () -> Unit) {

    @JavascriptInterface
    fun onVideoEnded() {
        Log.d("KioskActivity", "YouTube VIDEO ENDED")
        onEnd()
    }
}
