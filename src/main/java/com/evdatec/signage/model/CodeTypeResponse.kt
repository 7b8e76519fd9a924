/*
 * Server reply carrying a status, a message and a product type.
 */
package com.evdatec.signage.model

data class CodeTypeResponse(
    val status: String,
    val message: String,
    val product_type: String,
)
