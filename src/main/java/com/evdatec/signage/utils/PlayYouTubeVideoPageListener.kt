/*
 * After each page load, removes user interaction from the page with injected script.
 */
package com.evdatec.signage.utils

import android.webkit.WebView
import android.webkit.WebViewClient

class PlayYouTubeVideoPageListener : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        // Disables pointer events on the body and hides controls on every video present at load
        // time.
        view?.evaluateJavascript(
            """
        (function() {
            document.body.style.pointerEvents = 'none';
            var videos = document.getElementsByTagName('video');
            for (var i = 0; i < videos.length; i++) {
                videos[i].controls = false;
            }
        })();
        """.trimIndent(), null
        )
    }
}
