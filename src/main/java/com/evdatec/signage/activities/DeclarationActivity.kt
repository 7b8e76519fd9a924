/*
 * Gates the app behind a one-time consent screen. At launch it reads a stored consent flag and, if
 * that flag is set, forwards to SplashActivity without drawing anything. Otherwise it shows the
 * declaration text. The Accept button writes the flag and moves on only when the agreement box is
 * ticked, while Decline writes false and closes the task. The flag is read and written through
 * SharedPreferenceHelper under the key "consent", so both paths must keep using that exact key.
 */
package com.evdatec.signage.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evdatec.signage.R
import com.evdatec.signage.databinding.ActivityDeclarationBinding
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper

class DeclarationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeclarationBinding
    private lateinit var sharedPrefHelper: SharedPreferenceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The helper must exist before the consent check below, because that check reads through
        // it.
        sharedPrefHelper = SharedPreferenceHelper(this)

        // Consent already given: skip straight to the splash screen
        if (sharedPrefHelper.getBoolean("consent")) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            // Returning here means the binding is never inflated, so the lateinit binding stays
            // uninitialised on this path and nothing later in this instance may touch it.
            return
        }

        // Only binding.root is used from the binding; the individual views are then looked up with
        // findViewById on the same content view.
        binding = ActivityDeclarationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val tvDeclaration = findViewById<TextView>(R.id.tvDeclaration)
        val cbAgree = findViewById<CheckBox>(R.id.cbAgree)
        val btnAccept = findViewById<Button>(R.id.btnAccept)
        val btnDecline = findViewById<Button>(R.id.btnDecline)

        // trimIndent strips the common leading indentation so the text shows flush left, while the
        // blank lines between sections are kept.
        val declarationText = """
        Welcome to our Digital Signage App

        This app is a cloud-based digital signage solution that allows you to create, manage, and display content on your screens remotely.
        This app is used for digital signage display and content management on dedicated devices.
        App Features:
        • Display images, videos, and media content on connected screens
        • Sync content from cloud servers
        • Remote content management and updates
        • Continuous playback for signage displays

        Permissions Usage:

        • Internet Access:
        Used to fetch and sync content from the cloud platform.

        • Storage / Media Access:
        Used to download, cache, and display media files (images, videos, audio) on the device.

        • Foreground Service:
        Used to ensure uninterrupted playback and syncing of content even when the app runs in the background.

        • Notifications:
        Used to inform about important updates, sync status, or service alerts.

        • Boot Completed:
        Used to automatically restart content playback after device reboot for uninterrupted signage display.

        • Exact Alarm:
        Used to schedule content updates and playback timing accurately.

        • SYSTEM_ALERT_WINDOW
        The app uses overlay permission to display critical emergency alerts and safety warnings over other apps to ensure user awareness during urgent situations.

        Data Usage & Privacy:
        • The app only accesses data required for displaying assigned content.
        • No personal data is collected or shared without user knowledge.
        • The app does not track users or monitor personal activity.

        User Consent:
        By continuing, you agree to allow the app to use the above permissions to deliver digital signage services.

        You can manage or revoke permissions anytime from device settings.
        """.trimIndent()

        tvDeclaration.text = declarationText

        btnAccept.setOnClickListener {
            // When the box is unchecked, nothing is saved and the activity stays open; only the
            // toast is shown.
            if (cbAgree.isChecked) {
                // Consent is saved before starting the splash screen so that the next launch takes
                // the early skip at the top of onCreate.
                saveConsent(true)

                startActivity(Intent(this, SplashActivity::class.java))
                finish()
            } else {
                Toast.makeText(this, "Please accept to continue", Toast.LENGTH_SHORT).show()
            }
        }

        btnDecline.setOnClickListener {
            // Storing false keeps the startup check from skipping, so this screen appears again on
            // the next launch.
            saveConsent(false)
            // finishAffinity closes this activity together with any activities below it in the
            // same task.
            finishAffinity()
        }
    }

    private fun saveConsent(value: Boolean) {
        sharedPrefHelper.saveBoolean("consent", value)
    }
}
