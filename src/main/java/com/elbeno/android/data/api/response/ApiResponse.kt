/*
 * Reply body for purchaseNumber and deleteNumber, which carries only a response string.
 */
package com.elbeno.android.data.api.response

data class ApiResponse(
    val response: String
)
