/*
 * Loads and deletes a device's phone numbers through apiService on the IO dispatcher and hands the
 * results to the UI through LiveEvent fields. Failed responses and exceptions go to the shared
 * BaseViewModel handlers.
 */
package com.elbeno.android.ui.home

import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.elbeno.android.data.model.PhoneNumber
import com.elbeno.android.domain.util.RESPONSE_ERROR_REQUEST
import com.elbeno.android.domain.util.isSuccessful
import com.elbeno.android.ui.common.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeViewModel: BaseViewModel() {

    val numbersData = LiveEvent<List<PhoneNumber>>()
    val deleteNumberData = LiveEvent<Pair<String, Boolean>>()

    fun getNumbers(deviceId: String, showProgress: Boolean) {
        // The spinner is shown only when showProgress is true. The finally block hides it in that
        // same case after success, failure or exception, so a silent refresh never touches
        // progressData.
        if (showProgress) {
            progressData.postValue(true)
        }
        // The work runs off the main thread, so every update uses postValue.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getNumbers(deviceId)
                if (response.response.isSuccessful()) {
                    numbersData.postValue(response.nums)
                } else{
                    handleResponseError(response.response)
                }
            } catch (e: Exception) {
                handleExceptionError(e)
            } finally {
                if (showProgress) {
                    progressData.postValue(false)
                }
            }
        }
    }

    /**
     * With notify = false, nothing is posted, not even errors.
     */
    fun deleteNumber(deviceId: String, numberId: String, notify: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.deleteNumber(deviceId, numberId)
                // RESPONSE_ERROR_REQUEST is treated like success, and the posted pair always
                // carries true.
                if (response.response.isSuccessful() || response.response == RESPONSE_ERROR_REQUEST) {
                    if (notify) {
                        deleteNumberData.postValue(numberId to true)
                    }
                } else {
                    if (notify) {
                        handleResponseError(response.response)
                    }
                }

            } catch (e: Exception) {
                if (notify) {
                    handleExceptionError(e)
                }
            }
        }
    }
}
