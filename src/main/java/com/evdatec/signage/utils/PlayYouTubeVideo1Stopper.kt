/*
 * Takes an ignored throwable, detaches the Android JavaScript interface and stops the WebView
 * loading.
 */
package com.evdatec.signage.utils

import android.webkit.WebView

class PlayYouTubeVideo1Stopper(private val webView: WebView) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        webView.removeJavascriptInterface("Android")
        webView.stopLoading()
    }
}
