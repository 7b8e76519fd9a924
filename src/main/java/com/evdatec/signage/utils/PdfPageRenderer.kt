/*
 * Runs MediaPlaybackHelper.renderPdfPages on the IO dispatcher and returns its result unchanged.
 */
package com.evdatec.signage.utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ----------  PDF = IMAGE  ---------- */
class PdfPageRenderer(
    private val file: File
) {

    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        MediaPlaybackHelper.renderPdfPages(file)
    }
}
