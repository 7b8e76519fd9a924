/*
 * Pairs an integer duration with a type string, read from JSON keys duration and type.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class Start(
    @SerializedName("duration")
    val duration: Int,
    @SerializedName("type")
    val type: String
)
