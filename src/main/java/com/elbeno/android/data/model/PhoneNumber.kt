/*
 * Number record with mutable fields, read by Gson. The keys numberID and created_at map onto id
 * and createdAt; the other fields match their JSON keys by name.
 */
package com.elbeno.android.data.model

import com.google.gson.annotations.SerializedName

data class PhoneNumber(
        @SerializedName("numberID")
        var id: String,
        var number: String,
        var countryCode: String,
        var status: Int,
        var sms: String,
        @SerializedName("created_at")
        var createdAt: Long
)
