/*
 * Sets the view to GONE when the animation ends, so it no longer takes layout space.
 */
package com.evdatec.signage.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeOutListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.GONE
    }
}
