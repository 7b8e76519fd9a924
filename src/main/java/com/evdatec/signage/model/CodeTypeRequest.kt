/*
 * Carries the registration code sent to screen_verify.
 */
package com.evdatec.signage.model

data class CodeTypeRequest(
    val code: String
)
