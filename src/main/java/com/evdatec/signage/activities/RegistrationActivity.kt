/*
 * Registers this device as a signage screen. On create it fills the code field from preferences
 * and asks for media-read permissions, always followed by the overlay-permission check. On button
 * press it verifies the saved code with the server and stores the product type. It then gets an
 * FCM token (CLOUD only) and calls the refresh endpoint; on success it marks the device registered
 * and opens HomeActivity. One shared progress dialog is shown at the start of a press and
 * dismissed on every branch that ends the flow.
 */
package com.evdatec.signage.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evdatec.signage.databinding.ActivityRegistrationBinding
import com.evdatec.signage.model.CodeTypeRequest
import com.evdatec.signage.model.CodeTypeResponse
import com.evdatec.signage.model.RefreshRequest
import com.evdatec.signage.model.RefreshResponse
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.sharedpreference.SharedPreferenceHelper
import com.evdatec.signage.utils.PermissionHelper
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import jakarta.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Hilt fills the injected service during super.onCreate, so it is usable only from that point on.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class RegistrationActivity : Hilt_RegistrationActivity() {
    @Inject lateinit var signageApiService : SignageApiService
    private lateinit var binding: ActivityRegistrationBinding
    private lateinit var sharedPrefHelper: SharedPreferenceHelper
    /**
     * Recreated on every button press; the API paths dereference it with !!, so they rely on
     * fetchAndStoreFcmToken having run first.
     */
    private var progressDialog: ProgressDialog? = null
    // For Android 13+ (TIRAMISU)
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val permissionsDenied = result.filter { !it.value }.keys
        // The result maps each permission to whether it was granted. For example, {IMAGES=true,
        // VIDEO=false} leaves only VIDEO in permissionsDenied. Both branches continue to the
        // overlay check, so a denial changes only the toast.
        if (permissionsDenied.isEmpty()) {
            // ✅ All permissions granted
            Toast.makeText(this, "Permissions granted", Toast.LENGTH_SHORT).show()
            checkDrawOverlayPermission(this@RegistrationActivity)
        } else {
            // ❌ Some permissions denied
            Toast.makeText(this, "Denied: $permissionsDenied", Toast.LENGTH_LONG).show()
            checkDrawOverlayPermission(this@RegistrationActivity)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("RegistrationActivity","onCreate savedInstanceState")
        // The binding and the preferences helper must exist before displaySavedCode and the click
        // listener use them.
        binding=ActivityRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sharedPrefHelper = SharedPreferenceHelper(this)
        requestPermission()
        displaySavedCode()
        setupApiCallButton()
        // Orientation is only logged. Any value other than portrait or landscape matches neither
        // branch and does nothing.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                Log.d("Orientation", "Portrait mode")
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                Log.d("Orientation", "Landscape mode")
            }
        }
    }
    /**
     * On API 33+ it requests the two READ_MEDIA permissions; below that it requests
     * READ_EXTERNAL_STORAGE through PermissionHelper. Every outcome ends in
     * checkDrawOverlayPermission.
     */
    private fun requestPermission() {
        try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val permissions = arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                    )
                    // When both are already granted, no dialog is shown and the overlay check runs
                    // at once.
                    if (hasPermissions(this, permissions)) {
                        checkDrawOverlayPermission(this@RegistrationActivity)
                    } else {
                        permissionLauncher.launch(permissions)
                    }

                } else {
                    PermissionHelper.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), callback = object : PermissionHelper.PermissionCallback {
                            override fun onPermissionsGranted() {
                                Toast.makeText(
                                    this@RegistrationActivity,
                                    "Permissions granted",
                                    Toast.LENGTH_SHORT
                                ).show()
                                checkDrawOverlayPermission(this@RegistrationActivity)
                            }
                            override fun onPermissionsDenied(deniedPermissions: List<String>) {
                                Toast.makeText(
                                    this@RegistrationActivity,
                                    "Permissions denied: $deniedPermissions",
                                    Toast.LENGTH_LONG
                                ).show()
                                checkDrawOverlayPermission(this@RegistrationActivity)
                            }
                        })
                }

        } catch (e: Exception) {
            // If an exception lands here, the overlay check is never reached for this launch.
            e.printStackTrace()
        }
    }
    // Helper function
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all {
        // all returns true for an empty array, so an empty request counts as granted.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Shows the stored code; when none is stored, a null is passed and the field shows no text.
     */
    private fun displaySavedCode() {
        val savedCode = getSavedCode()
        binding.registrationCode.setText(savedCode)
    }
    /**
     * Reads the stored code under "registration_code" with a null default. The verify flow uses
     * this stored value, not the text currently in the field.
     */
    private fun getSavedCode(): String? {
        return sharedPrefHelper.getCode("registration_code", null)
    }
    private fun getFcmToken(): String {
        // The elvis guarantees a non-null result, so a missing token comes back as "".
        return sharedPrefHelper.getFcm("fcm_token","") ?: ""
    }
    /**
     * Shows the "Registering..." dialog and starts verification through apiCallBtn(). If anything
     * here throws, the dialog is dismissed and the message is shown as a toast.
     */
    private fun fetchAndStoreFcmToken() {
        try {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage("Registering...")
            progressDialog!!.show()
            apiCallBtn()
        } catch (e: Exception) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            Log.d("RegistrationDebug", "Exception fetching FCM token: ${e.message}")
            Toast.makeText(this, "Exception fetching FCM token: ${e.message}", Toast.LENGTH_SHORT)
                .show()
        }

    }
    private fun apiCallBtn() {
        val savedCode = getSavedCode()
        // A null or empty stored code stops the flow here with a toast. Otherwise verification
        // runs in lifecycleScope, which is cancelled when the activity is destroyed.
        if (!savedCode.isNullOrEmpty() ) {
            lifecycleScope.launch {
                callVerifyApi(savedCode)
            }
        } else {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            Toast.makeText(this, "Missing parameters", Toast.LENGTH_SHORT).show()
        }
    }
    private fun apiCallBtn(fcmToken: String,savedCode:String) {
        // authKey is a fixed non-empty literal, so in practice only savedCode and fcmToken can
        // fail the check below.
        val authKey = "0"
        // The token and key are logged only as "***" or "", which shows whether they are present
        // without printing them.
        Log.d("RegistrationDebug", "savedCode: '$savedCode', fcmToken: '${if (fcmToken.isNotEmpty()) "***" else ""}', authKey: '${if (authKey.isNotEmpty()) "***" else ""}'")
        if (savedCode.isNotEmpty() && fcmToken.isNotEmpty() && authKey.isNotEmpty()) {
            lifecycleScope.launch {
                callRefreshApi(savedCode, fcmToken, authKey)
            }
        } else {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            Toast.makeText(this, "Missing parameters", Toast.LENGTH_SHORT).show()
        }
    }
    private fun setupApiCallButton() {
        binding.apiCallBtn.setOnClickListener {
            fetchAndStoreFcmToken()
        }
    }
    /**
     * Sends the code to screenVerify and branches on the reply. The branches are: status "success"
     * leads on to token resolution and apiCallBtn(token, code); any other status, an HTTP error or
     * an exception dismisses the dialog.
     */
    private suspend fun callVerifyApi(code: String): Response<CodeTypeResponse>? {
        try {
            val body = CodeTypeRequest(code)
            val response = signageApiService.screenVerify(body)
            if (response.isSuccessful) {
                response.body()?.let { result ->
                    Log.d("API", "Message: ${result.message}")
                    Log.d("API", "Status: ${result.status}")

                    // The comparison ignores case, so "SUCCESS" also passes.
                    if (result.status.equals("success", ignoreCase = true)) {

                        // The product type is saved before branching, so it is stored even if the
                        // later token or refresh step fails.
                        sharedPrefHelper.saveString("product_type",result.product_type)
                        if(result.product_type.equals("CLOUD",true)){
                            var fcmToken=sharedPrefHelper.getFcm("fcm_token","") ?: ""
                            // With no cached token, Firebase is asked asynchronously. The listener
                            // runs after this coroutine has already returned.
                            if (fcmToken.equals("")) {
                                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                       val token = task.result!!
                                        apiCallBtn(token, code)
                                    } else {
                                        // If the token request fails and Play services are
                                        // unavailable, registration still continues with the fixed
                                        // token "abc". If Play services are available, the failure
                                        // ends the flow with a toast.
                                        if (!canUseFCM(this)) {
                                            apiCallBtn("abc", code)
                                        } else {
                                            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
                                            Toast.makeText(
                                                this,
                                                "Failed to fetch token" + task.exception,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            } else {
                                apiCallBtn(fcmToken, code)
                            }
                        }else{
                            // Any product type other than CLOUD skips FCM and goes straight to
                            // refresh with "abc".
                            apiCallBtn("abc", code)
                        }
                    } else {
                        Toast.makeText(
                            this,
                            "Activation failed: ${result.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.e("API", "Activation failed: ${result.message}")
                        if (progressDialog!!.isShowing) progressDialog!!.dismiss()
                    }
                }
            } else {
                // A non-2xx reply is only logged; the user sees the dialog close but gets no
                // toast.
                Log.e("API", "Error: ${response.code()}")
                if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            }
            return response
        } catch (e: Exception) {
            // The exception's message is both logged and shown, and the dialog is closed.
            Log.e("API", "Exception: ${e.message}")
            Toast.makeText(this, "Exception: ${e.message}", Toast.LENGTH_SHORT).show()
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
        return null
    }
    fun canUseFCM(context: Context): Boolean {
        // Returns true only for ConnectionResult.SUCCESS. Any other status, such as missing or
        // outdated Play services, counts as unusable.
        val availability = GoogleApiAvailability.getInstance()
        return availability.isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS
    }
    /**
     * Sends code, token and authKey to refreshToken. Only a success status saves isRegistered and
     * moves on to HomeActivity; other outcomes are logged (a failed status also toasts) and the
     * user stays on this screen.
     */
    private suspend fun callRefreshApi(code: String, fcmToken: String, authKey: String): Response<RefreshResponse>? {
        try {
            val body = RefreshRequest(code, fcmToken, authKey)
            val response = signageApiService.refreshToken(body)
            // The dialog is dismissed as soon as a response arrives, before the status is
            // examined, so every later branch runs with it already closed.
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            if (response.isSuccessful) {
                response.body()?.let { result ->
                    Log.d("API", "Message: ${result.message}")
                    Log.d("API", "Status: ${result.status}")
                    if (result.status.equals("success", ignoreCase = true)) {
                        // The flag is stored before navigation, so it is already set when
                        // HomeActivity starts.
                        sharedPrefHelper.saveBoolean("isRegistered", true)
                        runOnUiThread {
                            val intent = Intent(this, HomeActivity::class.java)
                            startActivity(intent)
                            // finish removes this screen, so Back from HomeActivity does not
                            // return to registration.
                            finish()
                        }
                    } else {
                        Toast.makeText(
                            this,
                            "Activation failed: ${result.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.e("API", "Activation failed: ${result.message}")
                    }
                }
            } else {
                // An HTTP error is only logged; the dialog was already dismissed above.
                Log.e("API", "Error: ${response.code()}")
            }
            return response
        } catch (e: Exception) {
            Log.e("API", "Exception: ${e.message}")
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
        return null
    }
    fun checkDrawOverlayPermission(activity: Activity) {
        // When the overlay permission is missing, it opens the system settings page for this
        // package. It does not wait for or check the user's choice.
        if (!Settings.canDrawOverlays(activity)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.handlePermissionsResult(requestCode, permissions, grantResults)
    }
}
