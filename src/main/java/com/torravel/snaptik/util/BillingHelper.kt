package com.torravel.snaptik.util

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.torravel.snaptik.MyApplication

/**
 * Google Play billing for the VIP subscriptions and the coin packs, on one BillingClient built
 * on the application context. Every query connects first when the client isn't ready.
 */
class BillingHelper private constructor(context: Context) : PurchasesUpdatedListener {

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /** Callbacks waiting for a connection under way; empty when none is. */
    private val pendingConnects = mutableListOf<(Boolean) -> Unit>()

    /**
     * Calls back true once the client is ready, false when the setup fails. Calls made while a
     * connection is under way wait for it instead of starting another.
     */
    fun connect(callback: (Boolean) -> Unit) {
        if (billingClient.isReady) {
            callback(true)
            return
        }
        synchronized(pendingConnects) {
            pendingConnects.add(callback)
            if (pendingConnects.size > 1) return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val ok = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                if (!ok) {
                    Log.w(TAG, "billing setup failed: ${billingResult.debugMessage}")
                }
                val callbacks = synchronized(pendingConnects) {
                    pendingConnects.toList().also { pendingConnects.clear() }
                }
                callbacks.forEach { it(ok) }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected")
            }
        })
    }

    /** Calls back with an owned subscription, or null when there is none or billing fails. */
    fun getOldSubscriptions(callback: (Purchase?) -> Unit) {
        connect { ok ->
            if (!ok) {
                callback(null)
                return@connect
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                val sub = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                } else {
                    null
                }
                callback(sub)
            }
        }
    }

    /**
     * Calls back with the subscriptions when isSub, otherwise with the coin packs, in the order
     * of SUB_SKUS or INAPP_SKUS. Gives an empty list when billing fails.
     */
    fun getSkuDetails(isSub: Boolean, callback: (List<SkuDetails>) -> Unit) {
        val skus = if (isSub) SUB_SKUS else INAPP_SKUS
        connect { ok ->
            if (!ok) {
                callback(emptyList())
                return@connect
            }
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(if (isSub) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    callback(list.orEmpty().sortedBy { skus.indexOf(it.sku) })
                } else {
                    Log.w(TAG, "product query failed: ${billingResult.debugMessage}")
                    callback(emptyList())
                }
            }
        }
    }

    /** Opens the store's purchase flow for the product. The outcome arrives in onPurchasesUpdated. */
    fun purchase(activity: Activity, skuDetails: SkuDetails) {
        connect { ok ->
            if (!ok) return@connect
            val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            val result = billingClient.launchBillingFlow(activity, params)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "purchase flow failed to start: ${result.debugMessage}")
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> Log.d(TAG, "purchased: $purchases")
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.d(TAG, "purchase cancelled")
            else -> Log.w(TAG, "purchase failed: ${billingResult.debugMessage}")
        }
    }

    companion object {
        private const val TAG = "BillingHelper"

        val SUB_SKUS = listOf(
            "com.jaony.snaptik.subscription.weekly",
            "com.jaony.snaptik.subscription.monthly",
            "com.jaony.snaptik.subscription.3months"
        )

        val INAPP_SKUS = listOf(
            "com.jaony.snaptik.coin.100",
            "com.jaony.snaptik.coin.500"
        )

        @Volatile
        private var helper: BillingHelper? = null

        /** The one helper, built on the application context on first use. */
        @JvmStatic
        fun getInstance(): BillingHelper =
            helper ?: synchronized(this) {
                helper ?: BillingHelper(MyApplication.context).also { helper = it }
            }
    }
}
