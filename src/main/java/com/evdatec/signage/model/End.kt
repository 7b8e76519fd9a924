/*
 * Gson model pairing an integer duration with a type string.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class End(
    @SerializedName("duration") val duration: Int,
    @SerializedName("type") val type: String
)
