/*
 * Named layout record that carries both its layout_type_id and the full LayoutType object.
 */
package com.evdatec.signage.model.composition

data class Layout(
    val id: Int,
    val created_at: String,
    val updated_at: String,
    val org_id: Int,
    val created_by: Int,
    val name: String,
    val layout_type_id: Int,
    val layoutType: LayoutType
)
