/*
 * Immutable record pairing a composition with optional timing, type and schedule strings.
 */
package com.evdatec.signage.model.composition

data class PublishData(
    val publishId: Int,
    val startTime: String?,
    val endTime: String?,
    val type: String?,
    val composition: Composition,
    val scheduleDates: String?
)
