/*
 * Fetches the country list on an IO coroutine and hands it to observers once, turning progress on
 * before the request and off whether it succeeds or fails.
 */
package com.elbeno.android.ui.countries

import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.elbeno.android.data.model.Country
import com.elbeno.android.ui.common.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CountriesViewModel : BaseViewModel() {
    val countriesData = LiveEvent<List<Country>>()

    fun getCountries() {
        progressData.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val countries = apiService.getCountries()
                // postValue is needed because this runs on an IO thread, not the main thread.
                countriesData.postValue(countries)
            } catch (e: Exception) {
                handleExceptionError(e)
            } finally {
                progressData.postValue(false)
            }
        }
    }

}
