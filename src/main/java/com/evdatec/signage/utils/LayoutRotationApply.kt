/*
 * Reapplies the activity orientation from the TV rotation setting. It switches to the main
 * dispatcher because the change touches the activity and its views.
 */
package com.evdatec.signage.utils

import android.app.Activity
import android.util.Log
import com.evdatec.signage.databinding.ActivityKioskBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediaPlaybackHelper.rotateContent(
    context: Activity,
    binding: ActivityKioskBinding
    ) {

    withContext(Dispatchers.Main) {
        Log.d("ROTATION", "Applying new layout rotation")
        Utilities.setOrientationBasedOnTvRotation(context, binding, true)
    }
}
