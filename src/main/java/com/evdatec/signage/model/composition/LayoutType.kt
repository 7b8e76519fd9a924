/*
 * Layout type record whose dimensions are kept as a plain string.
 */
package com.evdatec.signage.model.composition

data class LayoutType(
    val id: Int,
    val created_at: String,
    val updated_at: String,
    val org_id: Int,
    val type: String,
    val dimensions: String
)
