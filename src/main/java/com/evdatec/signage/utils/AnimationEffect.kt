/*
 * Pairs an enter and an exit animation resource for each transition effect.
 */
package com.evdatec.signage.utils

import com.evdatec.signage.R

enum class AnimationEffect(val inResId: Int, val outResId: Int) {
    FADE(R.anim.fade_in, R.anim.fade_out)
}
