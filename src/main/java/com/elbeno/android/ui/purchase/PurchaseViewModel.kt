/*
 * Sends a number purchase request on the IO dispatcher and reports the outcome through posted
 * values: a progress flag raised before the call and cleared in finally, and a true or false
 * purchase result.
 */
package com.elbeno.android.ui.purchase

import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.elbeno.android.domain.util.isSuccessful
import com.elbeno.android.ui.common.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchaseViewModel : BaseViewModel() {

    val purchaseData = LiveEvent<Boolean>()

    fun purchaseNumber(deviceId: String, countryCode: String, token: String) {
        // show progress
        progressData.postValue(true)

        // Every update uses postValue because this block runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.purchaseNumber(deviceId, countryCode, token)

                if (response.response.isSuccessful()) {
                    purchaseData.postValue(true)
                } else {
                    purchaseData.postValue(false)
                    handleResponseError(response.response)
                }
            } catch (e: Exception) {
                // An exception posts nothing to purchaseData, so observers only see progress turn
                // off.
                handleExceptionError(e)
            } finally {
                // hide progress
                progressData.postValue(false)
            }
        }
    }
}
