package com.elbeno.android.utilities

import android.content.Context
import com.elbeno.android.data.storage.Settings

/**
 * App-wide access to the same preferences file that Settings wraps.
 */
object Prefs {

    /**
     * Reading or writing before initPrefs has run throws UninitializedPropertyAccessException.
     */
    private lateinit var mSettings: Settings

    @Suppress("UNUSED_PARAMETER")
    fun initPrefs(context: Context) {
        mSettings = Settings()
    }

    fun getBoolean(key: String, defValue: Boolean) = mSettings.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = mSettings.setBoolean(key, value)
}
