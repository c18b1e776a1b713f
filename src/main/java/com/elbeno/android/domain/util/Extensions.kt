/*
 * Adds UI helpers on Context, Activity, String and ImageView: OK-only MaterialDialog dialogs,
 * toasts, a connectivity check that gates a request, device id lookup, the success check for
 * response codes, and flag images looked up by name. The resource-id overloads resolve their text
 * and pass it to the String versions. bindDefaultErrorObservers ties a BaseViewModel's two error
 * streams to error dialogs.
 */
package com.elbeno.android.domain.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.elbeno.android.R
import com.elbeno.android.ui.common.base.BaseViewModel
import java.util.Locale

fun Context.dialog(
    @StringRes titleResId: Int,
    @StringRes messageResId: Int,
    callback: (() -> Unit)? = null
): MaterialDialog {
    return dialog(getString(titleResId), getString(messageResId), callback)
}

fun Context.dialog(
    title: String,
    message: String,
    callback: (() -> Unit)? = null
): MaterialDialog {
    return MaterialDialog(this).show {
        title(text = title)
        message(text = message)
        // The callback runs only from this button, after the dialog is dismissed.
        positiveButton(R.string.ok) {
            it.dismiss()
            callback?.invoke()
        }
    }
}

fun Context.errorDialog(@StringRes messageResId: Int) {
    dialog(R.string.error, messageResId)
}

fun Context.errorDialog(message: String) {
    dialog(getString(R.string.error), message)
}

fun Context.toast(text: String?) {
    Toast.makeText(this, text ?: "", Toast.LENGTH_SHORT).show()
}

fun Context.toast(@StringRes text: Int) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, which counts as unavailable.
    return activeNetwork != null && activeNetwork.isConnected
}

/**
 * The request runs at once on the caller's thread; when offline it is dropped and a toast is
 * shown.
 */
fun Context.requestWithNetwork(request: () -> Unit) {
    if (isNetworkAvailable()) {
        request.invoke()
    } else {
        toast(R.string.error_common_network_unavailable)
    }
}

fun getDeviceId(context: Context): String? {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

fun String.isSuccessful() = this == RESPONSE_SUCCESS

fun Activity.bindDefaultErrorObservers(owner: LifecycleOwner, viewModel: BaseViewModel) {
    viewModel.errorDataText.observe(owner, Observer { error -> errorDialog(error) })
    viewModel.errorDataResource.observe(owner, Observer { error -> errorDialog(error) })
}

fun ImageView.setFlagForCountryCode(countryCode: String) {
    // Country code US looks up drawable flag_us; Locale.US keeps lowercasing independent of the
    // device locale, and getIdentifier yields 0 when no such drawable exists.
    setImageResource(context.resources.getIdentifier(
        "flag_${countryCode.toLowerCase(Locale.US)}", "drawable", context.packageName
    ))
}
