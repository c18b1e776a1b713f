/*
 * A shared base for view models that builds its own Retrofit ApiService in init and gives screens
 * three LiveEvent streams to observe: progress, error text and error string resource. Subclasses
 * report a failed call through handleResponseError with a known code string, or through
 * handleExceptionError with a throwable. Each maps the failure onto one error stream with
 * postValue, so both may be called from a background thread. The base URL comes from the
 * api.base.url system property when it is set, and from API_BASE_URL otherwise.
 */
package com.elbeno.android.ui.common.base

import android.content.pm.ApplicationInfo
import androidx.lifecycle.ViewModel
import com.hadilq.liveevent.LiveEvent
import com.elbeno.android.R
import com.elbeno.android.VNumApp
import com.elbeno.android.data.api.ApiService
import com.elbeno.android.domain.util.API_BASE_URL
import com.elbeno.android.domain.util.RESPONSE_ERROR_REQUEST
import com.elbeno.android.domain.util.RESPONSE_ERROR_TRY_AGAIN
import com.elbeno.android.domain.util.RESPONSE_ERROR_UNEXPECTED
import com.elbeno.android.domain.util.RESPONSE_ERROR_WAIT
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseViewModel : ViewModel() {
    val progressData = LiveEvent<Boolean>()
    val errorDataText = LiveEvent<String>()
    val errorDataResource = LiveEvent<Int>()

    /**
     * Assigned once in the init block below, so every subclass instance owns its own client and
     * service.
     */
    val apiService: ApiService

    // ------------------------- Error handling ------------------------------------------------------------------ \\

    protected fun handleResponseError(error: String) {
        // Codes other than these four constants match no branch and post nothing, so the screen
        // shows no error for them.
        when (error) {
            RESPONSE_ERROR_UNEXPECTED -> errorDataResource.postValue(R.string.error_api_unexpected)
            RESPONSE_ERROR_REQUEST -> errorDataResource.postValue(R.string.error_api_request)
            RESPONSE_ERROR_TRY_AGAIN -> errorDataResource.postValue(R.string.error_api_try_again)
            RESPONSE_ERROR_WAIT -> errorDataResource.postValue(R.string.error_api_wait)
        }
    }

    /**
     * The throwable's message goes out as text as is; a throwable without a message posts an empty
     * text, as the error dialog takes no null.
     */
    protected fun handleExceptionError(error: Throwable) {
        error.printStackTrace()
        errorDataText.postValue(error.message ?: "")
    }

    init {
        // All four timeouts are 300 seconds; callTimeout bounds the whole call, so a slow but
        // steady response still ends after five minutes.
        val okHttpClient =
            OkHttpClient.Builder().callTimeout(300, TimeUnit.SECONDS).connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS).writeTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(
                    // Calls carry the device id and the purchase token, so only a debuggable build logs them.
                    if (VNumApp.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                        HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()

        // Whichever base URL is used must end in a slash, or Retrofit's build throws; the system
        // property lets a test run point calls elsewhere without a code change.
        apiService = Retrofit.Builder().client(okHttpClient).addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("api.base.url", API_BASE_URL))
            .build().create(ApiService::class.java)
    }
}
