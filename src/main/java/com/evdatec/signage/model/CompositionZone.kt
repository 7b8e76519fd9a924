/*
 * One screen region with its position, size and media; a TEXT content type is stored separately.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class CompositionZone(
    @SerializedName("zone_id") val zoneId: Long,
    @SerializedName("zone_name") val zoneName: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val media: MediaItem
)
