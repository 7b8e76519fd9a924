/*
 * After each page load, hands the WebView to MediaPlaybackHelper.injectYouTubeListener; a null
 * view throws.
 */
package com.evdatec.signage.utils

import android.webkit.WebView
import android.webkit.WebViewClient

class ResumeWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {

        MediaPlaybackHelper.injectYouTubeListener(view!!)

    }

}
