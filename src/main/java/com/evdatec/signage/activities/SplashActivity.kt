/*
 * Runs after consent. It starts an asynchronous FCM token fetch when no token is stored, makes
 * sure a registration code exists, then immediately routes to HomeActivity or RegistrationActivity
 * based on a stored isRegistered flag and finishes. Navigation does not wait for the token; the
 * listener saves it whenever Firebase completes the request.
 */
package com.evdatec.signage.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.evdatec.signage.databinding.ActivitySplashBinding
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.google.firebase.messaging.FirebaseMessaging

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    private lateinit var sharedPrefHelper: SharedPreferenceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SplashActivity", "onCreate savedInstanceState")
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sharedPrefHelper = SharedPreferenceHelper(this)

        fetchAndStoreFcmToken()
        ensureRegistrationCode()
        navigateNextScreen()
    }

    private fun ensureRegistrationCode() {
        // A code is generated only when none is stored, so later launches reuse the same code.
        val existingCode = sharedPrefHelper.getCode("registration_code")
        if (existingCode == null) {
            val newCode = generateRandomAlphanumeric()
            sharedPrefHelper.saveCode("registration_code", newCode)
        }
    }

    fun generateRandomAlphanumeric(length: Int = 6): String {
        // The pool has 36 characters, so with the default length of 6 there are 36^6 possible
        // codes; nothing checks codes for uniqueness.
        val chars = ('A'..'Z') + ('0'..'9')

        return (1..length)
            .map { chars.random() }
            .joinToString("")
    }

    private fun fetchAndStoreFcmToken() {
        try {

            // A null token and an empty token are both treated as absent.
            var token = sharedPrefHelper.getFcm("fcm_token", "")
            if (token == null) {
                token = ""
            }

            if (token == "") {
                // The request is asynchronous, so the listener may run after this activity has
                // finished; the catch only covers exceptions thrown while starting the request.
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val fcmToken = task.result
                            sharedPrefHelper.saveFcm("fcm_token", fcmToken)
                            Log.d("FCM", "Fetched token")
                        } else {
                            Log.e("FCM", "Failed to fetch token", task.exception)
                        }
                    }
            }
        } catch (e: Exception) {
            Log.e("SplashException", "Exception fetching FCM token: $e")
        }
    }

    private fun navigateNextScreen() {
        // The flag reads false when it was never saved, which routes to registration.
        val isRegistered = sharedPrefHelper.getBoolean("isRegistered", false)
        Log.d("SplashActivity", "isRegistered: $isRegistered")

        val nextScreen = if (isRegistered) HomeActivity::class.java
        else RegistrationActivity::class.java


        startActivity(Intent(this, nextScreen))
        // Finishing here means Back does not return to the splash screen.
        finish()
    }
}
