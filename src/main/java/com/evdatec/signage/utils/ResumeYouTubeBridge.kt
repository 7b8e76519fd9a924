/*
 * After logging, the isActive guard makes sure that only the first end signal resumes the
 * coroutine.
 */
package com.evdatec.signage.utils

import android.util.Log
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CancellableContinuation

/**
 * JavaScript bridge that resumes the coroutine when the page reports the video has ended.
 */
class ResumeYouTubeBridge(private val cont: CancellableContinuation<Unit>) {

    /**
     * Only annotated methods can be called from page JavaScript.
     */
    @JavascriptInterface
    fun onVideoEnded() {
        Log.d("KioskActivity", "YouTube VIDEO ENDED")
        if (cont.isActive) cont.resume(Unit) {}
    }
}
