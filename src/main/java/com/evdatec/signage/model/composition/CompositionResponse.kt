/*
 * Wraps a message string together with a list of PublishData entries.
 */
package com.evdatec.signage.model.composition

data class CompositionResponse(
    val message: String,
    val data: List<PublishData>
)
