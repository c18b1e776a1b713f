package com.elbeno.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.elbeno.android.stubs.BackendStub
import com.elbeno.android.ui.countries.CountriesActivity
import com.elbeno.android.ui.home.HomeActivity
import com.elbeno.android.ui.purchase.PurchaseActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app the way the README's start does: the backend replacement, the device id, then the launcher. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStub
    lateinit var baseUrl: String

    @Before
    fun startBackend() {
        backend = Host.startBackend()
        // Read once here, so call() keeps reaching the backend even after serve() points the
        // property at another server.
        baseUrl = System.getProperty("api.base.url")
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Counts only requests to serve()'s servers, never the backend's; shared by every server a
     * test starts.
     */
    val calls = AtomicInteger()

    /** What the test's own server answers to every call. */
    @Volatile var answer = ""

    /** A server of the test's own, answering every call with the given body, in place of the backend. */
    fun serve(body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Read on each request, so a test may change the answer while the server runs.
        answer = body
        createContext("/") { exchange ->
            calls.incrementAndGet()
            // Volatile because the handler runs on the server's own thread.
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Port 0 binds any free port; the URL below is built from the port actually bound.
        start()
        System.setProperty("api.base.url", "http://127.0.0.1:${address.port}/")
    }

    fun launchHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    fun homeWithRows(): HomeActivity = launchHome().also { home -> Host.waitFor { Host.rows(home).isNotEmpty() } }

    /** Starts the activity that the given one last started, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): Pair<T, Intent> {
        // Robolectric removes this intent from the started list, so a second follow without a new
        // start finds nothing.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get() to intent
    }

    /** Calls the backend directly, as another client would. */
    fun call(path: String) = URL(baseUrl + "vsim/url/" + path).readText()

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The cast throws if the latest dialog is not a MaterialDialog.
     */
    fun latestDialogMessage(): String = (ShadowDialog.getLatestDialog() as MaterialDialog).view.contentLayout
        .findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    /** Presses home's add button and waits for the country list's rows. */
    fun openCountries(home: Activity): Pair<CountriesActivity, RecyclerView> {
        click(home, R.id.addNumberBtn)
        val (countries, _) = follow(home, CountriesActivity::class.java)
        val list = countries.findViewById<RecyclerView>(R.id.recyclerView)
        // The rows come from the backend off the main thread, so the looper must run until they
        // are laid out.
        Host.waitFor { list.childCount > 0 }
        return countries to list
    }

    /** Goes from home through the country list to the purchase screen of the given row's country. */
    fun openPurchase(home: Activity, row: Int): Pair<PurchaseActivity, Pair<CountriesActivity, Intent>> {
        val (countries, list) = openCountries(home)
        // The row index is a laid-out child's position, so it must be on screen.
        list.getChildAt(row).performClick()
        val (purchase, intent) = follow(countries, PurchaseActivity::class.java)
        return purchase to (countries to intent)
    }
}
