/*
 * Ignores the throwable, removes the WebView's Android JavaScript interface and stops any loading.
 */
package com.evdatec.signage.utils

import android.webkit.WebView

class PlayYouTubeVideoStopper(private val webView: WebView) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        webView.removeJavascriptInterface("Android")
        webView.stopLoading()
    }
}
