/*
 * Stores the running Application in a static property and initializes Prefs when the process
 * starts.
 */
package com.elbeno.android

import android.app.Application

import com.elbeno.android.utilities.Prefs

class VNumApp: Application() {

    companion object {
        lateinit var instance: VNumApp
            private set
    }

    override fun onCreate() {

        super.onCreate()
        // Assigned before Prefs.initPrefs runs; reading instance before onCreate throws, since it
        // is lateinit.
        instance = this

        // Initialize Shared Preferences
        Prefs.initPrefs(this)
    }
}
