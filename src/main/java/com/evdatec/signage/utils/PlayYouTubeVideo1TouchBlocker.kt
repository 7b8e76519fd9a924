/*
 * Consumes every touch event so the attached view ignores input.
 */
package com.evdatec.signage.utils

import android.view.MotionEvent
import android.view.View

object PlayYouTubeVideo1TouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?) = true
}
