/*
 * Describes one file by path, type and duration; any field may be null, and duration is text.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class FilesNew(
    @SerializedName("path") val path: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("duration") val duration: String? = null
)
