/*
 * Walks the app's main flows against the backend started in AppTest: the first-start alert, the
 * home list and its reloads, deleting a number, the country list, taking a free number, the
 * billing path and the settings pages. Each test builds activities with Robolectric and moves from
 * screen to screen with follow, because started activities are only recorded, not run.
 * Host.waitFor advances the main looper while calls finish on other threads. The device is
 * device-1, which holds three numbers, unless a test switches to device-2, which holds none.
 */
package com.elbeno.android

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings.Secure
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.elbeno.android.data.storage.Settings
import com.elbeno.android.domain.util.KEY_DELETED_NUMBER_ID
import com.elbeno.android.ui.common.web.WebActivity
import com.elbeno.android.ui.countries.CountriesActivity
import com.elbeno.android.ui.home.HomeActivity
import com.elbeno.android.ui.purchase.PurchaseActivity
import com.elbeno.android.ui.settings.SettingsActivity
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Filter
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class JobsTest : AppTest() {

    /**
     * Returns the text of one view in each visible home row, in list order.
     */
    private fun rowTexts(home: HomeActivity, id: Int) = Host.rows(home).map { Host.text(it, id) }

    @Test
    fun startShowsTheFreeNumberAlertUntilOkIsPressed() {
        assertTrue(RuntimeEnvironment.getApplication() is VNumApp)
        launchHome()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor { !alert.isShowing }

        // Clears the recorded dialogs so that the check below sees only the second launch, which
        // shows none once OK has been pressed.
        ShadowDialog.reset()
        launchHome()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun homeListShowsEachNumberWithItsStatus() {
        val home = homeWithRows()
        assertEquals(listOf("+12025550111", "+442075550112", "+4930555013"), rowTexts(home, R.id.numberView))
        assertEquals(listOf("Success", "Waiting", "Timeout"), rowTexts(home, R.id.statusView))
        assertEquals(listOf("SMS received: Your code is 4821", "Waiting for the SMS", "No SMS came in time"),
            rowTexts(home, R.id.descriptionView))
        assertEquals(listOf(R.drawable.phone_status_success, R.drawable.phone_status_waiting, R.drawable.phone_status_timeout),
            Host.rows(home).map { shadowOf(it.findViewById<View>(R.id.statusView).background).createdFromResId })
        assertEquals(listOf(R.drawable.flag_us, R.drawable.flag_gb, R.drawable.flag_de),
            Host.rows(home).map { shadowOf(it.findViewById<ImageView>(R.id.flagView).drawable).createdFromResId })
        // The close button is hidden only on the timed-out row.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            Host.rows(home).map { it.findViewById<View>(R.id.closeBtn).visibility })
        // The hint shows while the device holds a timed-out number. It is hidden for device-2 and
        // once the free take has replaced that number.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.takeFreeView).visibility)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.emptyView).visibility)
    }

    /** The home screen of a device that holds no numbers, once its empty view shows. */
    private fun homeOfADeviceWithNoNumbers(): HomeActivity {
        // Changes the id after AppTest's setup. The backend's getOrPut gives an unknown device an
        // empty list.
        Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Secure.ANDROID_ID, "device-2")
        val home = launchHome()
        Host.waitFor { home.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        return home
    }

    @Test
    fun homeShowsTheEmptyViewForADeviceWithNoNumbers() {
        val home = homeOfADeviceWithNoNumbers()
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.takeFreeView).visibility)
    }

    @Test
    fun homeListReloadsEveryTenSecondsAndOnPull() {
        val home = homeWithRows()
        // Marks number 12, row 1, as timed out in the backend. The list changes only after the
        // ten-second reload runs on the advanced clock.
        call("vi3131.php?deviceID=device-1&numberID=12")
        shadowOf(home.mainLooper).idleFor(Duration.ofSeconds(10))
        Host.waitFor { rowTexts(home, R.id.statusView)[1] == "Timeout" }

        call("vi3131.php?deviceID=device-1&numberID=11")
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The widget calls its listener at the end of a pull's animation, which Robolectric doesn't draw.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Also waits for the spinner to stop, so the pull is known to have finished its load.
        Host.waitFor { rowTexts(home, R.id.statusView)[0] == "Timeout" && !swipe.isRefreshing }
    }

    @Test
    fun deleteReleasesTheNumberAndClosesTheDialogOnceItsStatusChanged() {
        // An id still stored from before a restart, whose number has timed out since, is dropped.
        Settings().setString(KEY_DELETED_NUMBER_ID, "13")
        // Number 13 is already timed out, so loading home drops the stored id.
        val home = homeWithRows()
        assertFalse(KEY_DELETED_NUMBER_ID in Settings())
        // Deletes number 12. The backend sets its status to -1. The progress dialog closes and the
        // key is cleared only when a reload shows Timeout.
        Host.rows(home)[1].findViewById<View>(R.id.closeBtn).performClick()
        Host.waitFor { rowTexts(home, R.id.statusView)[1] == "Timeout" }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ProgressDialog && shadowOf(dialog).hasBeenDismissed())
        assertFalse(KEY_DELETED_NUMBER_ID in Settings())
    }

    @Test
    fun aDeleteStillWaitingPollsOnceASecondAndLeavesNoDialogOpen() {
        // Every call, the delete included, gets this body, so number 12 keeps waiting until the
        // answer is changed.
        val waiting = """{"response":"1","nums":[{"numberID":"12","number":"+442075550112","countryCode":"GB","status":0,"sms":""}]}"""
        val server = serve(waiting)
        val home = homeWithRows()
        val progress = { ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>() }
        // Tapped twice: each answer opens the progress dialog while the number still waits.
        for (tap in 1..2) {
            Host.rows(home)[0].findViewById<View>(R.id.closeBtn).performClick()
            // Each tap opens one more progress dialog, so the count after tap n is n.
            Host.waitFor { progress().size == tap }
        }
        // Twenty seconds while the number still waits: one call a second at most.
        calls.set(0)
        // 200 steps of 100 ms make 20 s of looper time. The short real sleeps let answers arrive.
        // 20 polls plus one already in flight give the bound of 21.
        repeat(200) { shadowOf(home.mainLooper).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
        assertTrue(calls.get() <= 21)
        // The next poll sees Timeout, and neither progress dialog may still be showing.
        answer = waiting.replace("\"status\":0", "\"status\":-1")
        Host.waitFor { rowTexts(home, R.id.statusView) == listOf("Timeout") }
        assertTrue(progress().none { it.isShowing })
        server.stop(0)
    }

    @Test
    fun countriesListShowsTheBackendsCountriesAndCloses() {
        val home = homeWithRows()
        val (countries, list) = openCountries(home)
        assertEquals(4, list.childCount)
        val rows = (0 until 4).map { list.getChildAt(it) }
        assertEquals(listOf("United States   +1", "United Kingdom   +44", "Germany   +49", "France   +33"),
            rows.map { it.findViewById<TextView>(R.id.nameView).text.toString() })
        // France shows 0, the country that the sold-out purchase test uses.
        assertEquals(listOf("3 numbers available", "1 number available", "2 numbers available", "0 numbers available"),
            rows.map { it.findViewById<TextView>(R.id.descriptionView).text.toString() })
        click(countries, R.id.closeBtn)
        assertTrue(countries.isFinishing)
    }

    @Test
    fun takingAFreeNumberClosesBothScreensAndShowsTheNewNumber() {
        val log = ConcurrentLinkedQueue<String>()
        // The logger is shared across the JVM, so its filter collects every OkHttp message here
        // and is removed at the end.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { filter = Filter { log.add(it.message) } }
        val home = homeWithRows()
        val (purchase, intents) = openPurchase(home, 0)
        assertEquals("Take free", purchase.findViewById<TextView>(R.id.purchaseBtn).text.toString())
        assertEquals("+1-xxxxx-xxxx", purchase.findViewById<TextView>(R.id.countryCodeView).text.toString())

        // With the free token, the backend removes timed-out number 13, lowers the country's
        // quantity and takes id 14. It then appends "+1" + "55500" + "14" with status 0, which
        // gives rows Success, Waiting, Waiting.
        click(purchase, R.id.purchaseBtn)
        Host.waitFor { purchase.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).resultCode)
        val countries = intents.first
        // Robolectric doesn't pass results back, so purchase's OK is handed to the countries
        // screen, which then finishes with OK itself.
        shadowOf(countries).receiveResult(intents.second, Activity.RESULT_OK, null)
        assertTrue(countries.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(countries).resultCode)

        // Home gets the countries screen's OK the same way, which makes it reload the list.
        shadowOf(home).receiveResult(Intent(home, CountriesActivity::class.java), Activity.RESULT_OK, null)
        Host.waitFor { rowTexts(home, R.id.statusView) == listOf("Success", "Waiting", "Waiting") }
        assertEquals("+15550014", rowTexts(home, R.id.numberView)[2])
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.takeFreeView).visibility)
        // No call, with its device id, token or answer, goes to the log.
        assertEquals(listOf<String>(), log.toList())
        okHttpLog.filter = null
    }

    @Test
    fun withoutAFreeTokenThePurchaseGoesToBillingAndBuysNothing() {
        // Device-2 holds no timed-out number, so no free take is offered and the button reads
        // Purchase.
        val home = homeOfADeviceWithNoNumbers()
        val (purchase, _) = openPurchase(home, 2)
        assertEquals("Purchase", purchase.findViewById<TextView>(R.id.purchaseBtn).text.toString())
        click(purchase, R.id.purchaseBtn)
        // Five seconds of looper time without a store never connect the billing client.
        shadowOf(purchase.mainLooper).idleFor(Duration.ofSeconds(5))
        assertFalse(purchase.isFinishing)
        // The real billing client was started and, with no store here, never became ready.
        val billing = PurchaseActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        assertFalse((billing.get(purchase) as BillingClient).isReady)
        // Device-2's list is still empty, so nothing was bought.
        assertTrue(call("vi2466.php?deviceID=device-2").contains("\"nums\":[]"))
    }

    @Test
    fun settingsOpenTheWebPagesAndTheContactMail() {
        val home = homeWithRows()
        click(home, R.id.settingsBtn)
        val (settings, _) = follow(home, SettingsActivity::class.java)

        click(settings, R.id.howToUseBtn)
        val (howTo, _) = follow(settings, WebActivity::class.java)
        assertEquals("How to use", howTo.supportActionBar!!.title)
        assertEquals("http://api.example/app/frontAndroid/howtouse_VI.html",
            shadowOf(howTo.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The up button and back both finish a WebActivity.
        shadowOf(howTo).clickMenuItem(android.R.id.home)
        assertTrue(howTo.isFinishing)

        click(settings, R.id.userAgreementBtn)
        val (agreement, _) = follow(settings, WebActivity::class.java)
        assertEquals("User agreement", agreement.supportActionBar!!.title)
        agreement.onBackPressed()
        assertTrue(agreement.isFinishing)

        click(settings, R.id.contactBtn)
        // Contact starts a chooser that wraps a SENDTO mail whose text carries the device id.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(Host.DEVICE_ID))

        click(settings, R.id.closeBtn)
        assertTrue(settings.isFinishing)
    }
}
