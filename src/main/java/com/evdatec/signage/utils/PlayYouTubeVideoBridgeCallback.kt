/*
 * Wraps a continuation as a no-argument callback; the isActive guard turns later calls, or calls
 * after cancellation, into no-ops.
 */
package com.evdatec.signage.utils

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the coroutine if it is still active.
 */
class PlayYouTubeVideoBridgeCallback(private val cont: CancellableContinuation<Unit>) :
    () -> Unit {
    override fun invoke() {
        if (cont.isActive) cont.resume(Unit)
    }
}
