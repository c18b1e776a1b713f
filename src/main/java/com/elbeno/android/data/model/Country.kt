/*
 * Country entry that can be passed in a Parcel, with Gson mapping the JSON keys country_code,
 * country_phone_code and qty onto Kotlin names.
 */
package com.elbeno.android.data.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Country(
    val name: String,
    @SerializedName("country_code")
    val countryCode: String,
    @SerializedName("country_phone_code")
    val countryPhoneCode: String,
    @SerializedName("qty")
    val count: Int
): Parcelable
