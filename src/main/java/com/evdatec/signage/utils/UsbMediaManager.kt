/*
 * Mirrors media from a source folder into a target folder on the IO dispatcher. It first empties
 * the target, then collects every file in the source tree whose lowercased extension is in
 * Utilities.ALLOWED_MEDIA_EXTENSIONS. Each file is streamed across while progress is reported as a
 * byte-based percent. It returns true on success, and false when the source is missing or any
 * exception is thrown.
 */
package com.evdatec.signage.utils

import java.io.File
import kotlin.io.extension
import kotlin.io.use
import kotlin.io.walkTopDown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UsbMediaManager {

    /**
     * Copies all allowed media files found under sourceDir into targetDir, reporting progress in percent.
     */
    suspend fun copyMediaWithProgress(
        sourceDir: File,
        targetDir: File,
        onProgress: (Int) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {

        try {
            // A missing or non-directory source returns false before the target is touched, so
            // existing target files stay in place.
            if (!sourceDir.exists() || !sourceDir.isDirectory) {
                return@withContext false
            }

            targetDir.mkdirs()

            // Clear old files
            targetDir.listFiles()?.forEach {
                it.delete()
            }

            val mediaFiles = sourceDir.walkTopDown().filter {
                it.isFile && Utilities.ALLOWED_MEDIA_EXTENSIONS.contains(
                    it.extension.lowercase()
                )
            }.toList()

            val totalBytes = mediaFiles.sumOf { it.length() }
            var copiedBytes = 0L

            for (file in mediaFiles) {

                // Files are flattened by name into the target directory, so the source subfolder
                // structure is not kept.
                val targetFile = File(targetDir, file.name)

                file.inputStream().use { input ->
                    targetFile.outputStream().use { output ->

                        val buffer = ByteArray(8 * 1024)
                        var bytes: Int

                        while (input.read(buffer).also { bytes = it } >= 0) {

                            output.write(buffer, 0, bytes)
                            copiedBytes += bytes

                            // Percent is measured against the combined size of all files, for
                            // example 4096 of 16384 copied bytes gives 25.
                            val percent =
                                ((copiedBytes * 100) / totalBytes).toInt()

                            onProgress(percent)
                        }
                    }
                }
            }

            onProgress(100)
            return@withContext true

        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }
}
