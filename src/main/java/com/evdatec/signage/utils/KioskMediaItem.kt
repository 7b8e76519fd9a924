/*
 * Media items for the slideshow, one subclass per kind. Each is tied to a file and carries an
 * optional animation override and a duration.
 */
package com.evdatec.signage.utils

import java.io.File

/**
 * Represents a media item for the kiosk slideshow.
 * Every item can optionally specify an animation override and a duration.
 */
sealed class KioskMediaItem(
    val file: File,
    val animationOverride: AnimationEffect? = null,
    val duration: Int? = 0,
    val effect: String? = "",
    // The remote address as given: File(url) folds its "//" into "/".
    val url: String = file.path
) {
    /**
     * Only Image passes an effect; the other kinds keep the empty default.
     */
    class Image(
        file: File,
        animationOverride: AnimationEffect? = null,
        duration: Int? = 0,
        effect: String? = "",
        url: String = file.path
    ) : KioskMediaItem(file, animationOverride, duration, effect, url)


    class Video(
        file: File,
        animationOverride: AnimationEffect? = null,
        duration: Int? = 0,
        url: String = file.path
    ) : KioskMediaItem(file, animationOverride, duration, url = url)

    /**
     * Only Pdf defaults to a duration of 5 and takes no null; the others default to 0.
     */
    class Pdf(
        file: File,
        animationOverride: AnimationEffect? = null,
        duration: Int = 5
    ) : KioskMediaItem(file, animationOverride, duration)

    class Link(
        file: File,
        animationOverride: AnimationEffect? = null,
        duration: Int? = 0
    ) : KioskMediaItem(file, animationOverride, duration)
}
