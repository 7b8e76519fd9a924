/*
 * Schedule payload that Gson builds from the composition JSON cut out of a push message, using the
 * snake_case keys named in SerializedName.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class CompositionData(
    @SerializedName("schedule_id") val scheduleId: Long,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("composition_id") val compositionId: Long,
    @SerializedName("composition_name") val compositionName: String,
    @SerializedName("layout_id") val layoutId: Long,
    @SerializedName("layout_name") val layoutName: String,
    @SerializedName("layout_type") val layoutType: String,
    @SerializedName("mode") val mode: String,
    @SerializedName("composition_zones") val compositionZones: List<CompositionZone>
)
