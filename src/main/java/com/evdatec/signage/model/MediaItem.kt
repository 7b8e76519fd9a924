/*
 * Couples a content type and effect with a Config, read under key config.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class MediaItem(
    @SerializedName("content_type") val contentType: String,
    @SerializedName("effect") val effect: String,
    val config: Config


)
