/*
 * Bundles a code, token and authKey into one immutable value object.
 */
package com.evdatec.signage.model

data class RefreshRequest(
    val code: String,
    val token: String,
    val authKey: String
)
