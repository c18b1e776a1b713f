/*
 * Lists countries from CountriesViewModel and opens PurchaseActivity for the one tapped, passing
 * the country and the token received from the caller. onCreate reads the token, wires the list and
 * its click listener, binds the observers and only then starts the request, so the result has an
 * observer when it arrives. When the purchase screen returns RESULT_OK, this screen passes
 * RESULT_OK on to its own caller and closes. Any other result leaves the list open.
 */
package com.elbeno.android.ui.countries

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elbeno.android.R
import com.elbeno.android.data.model.Country
import com.elbeno.android.domain.util.REQUEST_CODE_PURCHASE_NUMBER
import com.elbeno.android.domain.util.bindDefaultErrorObservers
import com.elbeno.android.domain.util.requestWithNetwork
import com.elbeno.android.ui.purchase.PurchaseActivity

class CountriesActivity : AppCompatActivity() {
    private val mCountriesViewModel: CountriesViewModel by viewModels()
    private lateinit var mExtraToken: String
    /**
     * Starts with an empty list so the RecyclerView can take the adapter before any data arrives;
     * updateViews swaps in the loaded countries later.
     */
    private val mAdapter = CountriesAdapter(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countries)

        getIntentData()
        initViews()
        bindViewModelObservers()
        loadData()
    }

    // ------------------------- Setup views --------------------------------------------------------------------- \\

    private fun getIntentData() = intent.extras?.run {
        // Read with the literal key "extra_token", so the caller must use the same key; the same
        // key is used again when the token is passed on to PurchaseActivity.
        mExtraToken = getString("extra_token").toString()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.onItemClickListener = object : CountriesAdapter.OnItemClickListener {

            override fun onAddClick(item: Country) {
                Intent(this@CountriesActivity, PurchaseActivity::class.java).apply {
                    // Putting the Country into the intent requires it to be Parcelable or
                    // Serializable.
                    putExtra("extra_country", item)
                    putExtra("extra_token", mExtraToken)
                    // The request code must match the check in onActivityResult; the token is passed
                    // on so the purchase screen can make its own calls.
                    startActivityForResult(this, REQUEST_CODE_PURCHASE_NUMBER)
                    // Although this runs inside the Intent's apply block, the call resolves to the
                    // activity, so the purchase screen slides in from the bottom.
                    overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
                }
            }
        }
    }

    // ----------------------- ViewModel ------------------------------------------------------- //

    private fun bindViewModelObservers() {
        // Receives both this activity and the view model, which ties it to this screen's
        // lifecycle.
        bindDefaultErrorObservers(this, mCountriesViewModel)

        mCountriesViewModel.run {
            countriesData.observe(this@CountriesActivity) { countries -> updateViews(countries) }
        }
    }

    private fun loadData() = requestWithNetwork { mCountriesViewModel.getCountries() }

    // ------------------------- Update views -------------------------------------------------------------------- \\

    private fun updateViews(countries: List<Country>) {
        // Skips the adapter update when the activity has already been destroyed by the time the
        // data is delivered.
        if (!isDestroyed)
            mAdapter.setItems(countries)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }

    // ----------------------- Result data ----------------------------- //

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_PURCHASE_NUMBER) {
            // Only RESULT_OK is handled; if the purchase is cancelled, nothing is done and the
            // user stays on the list to pick again.
            when (resultCode) {
                RESULT_OK -> {
                    // Passes success back one more level, so the screen that opened this list also
                    // learns that a number was bought.
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}
