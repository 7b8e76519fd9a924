/*
 * Fetches a URL with OkHttp on the calling thread and saves the body to the file that
 * MediaPlaybackHelper.getLocalFile gives for it. Every exception is caught and logged, so callers
 * never see a failure.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

internal fun downloadInBackgroundJob(
    context: Context,
    url: String
) {
    try {

        val localFile = MediaPlaybackHelper.getLocalFile(context, url)

        // An existing file counts as done, so it is never fetched again.
        if (localFile.exists()) return

        val request = Request.Builder()
            .url(url)
            .build()

        val client = OkHttpClient()

        val response = client.newCall(request).execute()
        // Non-2xx responses are closed and dropped with no file written.
        if (!response.isSuccessful) {
            response.close()
            return
        }

        response.body?.let { body ->

            val inputStream = body.byteStream() ?: return

            // Written under a temporary name and renamed once complete, so a half-written file
            // is never taken for a cached copy.
            val partFile = File.createTempFile("download", ".part", localFile.parentFile)
            // Both streams are closed even when the copy fails part-way, and a failed copy leaves
            // no part file behind.
            try {
                inputStream.use { FileOutputStream(partFile).use { outputStream -> it.copyTo(outputStream) } }
            } catch (e: Exception) {
                partFile.delete()
                throw e
            }
            partFile.renameTo(localFile)

            Log.d("KioskActivity", "Saved: ${localFile.absolutePath}")
        }

    } catch (e: Exception) {
        Log.e("KioskActivity", "zone 1 -> Exception ${e.message}")
    }
}
