/*
 * Groups a code, composition_id and total_hours, all held as strings, hours included.
 */
package com.evdatec.signage.model

data class ScreenReportRequest(
    val code: String,
    val composition_id : String,
    val total_hours : String
)
