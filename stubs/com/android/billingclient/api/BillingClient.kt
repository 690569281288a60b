// Stand-in for Google Play Billing, whose Play Store service can't run here. It connects at once and
// answers unpaid: no purchases, and a billing flow that ends without one. Only a test's own call adds
// a purchase to ownedPurchases, which the query and the flow then report.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String)

class Purchase(
        val skus: ArrayList<String>,
        val purchaseToken: String,
        val purchaseState: Int = PurchaseState.PURCHASED
) {
    var isAcknowledged = false
        private set

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    internal fun acknowledge() {
        isAcknowledged = true
    }
}

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skusList: List<String> = emptyList()
        private var skuType = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

        fun setType(skuType: String) = apply { this.skuType = skuType }

        fun build() = SkuDetailsParams(skusList, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Returns the builder and does nothing else, whereas the real build() throws
         * IllegalArgumentException unless this was called.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    /**
     * The real client binds to the Play Store asynchronously and stays not ready until setup
     * succeeds, but here isReady is true at once and setup always reports OK.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        handler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * skuType is ignored, whereas the real query returns only purchases of that type.
     */
    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        handler.post { responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), ownedPurchases.toList()) }
    }

    /**
     * Every requested id comes back as a SkuDetails holding just that id, whereas the real query
     * returns only products set up in the Play Console, with their prices.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        handler.post {
            responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skusList.map { SkuDetails(it) })
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = ownedPurchases.firstOrNull { params.skuDetails.sku in it.skus }
        handler.post {
            if (purchase != null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        ownedPurchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.acknowledge() }
        handler.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        /** What the user owns; empty unless a test adds a purchase. */
        @JvmStatic
        val ownedPurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
