/*
 * Maps a JSON object with snake_case keys such as bg_color onto camelCase properties through
 * Gson's SerializedName, keeping every value, duration included, as a string.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class TickerContent(
    @SerializedName("content")
    val content: String,
    @SerializedName("bg_color")
    val bgColor: String,
    @SerializedName("duration")
    val duration: String,
    @SerializedName("text_color")
    val textColor: String,
    @SerializedName("layout")
    val layout: String,
    @SerializedName("mode")
    val mode: String
)
