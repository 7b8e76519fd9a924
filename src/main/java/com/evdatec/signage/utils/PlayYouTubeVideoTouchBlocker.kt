/*
 * Swallows every touch on the view it is attached to.
 */
package com.evdatec.signage.utils

import android.view.MotionEvent
import android.view.View

object PlayYouTubeVideoTouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
