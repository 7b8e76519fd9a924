/*
 * Top-level content record holding an id, timestamps, a transition, a type, main media items and
 * ticker text entries.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class MediaContent(
    @SerializedName("id") val id: Int,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("updatedAt") val updatedAt: String,
    @SerializedName("transition") val transition: Transition,
    @SerializedName("type") val type: String,
    @SerializedName("main_content") val mainContent: List<MainContentItem>,
    @SerializedName("text_content") val textContent: List<TickerContent>
)
