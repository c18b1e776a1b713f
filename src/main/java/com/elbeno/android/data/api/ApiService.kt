/*
 * Retrofit interface of suspend GET calls. It fetches the country list and lists a device's
 * numbers with its credit. It also buys a number for a country using a token and deletes a number
 * by its ID. Each call sends its arguments as query parameters.
 */
package com.elbeno.android.data.api

import com.elbeno.android.data.api.response.ApiResponse
import com.elbeno.android.data.api.response.GetNumbersResponse
import com.elbeno.android.data.model.Country

import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    @GET("/vsim/url/vi6310.php")
    suspend fun getCountries(): List<Country>

    /**
     * os defaults to "and", so callers need to pass only deviceId.
     */
    @GET("/vsim/url/vi2466.php")
    suspend fun getNumbers(
        @Query("deviceID") deviceId: String,
        @Query("os") os: String = "and"
    ): GetNumbersResponse

    @GET("/vsim/url/vi3282.php")
    suspend fun purchaseNumber(
            @Query("deviceID") deviceId: String,
            @Query("countryCode") countryCode: String,
            @Query("token") token: String
    ): ApiResponse

    @GET("/vsim/url/vi3131.php")
    suspend fun deleteNumber(
            @Query("deviceID") deviceId: String,
            @Query("numberID") numberId: String
    ): ApiResponse
}
