/*
 * Pairs a status string with a message string as one immutable value.
 */
package com.evdatec.signage.model

data class RefreshResponse(
    val status: String,
    val message: String
)
