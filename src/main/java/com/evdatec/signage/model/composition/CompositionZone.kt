/*
 * Links one layout zone to the ordered list of media it holds.
 */
package com.evdatec.signage.model.composition

data class CompositionZone(
    val id: Int,
    val layoutZone: LayoutZone,
    val compositionMedias: List<CompositionMedia>
)
