/*
 * Animates the switch between a video PlayerView and an ImageView. Each applyTransition call picks
 * a fade, slide or zoom at random and resets the incoming view's alpha, X translation and X scale.
 * It then plays a pair of 700 ms decelerating animators together, one on the outgoing view and one
 * on the incoming view. The outgoing view is left in its end state; only the next incoming view is
 * reset.
 */
package com.evdatec.signage.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.media3.ui.PlayerView

class MediaTransitionManager(
    private val playerView: PlayerView,
    private val imageView: ImageView
) {

    enum class MediaType { VIDEO, IMAGE }

    enum class TransitionType { FADE, SLIDE, ZOOM }

    private var transitionType: TransitionType = TransitionType.FADE

    fun applyTransition(from: MediaType, to: MediaType) {
        // A new random pick is made on every call, so the field only records the latest choice.
        transitionType = TransitionType.entries.random()
        // Each transition changes only its own property, so the target first drops what an
        // earlier one left on it.
        getView(to).apply { alpha = 1f; translationX = 0f; scaleX = 1f }

        when (transitionType) {
            TransitionType.FADE -> fadeTransition(from, to)
            TransitionType.SLIDE -> slideTransition(from, to)
            TransitionType.ZOOM -> zoomTransition(from, to)
        }
    }

    private fun fadeTransition(from: MediaType, to: MediaType) {
        val fromView = getView(from)
        val toView = getView(to)

        // The outgoing view stays at alpha 0 after the fade; it is reset only when it becomes a
        // target again.
        val fadeOut = ObjectAnimator.ofFloat(fromView, View.ALPHA, 1f, 0f)
        val fadeIn = ObjectAnimator.ofFloat(toView, View.ALPHA, 0f, 1f)

        AnimatorSet().apply {
            playTogether(fadeOut, fadeIn)
            duration = 700
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun slideTransition(from: MediaType, to: MediaType) {
        val fromView = getView(from)
        val toView = getView(to)

        // The outgoing view moves left by its own width while the incoming view enters from the
        // right. With width 1920, the values run 0 to -1920 and 1920 to 0. A view with width 0
        // (not yet laid out) does not move.
        val slideOut = ObjectAnimator.ofFloat(fromView, View.TRANSLATION_X, 0f, -fromView.width.toFloat())
        val slideIn = ObjectAnimator.ofFloat(toView, View.TRANSLATION_X, toView.width.toFloat(), 0f)

        AnimatorSet().apply {
            playTogether(slideOut, slideIn)
            duration = 700
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun zoomTransition(from: MediaType, to: MediaType) {
        val fromView = getView(from)
        val toView = getView(to)

        // Only the horizontal scale is animated; the vertical scale stays at 1.
        val zoomOut = ObjectAnimator.ofFloat(fromView, View.SCALE_X, 1f, 0.8f)
        val zoomIn = ObjectAnimator.ofFloat(toView, View.SCALE_X, 1.2f, 1f)

        AnimatorSet().apply {
            playTogether(zoomOut, zoomIn)
            duration = 700
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun getView(type: MediaType): View {
        // If from equals to, both animators in a set act on the same view at once.
        return when (type) {
            MediaType.VIDEO -> playerView
            MediaType.IMAGE -> imageView
        }
    }
}
