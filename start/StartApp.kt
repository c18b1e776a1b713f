/*
 * The README's start: does the host's part for the app under Robolectric. It starts the backend
 * replacement from stubs/ on a free loopback port, points the base URL setting at it, sets the
 * device's id, then starts the Application and the launcher HomeActivity and prints what the home
 * screen shows. The tests start the app through the same Host.
 */
package com.elbeno.android

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbeno.android.stubs.BackendStub
import com.elbeno.android.ui.home.HomeActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    const val DEVICE_ID = "device-1"

    /** Starts the backend replacement and points the app's base URL setting at it. */
    fun startBackend(): BackendStub {
        // The path is relative, so this must run from the project's root directory.
        val backend = BackendStub(File("stubs/backend.json"))
        // Set before any activity is built, so the app's first call goes to the local server.
        System.setProperty("api.base.url", backend.start())
        // The backend keeps numbers per device id; device-1 is the one its data holds numbers for.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        return backend
    }

    /**
     * Runs the main looper, its clock kept near real time, until the condition holds, while calls
     * finish on their own threads.
     */
    fun waitFor(condition: () -> Boolean) {
        // Ten seconds of wall-clock time in all.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Advancing 10 ms and sleeping 10 ms per round keeps timers such as the 10 s reload
            // near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            // The condition is checked before the deadline, so one holding at the last round still
            // passes; otherwise IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun rows(home: HomeActivity): List<View> {
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the laid-out children, not every item in the adapter.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Host.startBackend()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Host.waitFor { Host.rows(home).isNotEmpty() }
        for (row in Host.rows(home)) {
            println(listOf(R.id.numberView, R.id.statusView, R.id.descriptionView).joinToString("  |  ") { Host.text(row, it) })
        }
        println("take-free hint shown: " + (home.findViewById<View>(R.id.takeFreeView).visibility == View.VISIBLE))
        // Not reached if anything above throws, leaving the server running.
        backend.stop()
    }
}
