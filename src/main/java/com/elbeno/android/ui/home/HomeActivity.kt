/*
 * Shows the device's phone numbers and keeps them current by re-posting one refresh runnable on a
 * main-thread Handler after each load and each result. Each new list updates mToken and the views.
 * handleStatus then either polls sooner while a deleted number is still waiting or reschedules the
 * normal refresh. Deleting a number and returning from a successful purchase both show a blocking
 * dialog and reload quietly. The delete flow closes the dialog once the stored number leaves the
 * waiting status; the purchase flow closes it after a fixed delay. Observers are bound before the
 * first load so its progress and result reach the screen.
 */
package com.elbeno.android.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elbeno.android.R
import com.elbeno.android.data.model.PhoneNumber
import com.elbeno.android.data.storage.Settings
import com.elbeno.android.domain.util.KEY_DELETED_NUMBER_ID
import com.elbeno.android.domain.util.RELOAD_DELETE_INTERVAL
import com.elbeno.android.domain.util.RELOAD_PURCHASE_INTERVAL
import com.elbeno.android.domain.util.REQUEST_CODE_PURCHASE_NUMBER
import com.elbeno.android.domain.util.STATUS_WAITING
import com.elbeno.android.domain.util.UPDATE_INTERVAL
import com.elbeno.android.domain.util.bindDefaultErrorObservers
import com.elbeno.android.domain.util.getDeviceId
import com.elbeno.android.domain.util.requestWithNetwork
import com.elbeno.android.ui.countries.CountriesActivity
import com.elbeno.android.ui.settings.SettingsActivity
import com.elbeno.android.utilities.Prefs

class HomeActivity : AppCompatActivity() {

    private var mProgressDialog: ProgressDialog? = null
    private val mHomeViewModel: HomeViewModel by viewModels()

    /**
     * Starts empty; updateViews fills it from each loaded list.
     */
    private val mAdapter = HomeAdapter(emptyList())

    /**
     * Becomes "free" when any loaded number has status -1, otherwise empty. It is passed to the
     * add-number screen and decides whether takeFreeView shows.
     */
    private var mToken = ""
    private val mSettings = Settings()

    /**
     * Bound to the main looper, so the refresh runnable and the post-purchase callback run on the
     * UI thread and may touch views.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Periodic refreshes pass false, so they do not show the swipe spinner.
     */
    private val mUpdateRunnable = Runnable { loadNumbers(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        //if the alert is not displayed then display it:
        if (!Prefs.getBoolean(getString(R.string.free_number_dialog_displayed), false))
            displayFreeNumberAlert()

        initViews()
        bindViewModelObservers()

        mHandler.removeCallbacks(mUpdateRunnable)
        loadNumbers(true)
    }

    private fun initViews() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // loadNumbers posts the runnable without clearing it, so any pending copy is removed
            // first to keep one refresh queued.
            mHandler.removeCallbacks(mUpdateRunnable)
            loadNumbers(true)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.onItemClickListener = object : HomeAdapter.OnItemClickListener {
            override fun onDeleteClick(item: PhoneNumber) {
                deleteNumber(item.id)
            }
        }

        // The request code here must match the check in onActivityResult.
        findViewById<ImageView>(R.id.addNumberBtn).setOnClickListener {
            Intent(this, CountriesActivity::class.java).apply {
                putExtra("extra_token", mToken)
                startActivityForResult(this, REQUEST_CODE_PURCHASE_NUMBER)
                overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
            }
        }

        findViewById<ImageView>(R.id.addNumberBtn).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))

        findViewById<ImageView>(R.id.settingsBtn).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
            overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
        }
    }

    private fun bindViewModelObservers() {
        bindDefaultErrorObservers(this, mHomeViewModel)

        // The swipe spinner simply mirrors the view model's progress flag.
        mHomeViewModel.progressData.observe(this) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = it
        }
        mHomeViewModel.numbersData.observe(this) {
            // handleStatus runs before updateViews because updateViews reads the mToken it sets.
            handleStatus(it)
            updateViews(it)
        }
        mHomeViewModel.deleteNumberData.observe(this) {
            // first is the number id and second tells whether the delete succeeded. The id is
            // stored so handleStatus can follow that number through later loads.
            if (it.second) {
                mSettings.setString(KEY_DELETED_NUMBER_ID, it.first)
                showDeleteProgressDialog(true)
                mHandler.removeCallbacks(mUpdateRunnable)
                loadNumbers(false)
            }
        }
    }

    /**
     * Example: the stored id is "A". If "A" is in the list with STATUS_WAITING, a reload is
     * scheduled after RELOAD_DELETE_INTERVAL and the dialog stays open. If "A" has any other
     * status, the dialog closes, the id is cleared and the normal UPDATE_INTERVAL refresh follows.
     */
    private fun handleStatus(numbers: List<PhoneNumber>) {
        // status -1 marks a free number that can be taken
        mToken = if (numbers.any { it.status == -1 }) "free" else ""
        val savedId = mSettings.getString(KEY_DELETED_NUMBER_ID, "")
        val deletedNumber = mHomeViewModel.numbersData.value?.firstOrNull { it.id == savedId }
        if (deletedNumber != null) {
            // status 0: deletion still in progress, poll again shortly
            if (deletedNumber.status == STATUS_WAITING) {
                mHandler.removeCallbacks(mUpdateRunnable)
                mHandler.postDelayed(mUpdateRunnable, RELOAD_DELETE_INTERVAL)
                // Returning skips the normal-interval post below, so the shorter delete poll is
                // the only one pending.
                return
            }
            mHandler.removeCallbacks(mUpdateRunnable)
            showDeleteProgressDialog(false)
            mSettings.remove(KEY_DELETED_NUMBER_ID)
        }
        mHandler.removeCallbacks(mUpdateRunnable)
        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL)
    }

    private fun showDeleteProgressDialog(show: Boolean) {
        if (show) {
            // One still open is closed first, so none is left out of reach once the field is replaced.
            mProgressDialog?.dismiss()
            mProgressDialog = ProgressDialog(this).apply {
                setMessage("Processing, please wait")
                isIndeterminate = true
                setCancelable(false)
                show()
            }
        } else {
            // Nothing is shown yet after a restart that left a deleted id stored.
            mProgressDialog?.dismiss()
        }
    }

    /**
     * A missing device id is sent as an empty string. The refresh posted here is replaced by
     * handleStatus once the result arrives.
     */
    private fun loadNumbers(showProgress: Boolean) {
        requestWithNetwork {
            val androidId = getDeviceId(this) ?: ""
            mHomeViewModel.getNumbers(androidId, showProgress)
        }

        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL)
    }

    private fun deleteNumber(numberId: String, notify: Boolean = true) {
        requestWithNetwork {
            val androidId = getDeviceId(this) ?: ""
            mHomeViewModel.deleteNumber(androidId, numberId, notify)
        }
    }

    private fun updateViews(data: List<PhoneNumber>) {
        // Guards the UI update once the activity is destroyed.
        if (isDestroyed) return
        mAdapter.setItems(data)
        // The list and the empty view are exclusive: exactly one of them is visible for any list.
        findViewById<RecyclerView>(R.id.recyclerView).visibility = if (data.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        findViewById<LinearLayout>(R.id.emptyView).visibility = if (data.isEmpty()) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.takeFreeView).visibility = if (mToken != "free") View.INVISIBLE else View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful purchase, the screen reloads at once without the spinner. After
        // RELOAD_PURCHASE_INTERVAL it reloads with the spinner and closes the dialog.
        if (requestCode == REQUEST_CODE_PURCHASE_NUMBER && resultCode == Activity.RESULT_OK) {
            showDeleteProgressDialog(true)
            mHandler.removeCallbacks(mUpdateRunnable)
            loadNumbers(false)
            mHandler.postDelayed({
                mHandler.removeCallbacks(mUpdateRunnable)
                loadNumbers(true)
                showDeleteProgressDialog(false)
            }, RELOAD_PURCHASE_INTERVAL)
        }
    }


    override fun onDestroy() {
        // Cancels the periodic refresh and the reload after an add so neither runs against a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Not cancelable, so only OK closes it, and that is also what records it as shown.
     */
    private fun displayFreeNumberAlert(){
        val freeNumberAlert = AlertDialog.Builder(this)
        freeNumberAlert.setPositiveButton(R.string.ok) { dialog, _ ->
            Prefs.putBoolean(getString(R.string.free_number_dialog_displayed), true)
            dialog.dismiss()
        }

        freeNumberAlert.setTitle(R.string.free_number_dialog_title)
        freeNumberAlert.setMessage(R.string.free_number_dialog_msg)
        freeNumberAlert.setCancelable(false)

        freeNumberAlert.create()
        freeNumberAlert.show()
    }
}
