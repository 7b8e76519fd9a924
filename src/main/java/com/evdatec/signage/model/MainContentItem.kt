/*
 * One main-content entry from JSON: content string, integer duration, fit mode, a Transition and a
 * type.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class MainContentItem(
    @SerializedName("content") val content: String,
    @SerializedName("duration") val duration: Int,
    @SerializedName("fit") val fit: String,
    @SerializedName("transition") val transition: Transition,
    @SerializedName("type") val type: String
)
