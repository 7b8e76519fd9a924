/*
 * Immutable record tying a zone to a layout, with position and size as doubles.
 */
package com.evdatec.signage.model.composition

data class LayoutZone(
    val id: Int,
    val created_at: String,
    val updated_at: String,
    val org_id: Int,
    val layout_id: Int,
    val zone_id: Int,
    val name: String,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
)
