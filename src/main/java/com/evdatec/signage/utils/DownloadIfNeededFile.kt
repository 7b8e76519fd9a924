/*
 * Streams the URL's response into localFile, replacing its contents, and returns localFile.
 */
package com.evdatec.signage.utils

import java.io.File
import java.net.URL

internal fun downloadFile(
    url: String,
    localFile: File
): File {

    val conn = URL(url).openConnection().apply {
        // Connect and read each give up after 15 seconds by throwing.
        connectTimeout = 15_000
        readTimeout = 15_000
    }

    conn.getInputStream().use { input ->
        localFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }

    return localFile
}
