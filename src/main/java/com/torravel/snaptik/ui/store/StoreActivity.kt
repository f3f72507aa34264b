package com.torravel.snaptik.ui.store

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.util.BillingHelper

/**
 * The store: VIP subscriptions when the extra "is_sub" is true, otherwise coin packs. The list is
 * a "Title" row, one row per product billing returns, and a "Bottom" row.
 */
class StoreActivity : AppCompatActivity(), StoreAdapter.StoreListener {

    private lateinit var adapter: StoreAdapter
    private var isSub = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and before the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        isSub = intent.getBooleanExtra(EXTRA_IS_SUB, false)

        findViewById<AppCompatImageView>(R.id.ivBack).setDebouncedOnClickListener {
            finish()
        }

        // isSub is set before any row is created, since the adapter reads it when inflating rows.
        adapter = StoreAdapter(mutableListOf(), this)
        adapter.isSub = isSub
        val rvStore = findViewById<RecyclerView>(R.id.rvStore)
        rvStore.layoutManager = LinearLayoutManager(this)
        rvStore.adapter = adapter
        showProducts(emptyList())
        loadProducts()
    }

    private fun loadProducts() {
        BillingHelper.getInstance().getSkuDetails(isSub) { products ->
            if (!isFinishing && !isDestroyed) {
                showProducts(products)
            }
        }
    }

    private fun showProducts(products: List<SkuDetails>) {
        val items = mutableListOf(StoreItem(title = ROW_TITLE))
        products.forEach {
            items.add(StoreItem(skuDetails = it, coin = coinOf(it)))
        }
        items.add(StoreItem(title = ROW_BOTTOM))
        adapter.setData(items)
    }

    /** The number in a coin pack's title ("100 Coins" gives 100), 0 when it has none or for subscriptions. */
    private fun coinOf(skuDetails: SkuDetails): Int {
        if (isSub) return 0
        return Regex("\\d+").find(skuDetails.title ?: "")?.value?.toIntOrNull() ?: 0
    }

    override fun onClickItem(item: StoreItem) {
        val skuDetails = item.skuDetails ?: return
        BillingHelper.getInstance().purchase(this, skuDetails)
    }

    override fun onClickPolicy() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_URL)))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no app can open $POLICY_URL", e)
        }
    }

    companion object {
        private const val TAG = "StoreActivity"
        private const val EXTRA_IS_SUB = "is_sub"
        private const val ROW_TITLE = "Title"
        private const val ROW_BOTTOM = "Bottom"
        private const val POLICY_URL = "http://policy.example/privacy-policy/"
    }
}
