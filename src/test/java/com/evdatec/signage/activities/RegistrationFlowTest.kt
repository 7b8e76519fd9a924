/*
 * Runs RegistrationActivity against a stub server, which is started before each test and stopped
 * after it, with signage.baseUrl pointing the app at the server. Pressing the API-call button with
 * a stored code either registers the device and opens HomeActivity, when the stub knows the code,
 * or shows a failure toast and stays put. waitFor idles the main looper for up to 15 s of wall
 * time, so callbacks posted from network threads get delivered.
 */
package com.evdatec.signage.activities

import android.os.Looper
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.stub.SignageStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {

    private val server = SignageStubServer(File("stubs/server/data/screens.json"), null)
    private val prefs = SharedPreferenceHelper(RuntimeEnvironment.getApplication())

    @Before
    fun startServer() {
        server.start()
        System.setProperty("signage.baseUrl", server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun knownCloudCodeRegistersWithTheFallbackTokenAndOpensHome() {
        prefs.saveCode("registration_code", "ABC123")
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(com.evdatec.signage.R.id.apiCallBtn).performClick()
        waitFor { activity.isFinishing }

        assertTrue(prefs.getBoolean("isRegistered"))
        assertEquals("CLOUD", prefs.getString("product_type"))
        // tokenOf returns the token the stub holds for the code after registration; the test
        // expects "abc".
        assertEquals("abc", server.tokenOf("ABC123"))
        // Drains every started intent, because HomeActivity need not be the first one started.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), HomeActivity::class.java.name in started)
    }

    @Test
    fun unknownCodeShowsActivationFailedAndStays() {
        prefs.saveCode("registration_code", "NOPE00")
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(com.evdatec.signage.R.id.apiCallBtn).performClick()
        // The wait matches on the toast's prefix, and the assertion below then checks the whole
        // message, including the code.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Activation failed") == true }

        assertEquals("Activation failed: Unknown screen code NOPE00", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertFalse(prefs.getBoolean("isRegistered"))
    }
}
