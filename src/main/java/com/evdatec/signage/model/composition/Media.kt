/*
 * Immutable media record for an org and user; dimensions, file size, text and colors may be null,
 * but url and tags may not.
 */
package com.evdatec.signage.model.composition

data class Media(
    val id: Int,
    val created_at: String,
    val updated_at: String,
    val deleted_at: String?,
    val org_id: Int,
    val user_id: Int,
    val type: String,
    val title: String,
    val dimensions: String?,
    val file_size: String?,
    val url: String,
    val text: String?,
    val bg_color: String?,
    val text_color: String?,
    val tags: List<String>
)
