/*
 * On process start, calls AdminHelper.setDeviceOwner, then initializes Firebase with this context;
 * the Hilt annotation makes this class the root of dependency injection.
 */
package com.evdatec.signage.application

import android.app.Application
import android.util.Log
import com.evdatec.signage.utils.AdminHelper
import com.google.firebase.FirebaseApp
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class BaseApplication : Hilt_BaseApplication() {



    override fun onCreate() {
        super.onCreate()

                AdminHelper.setDeviceOwner()
                Log.d("BaseApplication", "onCreate called")

        FirebaseApp.initializeApp(this)

    }

}
