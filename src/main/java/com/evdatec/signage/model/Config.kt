/*
 * Holds display settings for one media item, read by Gson from JSON whose snake_case keys map to
 * camelCase properties through @SerializedName.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so absent keys stay null; size, speed and
 * frequency values arrive as text for callers to parse.
 */
data class Config(

    @SerializedName("files") val files: List<FilesNew>? = null,
    val blink: String? = null,
    val content: String? = null,
    @SerializedName("font_size") val fontSize: String? = null,
    @SerializedName("end_effect") val endEffect: String? = null,
    @SerializedName("font_color") val fontColor: String? = null,
    @SerializedName("font_family") val fontFamily: String? = null,
    @SerializedName("scroll_speed") val scrollSpeed: String? = null,
    @SerializedName("start_effect") val startEffect: String? = null,
    @SerializedName("blink_frequency") val blinkFrequency: String? = null,
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("scroll_direction") val scrollDirection: String? = null
)
