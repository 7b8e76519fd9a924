/*
 * Animates a logo ImageView by fading it in and then bouncing it upward. It can run once, a set
 * number of times, or in a loop until stopped. Each run is an AnimatorSet held in animatorSet:
 * repeatForever builds a fresh, larger set each cycle, while play and repeat reuse the set built
 * at construction. stop ends the set, clears it and resets the view, after which only
 * repeatForever builds a new one.
 */
package com.evdatec.signage.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.animation.BounceInterpolator
import android.widget.ImageView

class LogoAnimator(private val imageView: ImageView) {

    private var animatorSet: AnimatorSet? = null
    private var isStopped = false

    init {
        animatorSet = AnimatorSet()
        setupAnimation()
    }

    private fun setupAnimation() {
        // Fade in
        val fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f).apply {
            duration = 1500L
        }

        // Bounce after fade completes
        val bounce = ObjectAnimator.ofFloat(imageView, "translationY", 0f, -60f, 0f).apply {
            duration = 1500L
            interpolator = BounceInterpolator()
        }

        // This replaces the empty set from init, so the playable set moves the view 60 pixels up
        // and back over 3 seconds in total.
        animatorSet = AnimatorSet().apply {
            playSequentially(fadeIn, bounce)
        }
    }


    fun play() {
        animatorSet?.start()
    }

    fun pause() {
        animatorSet?.let {
            // Pausing applies only to a running set, and resume acts only on a paused one, so
            // calls made out of order do nothing.
            if (it.isStarted) {
                it.pause()
            }
        }
    }

    fun resume() {
        animatorSet?.let {
            if (it.isPaused) {
                it.resume()
            }
        }
    }

    private fun start() {
        val fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f).apply {
            duration = 2000
        }

        val bounce = ObjectAnimator.ofFloat(imageView, "translationY", 0f, -100f, 0f).apply {
            duration = 2000
            interpolator = BounceInterpolator()
        }

        animatorSet = AnimatorSet().apply {
            playSequentially(fadeIn, bounce)
        }
        animatorSet?.start()
    }

    fun stop() {
        isStopped = true
        animatorSet?.apply {
            // Listeners are removed before end() so that the loop listener from repeatForever does
            // not restart the set.
            removeAllListeners()
            end()
            cancel()
        }
        animatorSet = null
        imageView.alpha = 1f
        imageView.translationY = 0f
    }

    fun repeatForever() {
        isStopped = false
        start()
        animatorSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!isStopped) repeatForever()
                else isStopped = false
            }
        })
    }

    /**
     * count lives in the listener's closure. For times = 3 the set starts, restarts at counts 1
     * and 2, and stops at 3, so it plays three times.
     */
    fun repeat(times: Int) {
        var count = 0
        animatorSet?.removeAllListeners()
        animatorSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                count++
                if (count < times) {
                    animatorSet!!.start()
                }
            }
        })
        animatorSet?.start()
    }
}
