/*
 * Resumes the continuation when the page logs exactly onVideoEnded to the console, using that
 * message as the end signal.
 */
package com.evdatec.signage.utils

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import kotlinx.coroutines.CancellableContinuation

class ResumeChromeClient(
    private val cont: CancellableContinuation<Unit>
) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage?.message() == "onVideoEnded") {
            if (cont.isActive) cont.resume(Unit) {}
        }
        // Returning true marks every message as handled.
        return true
    }
}
