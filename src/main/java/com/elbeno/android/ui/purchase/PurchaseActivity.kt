/*
 * Shows an offer to claim a phone number for the country passed in the launching intent, and
 * claims it either directly through the view model or after a paid in-app purchase through the
 * Play Billing library. A click on the purchase button picks the path from the intent token:
 * "free" calls purchaseNumber at once, while any other value sets up a billing client, connects,
 * queries the single product, launches the billing flow and waits for purchaseUpdateListener. A
 * successful purchase is consumed, its purchase token replaces mExtraToken, and purchaseNumber
 * runs with that token. The purchaseData observer closes the screen with RESULT_OK when the view
 * model reports success, and only hides the progress dialog otherwise.
 */
package com.elbeno.android.ui.purchase

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.elbeno.android.R
import com.elbeno.android.data.model.Country
import com.elbeno.android.domain.util.bindDefaultErrorObservers
import com.elbeno.android.domain.util.errorDialog
import com.elbeno.android.domain.util.getDeviceId
import com.elbeno.android.domain.util.requestWithNetwork
import com.elbeno.android.domain.util.setFlagForCountryCode

class PurchaseActivity : AppCompatActivity() {

    /**
     * Obtained through the viewModels delegate, so it is tied to this activity and kept across
     * configuration changes.
     */
    private val mPurchaseViewModel: PurchaseViewModel by viewModels()

    /**
     * Both lateinit fields are written only in getIntentData, so the launching intent must carry
     * these extras before initViews and updateViews read them.
     */
    private lateinit var mExtraCountry: Country
    /**
     * Holds the intent token at first, but after a consumed purchase it holds the Play purchase
     * token, which purchaseNumber then sends.
     */
    private lateinit var mExtraToken: String
    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var billingClient: BillingClient
    private var _skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // Must run first, because initViews and updateViews read the fields it fills.
        getIntentData()
        initViews()
        bindViewModelObservers()
        updateViews()
    }

    private fun getIntentData() {
        intent.extras?.let { b ->
            mExtraCountry = b.getParcelable<Country>("extra_country")!!
            // A missing extra becomes the text "null", which is not "free", so the button text and
            // the click both take the paid path.
            mExtraToken = b.getString("extra_token").toString()
        }
    }

    private fun initViews() {
        // The dialog cannot be cancelled by the user, so it closes only through
        // showProgressDialog(false).
        mProgressDialog = ProgressDialog(this).apply {
            setMessage("Processing please wait....")
            isIndeterminate = true
            setCancelable(false)
        }
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            onBackPressed()
        }
        // A "free" token claims the number directly; otherwise it has to be bought in-app first
        findViewById<TextView>(R.id.purchaseBtn).setOnClickListener {
            if (mExtraToken == "free") {
                purchaseNumber()
            } else {
                purchaseInAppProduct()
            }
        }
        findViewById<TextView>(R.id.ViberView).text = HtmlCompat.fromHtml(
            "<font color=\"#6e6e6f\">${getString(R.string.purchase_description_common)} </font>"
                    + "<font color=\"#7360F2\">${getString(R.string.purchase_description_1)}</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        findViewById<TextView>(R.id.ViberBusinessView).text = HtmlCompat.fromHtml(
            "<font color=\"#6e6e6f\">${getString(R.string.purchase_description_common)} </font>"
                    + "<font color=\"#7360F2\">${getString(R.string.purchase_description_2)}</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    private fun bindViewModelObservers() {
        bindDefaultErrorObservers(this, mPurchaseViewModel)
        // A true value waits 1 s, sets RESULT_OK, hides the dialog and leaves the screen. A false
        // value waits 1 s and only hides the dialog, so the user can try again.
        mPurchaseViewModel.purchaseData.observe(this) { b ->
            if (b) {
                Handler(mainLooper).postDelayed({
                    setResult(Activity.RESULT_OK)
                    showProgressDialog(false)
                    onBackPressed()
                }, 1000L)
            } else {
                Handler(mainLooper).postDelayed({
                    showProgressDialog(false)
                }, 1000L)
            }
        }
    }

    private fun purchaseNumber() {
        requestWithNetwork {
            // An empty string is sent when no device id can be read.
            val deviceId = getDeviceId(this) ?: ""
            mPurchaseViewModel.purchaseNumber(deviceId, mExtraCountry.countryCode, mExtraToken)
        }
    }

    private fun updateViews() {
        findViewById<ImageView>(R.id.flagView).setFlagForCountryCode(mExtraCountry.countryCode)

        // Shows the phone code followed by a masked number, for example a phone code of 44 gives
        // "44-xxxxx-xxxx".
        findViewById<TextView>(R.id.countryCodeView).text = "${mExtraCountry.countryPhoneCode}-xxxxx-xxxx"

        findViewById<TextView>(R.id.purchaseBtn).text = getString(
            if (mExtraToken == "free") R.string.take_free else R.string.purchase)
    }

    /**
     * Leaving plays the bottom_exit animation on this screen, with nothing on the one it returns
     * to.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun showProgressDialog(show: Boolean) {
        // Both branches can run while the dialog is already in the target state. Dismissing a
        // dialog that is not showing does nothing.
        if(show) mProgressDialog.show() else mProgressDialog.dismiss()
    }

    ////////////////////////////////////////////////
    //
    //      Billing (vsim.viberphonenumber.purchased)
    //
    ////////////////////////////////////////////////
    private fun purchaseInAppProduct() {
        // Each paid click builds a new client and starts a new connection.
        setUpBillingClient()
    }

    private fun setUpBillingClient() {
        val context = this@PurchaseActivity
        billingClient = BillingClient
            .newBuilder(context)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        startConnection(context)
    }

    private fun startConnection(context: Context) {
        // Only an OK setup goes on to the product query. Other results and disconnects are just
        // logged, so the click shows nothing to the user.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    queryAvaliableProducts(context)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.v("TAG_INAPP", "Billing client Disconnected")
            }
        })
    }

    private fun queryAvaliableProducts(context: Context) {
        // Asks for exactly one product id, as a one-time in-app product.
        val skuList = ArrayList<String>()
        skuList.add("vsim.viberphonenumber.purchased")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    // Each returned entry launches a billing flow, so the one requested id gives
                    // at most one launch.
                    for (skuDetails in skuDetailsList) {
                        Log.v("TAG_INAPP", "skuDetailsList : ${skuDetailsList}")
                        _skuDetails = skuDetails
                        skuDetails?.let { s ->
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(s)
                                .build()
                            // The cast holds because setUpBillingClient passes this activity. The
                            // outcome of the flow arrives later in purchaseUpdateListener, not
                            // here.
                            billingClient.launchBillingFlow(context as Activity, billingFlowParams)
                                .responseCode
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a property initializer, so it already exists when setUpBillingClient passes it to
     * the builder. OK and ITEM_ALREADY_OWNED with a non-null list consume each purchase. Each
     * listed failure code shows its own error dialog, and any other code shows nothing.
     */
    private val purchaseUpdateListener =
        PurchasesUpdatedListener { billingResult, list ->
            Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
                for (purchase in list) {
                    handleConsumableProduct(purchase)
                }
            }

            if (billingResult.responseCode == BillingResponseCode.DEVELOPER_ERROR) {
                errorDialog(R.string.error_billing_developer)
            }

            if (billingResult.responseCode == BillingResponseCode.ERROR) {
                errorDialog(R.string.error_billing_error)
            }

            if (billingResult.responseCode == BillingResponseCode.ITEM_UNAVAILABLE) {
                errorDialog(R.string.error_billing_item_unavailable)
            }

            if (billingResult.responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                errorDialog(R.string.error_billing_unavailable)
            }

            if (billingResult.responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                errorDialog(R.string.error_billing_service_unavailable)
            }

            // An item already owned is consumed as well, so the claim continues and the product
            // can be bought again.
            if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED && list != null) {
                for (purchase in list) {
                    handleConsumableProduct(purchase)
                }
            }

            if (billingResult.responseCode == BillingResponseCode.ITEM_NOT_OWNED) {
                errorDialog(R.string.error_billing_item_not_owned)
            }

            if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                Log.d("billing", "user cancelled")
                errorDialog(R.string.error_billing_user_cancelled)
            }
        }

    private fun handleConsumableProduct(purchase: Purchase) {
        // Consuming with the purchase token marks this product as used, so Play allows it to be
        // bought again.
        val consumeParams =  ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // runOnUiThread keeps the dialog and the field update on the main thread,
                // whichever thread calls back.
                runOnUiThread {
                    showProgressDialog(true)
                    // The purchase token is not "free", so a later click still takes the paid
                    // path.
                    mExtraToken = purchaseToken
                    // Handler() binds to the current looper, which is the main one inside
                    // runOnUiThread. The claim starts 3 s after the consume succeeds.
                    Handler().postDelayed({ purchaseNumber() }, 3000L)
                }
            }
        }
    }
}
