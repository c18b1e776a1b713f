/*
 * Checks how the app reports failures: an error code from a server answering one fixed body, a
 * refused connection, a missing network and a sold-out country. Each test starts from AppTest's
 * backend. serve then points the base URL at the test's own server, so any activity launched
 * afterwards calls that server.
 */
package com.elbeno.android

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ErrorsTest : AppTest() {

    private fun serveCode(code: String) = serve("""{"response":"$code"}""")

    /**
     * Times out after Host.waitFor's ten seconds if no MaterialDialog with a matching message
     * appears.
     */
    private fun waitForErrorDialog(message: (String) -> Boolean) = Host.waitFor {
        ShadowDialog.getLatestDialog() is MaterialDialog && message(latestDialogMessage())
    }

    @Test
    fun eachBackendErrorCodeShowsItsDialog() {
        val texts = mapOf("0" to "Unexpected server error", "2" to "The request was refused",
            "3" to "Please try again", "4" to "Please wait and try again later")
        // Each code gets a new server and a new home screen, because serve moves the base URL to
        // the new server's port.
        for ((code, text) in texts) {
            val server = serveCode(code)
            launchHome()
            waitForErrorDialog { it == text }
            val title = ShadowDialog.getLatestDialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)
            assertEquals("Error", title.text.toString())
            server.stop(0)
        }
    }

    @Test
    fun aFailedCallShowsItsMessage() {
        // The base URL still names the stopped port, so the call fails and its message carries the
        // loopback address.
        backend.stop()
        launchHome()
        waitForErrorDialog { it.contains("127.0.0.1") }
    }

    @Test
    fun withNoNetworkAToastShowsAndNoRequestRuns() {
        val server = serveCode("1")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val home = launchHome()
        shadowOf(home.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        // Only the test server's handler counts calls, so zero here means the app never sent a
        // request.
        assertEquals(0, calls.get())
        server.stop(0)
    }

    @Test
    fun takingASoldOutCountryShowsTheErrorAndKeepsThePurchaseOpen() {
        val home = homeWithRows()
        // Row 3 is France, with a quantity of 0, so the backend's purchase returns "3" before it
        // touches the device's numbers.
        val (purchase, _) = openPurchase(home, 3)
        click(purchase, R.id.purchaseBtn)
        waitForErrorDialog { it == "Please try again" }
        shadowOf(purchase.mainLooper).idleFor(Duration.ofSeconds(2))
        assertFalse(purchase.isFinishing)
        // The device's timed-out number is still listed, so nothing was replaced.
        assertTrue(call("vi2466.php?deviceID=device-1").contains("\"status\":-1"))
    }
}
