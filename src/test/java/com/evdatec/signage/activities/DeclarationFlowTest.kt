/*
 * Walks through the first-run consent screen and the activities that follow it. Accept does
 * nothing until the agree box is ticked. After that it stores consent, finishes and starts
 * SplashActivity, which saves a six-character registration code and opens RegistrationActivity,
 * where that code is shown. Decline stores no consent and closes, and a DeclarationActivity
 * created when consent is already stored finishes at once and starts the splash. Each intent taken
 * from the Robolectric shadow is replayed into the next activity, so the chain runs as it would on
 * a device.
 */
package com.evdatec.signage.activities

import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.evdatec.signage.R
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeclarationFlowTest {

    private val prefs = SharedPreferenceHelper(RuntimeEnvironment.getApplication())

    @Test
    fun acceptLeadsThroughSplashToRegistrationWithANewCode() {
        val declaration = Robolectric.buildActivity(DeclarationActivity::class.java).setup().get()
        // The first click comes with the box unticked: nothing finishes and no activity is
        // started.
        declaration.findViewById<Button>(R.id.btnAccept).performClick()
        assertFalse(declaration.isFinishing)
        assertNull(shadowOf(declaration).nextStartedActivity)

        declaration.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        declaration.findViewById<Button>(R.id.btnAccept).performClick()
        assertTrue(prefs.getBoolean("consent"))
        assertTrue(declaration.isFinishing)
        val splashIntent = shadowOf(declaration).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        // The code is read from preferences, where the splash must have saved it; the !! fails the
        // test if it did not.
        val code = prefs.getCode("registration_code")!!
        // Six characters, each an uppercase letter or a digit.
        assertTrue(code.matches(Regex("[A-Z0-9]{6}")))
        val registrationIntent = shadowOf(splash).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, registrationIntent.component!!.className)

        val registration = Robolectric.buildActivity(RegistrationActivity::class.java, registrationIntent).setup().get()
        assertEquals(code, registration.findViewById<TextView>(R.id.registration_code).text.toString())
    }

    @Test
    fun declineStoresNoConsentAndClosesAndStoredConsentSkipsToSplash() {
        val declaration = Robolectric.buildActivity(DeclarationActivity::class.java).setup().get()
        declaration.findViewById<Button>(R.id.btnDecline).performClick()
        assertFalse(prefs.getBoolean("consent"))
        assertTrue(declaration.isFinishing)

        // Consent is stored directly, as an earlier acceptance would leave it.
        prefs.saveBoolean("consent", true)
        val later = Robolectric.buildActivity(DeclarationActivity::class.java).setup().get()
        assertTrue(later.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }
}
