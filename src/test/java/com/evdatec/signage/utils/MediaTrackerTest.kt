/*
 * Checks that MediaTracker.start sets the stored TOTAL_DURATION back to "0" when compositionId has
 * changed since an earlier tracker ran. In this example a 5000 total from composition 42 is
 * dropped once the id reads 43.
 */
package com.evdatec.signage.utils

import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaTrackerTest {

    @Test
    fun totalRestartsWhenTheCompositionChanges() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = SharedPreferenceHelper(app)
        prefs.saveString("compositionId", "42")
        prefs.saveString("TOTAL_DURATION", "5000")
        // A full start and stop under composition 42 gives the next tracker something to compare
        // the id against.
        MediaTracker(app).apply { start(); stop() }

        prefs.saveString("compositionId", "43")
        MediaTracker(app).start()
        assertEquals("0", prefs.getString("TOTAL_DURATION"))
    }
}
