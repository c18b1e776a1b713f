/*
 * Reply to getNumbers, holding a response string, the device's numbers and its credit count.
 */
package com.elbeno.android.data.api.response

import com.elbeno.android.data.model.PhoneNumber

data class GetNumbersResponse(
    val response: String,
    val nums: List<PhoneNumber>,
    val credit: Int
)
