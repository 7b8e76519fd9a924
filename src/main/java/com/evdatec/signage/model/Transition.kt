/*
 * Nests an End and a Start under the JSON keys end and start, so Gson builds both when parsing.
 */
package com.evdatec.signage.model

import com.google.gson.annotations.SerializedName

data class Transition(
    @SerializedName("end")
    val end: End,
    @SerializedName("start")
    val start: Start
)
