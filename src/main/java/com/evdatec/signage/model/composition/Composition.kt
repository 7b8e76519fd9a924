/*
 * Immutable record of a named composition that joins a layout to the zones filling it.
 */
package com.evdatec.signage.model.composition

data class Composition(
    val id: Int,
    val created_at: String,
    val updated_at: String,
    val name: String,
    val org_id: Int,
    val user_id: Int,
    val layout_id: Int,
    val layout: Layout,
    val compositionZones: List<CompositionZone>
)
