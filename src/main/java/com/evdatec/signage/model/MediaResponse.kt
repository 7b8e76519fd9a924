/*
 * Response envelope pairing a message string with the MediaContent under data.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class MediaResponse(
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: MediaContent
)
