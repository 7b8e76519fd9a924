/*
 * Accumulates elapsed playback time in milliseconds and persists it under "TOTAL_DURATION" in
 * shared preferences, scoped to the composition id stored under "compositionId". start() records a
 * start time and posts saveRunnable on the main looper every 30 seconds. Each run adds the time
 * since the last checkpoint, saves it, and moves startTime forward, so no interval is counted
 * twice. When the stored composition id differs from the one kept under "tracking_compositionId",
 * the total restarts at zero. stop() adds the final interval and clears startTime, and init
 * reloads the saved total so counting survives a process restart.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper

class MediaTracker(context: Context) {

    /**
     * Zero means not running; isRunning(), stop() and saveRunnable all branch on this value.
     */
    private var startTime: Long = 0
    private var totalDuration: Long = 0
    private var prefHelper = SharedPreferenceHelper(context)

    /**
     * Bound to the main looper, so every checkpoint runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val saveRunnable = object : Runnable {
        override fun run() {
            val currentCompositionId =
                prefHelper.getString("compositionId", "0")?.toLongOrNull() ?: 0L
            val lastCompositionId =
                prefHelper.getString("tracking_compositionId", "0")?.toLongOrNull() ?: 0L
            // On first use the current id is adopted; lastCompositionId stays 0 locally, so the
            // change check below is skipped on this pass.
            if (lastCompositionId == 0L) prefHelper.saveString("tracking_compositionId", currentCompositionId.toString())

            // Composition changed: remember the new one and restart the total
            if (currentCompositionId != 0L && lastCompositionId != 0L && currentCompositionId != lastCompositionId) {
                prefHelper.saveString("tracking_compositionId", currentCompositionId.toString())
                totalDuration = 0
                prefHelper.saveString("TOTAL_DURATION", totalDuration.toString())
            } else {
                val now = System.currentTimeMillis()
                // After stop() or reset() has zeroed startTime, the run returns without
                // re-posting, which ends the chain.
                if (startTime == 0L){
                    return
                }
                else{
                    // Example: startTime 1000 and now 31000 add 30000 ms to the total.
                    val current = now - startTime
                    totalDuration += current
                    prefHelper.saveString("TOTAL_DURATION", totalDuration.toString())
                }
            }

            Log.d("MediaTracker", "Saved: $totalDuration")
            // Moves the interval start to this checkpoint, so the next run or stop() adds only the
            // time since now.
            startTime = System.currentTimeMillis()
            handler.postDelayed(this, 30000)
        }
    }

    init {
        // Missing or non-numeric stored values give 0.
        val saved = prefHelper.getString("TOTAL_DURATION", "0")
        totalDuration = saved?.toLongOrNull() ?: 0L
        Log.d("MediaTracker", "init")
    }

    fun start() {
        val currentComposition = prefHelper.getString("compositionId", "0")?.toLongOrNull() ?: 0L
        val lastComposition = prefHelper.getString("tracking_compositionId", "0")?.toLongOrNull() ?: 0L
        // Same composition check as in saveRunnable, so a change is caught even before the first
        // checkpoint.
        if (lastComposition == 0L) prefHelper.saveString("tracking_compositionId", currentComposition.toString())

        if (currentComposition != 0L && lastComposition != 0L && currentComposition != lastComposition) {
            prefHelper.saveString("tracking_compositionId", currentComposition.toString())

            totalDuration = 0
            prefHelper.saveString("TOTAL_DURATION", totalDuration.toString())
        }
        startTime = System.currentTimeMillis()
        Log.d("MediaTracker", "start() startTime=$startTime totalDuration=$totalDuration")
        // Removing first keeps repeated start() calls from stacking several 30-second chains.
        handler.removeCallbacks(saveRunnable)
        handler.postDelayed(saveRunnable, 30_000)
    }

    fun stop() {
        // When not running, this returns at once without changing the total or the handler.
        if (startTime == 0L){
            return
        }
        else{
            val now = System.currentTimeMillis()
            val current = now - startTime
            totalDuration += current

            prefHelper.saveString("TOTAL_DURATION", totalDuration.toString())
            Log.d("MediaTracker", "Current=$current Total=$totalDuration")
            // Zeroing startTime also makes any pending checkpoint return without adding time.
            startTime = 0
        }
        handler.removeCallbacks(saveRunnable)
    }

    fun reset() {
        // Pending callbacks are not removed here; a queued run sees startTime 0 and stops.
        startTime = 0
        totalDuration = 0
        prefHelper.saveString("TOTAL_DURATION", "0")
    }

    fun getDuration(): Long {
        val saved = prefHelper.getString("TOTAL_DURATION", "0")
        // Overwrites the in-memory total with the persisted one.
        totalDuration = saved?.toLongOrNull() ?: 0L
        return totalDuration
    }

    /**
     * Uses the in-memory total without reloading it; integer division truncates, so 1999 ms gives
     * 1.
     */
    fun getDurationInSeconds(): Long = totalDuration / 1000

    fun isRunning(): Boolean = startTime != 0L

}
