/*
 * Pairs one media item with an integer duration inside a composition zone.
 */
package com.evdatec.signage.model.composition

data class CompositionMedia(
    val id: Int,
    val duration: Int,
    val media: Media
)
