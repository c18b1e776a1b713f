package com.elbeno.android

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ErrorsTest : AppTest() {

    private val calls = AtomicInteger()

    /** A server of the test's own, answering every call with the given code, in place of the backend. */
    private fun serve(code: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            calls.incrementAndGet()
            val body = """{"response":"$code"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        System.setProperty("api.base.url", "http://127.0.0.1:${address.port}/")
    }

    private fun waitForErrorDialog(message: (String) -> Boolean) = Host.waitFor {
        ShadowDialog.getLatestDialog() is MaterialDialog && message(latestDialogMessage())
    }

    @Test
    fun eachBackendErrorCodeShowsItsDialog() {
        val texts = mapOf("0" to "Unexpected server error", "2" to "The request was refused",
            "3" to "Please try again", "4" to "Please wait and try again later")
        for ((code, text) in texts) {
            val server = serve(code)
            launchHome()
            waitForErrorDialog { it == text }
            val title = ShadowDialog.getLatestDialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)
            assertEquals("Error", title.text.toString())
            server.stop(0)
        }
    }

    @Test
    fun aFailedCallShowsItsMessage() {
        backend.stop()
        launchHome()
        waitForErrorDialog { it.contains("127.0.0.1") }
    }

    @Test
    fun withNoNetworkAToastShowsAndNoRequestRuns() {
        val server = serve("1")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val home = launchHome()
        shadowOf(home.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        assertEquals(0, calls.get())
        server.stop(0)
    }

    @Test
    fun takingASoldOutCountryShowsTheErrorAndKeepsThePurchaseOpen() {
        val home = homeWithRows()
        val (purchase, _) = openPurchase(home, 3)
        click(purchase, R.id.purchaseBtn)
        waitForErrorDialog { it == "Please try again" }
        shadowOf(purchase.mainLooper).idleFor(Duration.ofSeconds(2))
        assertFalse(purchase.isFinishing)
        assertTrue(call("vi2466.php?deviceID=device-1").contains("\"status\":-1"))
    }
}
