/*
 * Binds one file so calling the instance from a coroutine returns its rendered page bitmaps.
 */
package com.evdatec.signage.utils

import android.graphics.Bitmap
import java.io.File

internal class RenderPdfPagesTask(
    private val file: File
) {
    /**
     * Suspending, so invoke only from a coroutine; all rendering is delegated.
     */
    suspend operator fun invoke(): List<Bitmap> =
        MediaPlaybackHelper.renderPdfPages(file)
}
