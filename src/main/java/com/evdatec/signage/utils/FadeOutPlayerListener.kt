/*
 * When the animation ends, sets the media3 PlayerView to GONE so it is hidden and takes no layout
 * space.
 */
package com.evdatec.signage.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.media3.ui.PlayerView

class FadeOutPlayerListener(private val playerView: PlayerView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        playerView.visibility = View.GONE
    }
}
