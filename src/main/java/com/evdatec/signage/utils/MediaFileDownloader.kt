/*
 * Streams a URL to a local file with OkHttp on the IO dispatcher, reports percentage progress as
 * bytes arrive, and returns whether the whole body was written.
 */
package com.evdatec.signage.utils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MediaFileDownloader {
    private val client = OkHttpClient()

    /**
     * Downloads a file from the given [url] and saves it to [destFile].
     * Calls [onProgress] with a percentage (0-100).
     * Returns true on success, false on failure.
     */
    suspend fun downloadFile(url: String, destFile: File, onProgress: (Int) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).build()
            val response: Response = client.newCall(request).execute()
            // A non-2xx status (its response closed) or a missing body returns false before
            // destFile is opened.
            if (!response.isSuccessful) {
                response.close()
                return@withContext false
            }
            val body = response.body ?: return@withContext false
            val contentLength = body.contentLength()
            val input: InputStream = body.byteStream()
            val output: OutputStream = FileOutputStream(destFile)
            val buffer = ByteArray(8 * 1024)
            var bytesRead: Int
            var totalBytesRead: Long = 0
            // Both streams are closed even when a read or write fails part-way.
            try {
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    // contentLength is -1 when the server sends no length, so progress is reported
                    // only for known sizes. For example, 409,600 of 819,200 bytes gives 50.
                    if (contentLength > 0) {
                        val progress = (totalBytesRead * 100 / contentLength).toInt()
                        // onProgress runs on an IO dispatcher thread, not on the caller's thread.
                        onProgress(progress)
                    }
                }
                output.flush()
            } finally {
                output.close()
                input.close()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
