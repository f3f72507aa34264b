/*
 * Tests of StoreActivity opened with is_sub true, which lists offers in rvStore once billing
 * details arrive. These tests expect five rows: rows 1 and 2 hold subscriptions, and row 4 holds
 * the start button and the policy link. They check trial days and price per period, single
 * selection and the button's alpha, and a purchase the billing layer logs as cancelled. They also
 * check how StoreAdapter turns a free-trial period string into days.
 */
package com.torravel.snaptik.ui.store

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StoreTest : AppTest() {
    private fun openStore(): StoreActivity =
        start(StoreActivity::class.java, Intent(RuntimeEnvironment.getApplication(), StoreActivity::class.java).putExtra("is_sub", true)).get()

    /**
     * Scrolls first so the row gets laid out, then waits; if it still has no holder, the !! fails
     * the test.
     */
    private fun StoreActivity.row(position: Int): View {
        val rows = findViewById<RecyclerView>(R.id.rvStore)
        rows.scrollToPosition(position)
        idleUntil { rows.findViewHolderForAdapterPosition(position) != null }
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun subscriptionsAreListedWithTrialDaysAndPricePerPeriod() {
        val store = openStore()
        // Offers arrive asynchronously, so the test waits for all five rows before reading texts.
        assertTrue(idleUntil { store.findViewById<RecyclerView>(R.id.rvStore).adapter?.itemCount == 5 })
        assertEquals(store.getString(R.string.premium_trial, "3"), store.row(1).text(R.id.tvName))
        assertEquals(store.getString(R.string.premium_price, "$1.99", store.getString(R.string.one_week)), store.row(1).text(R.id.tvPriceSub))
        assertEquals(store.getString(R.string.premium_trial, "7"), store.row(2).text(R.id.tvName))
        assertEquals(store.getString(R.string.premium_price, "$4.99", store.getString(R.string.one_month)), store.row(2).text(R.id.tvPriceSub))
    }

    @Test
    fun aTickedRowStartsAPurchaseThatStaysUnpaid() {
        val store = openStore()
        val start = { store.row(4).findViewById<View>(R.id.tvStartSubscription) }
        // The start button stays at half alpha until a row is ticked, and goes to full alpha once
        // row 2 is.
        assertEquals(0.5f, start().alpha)
        store.row(2).performClick()
        assertTrue(idleUntil { store.row(2).findViewById<View>(R.id.ivTick).isVisible() })
        assertFalse(store.row(1).findViewById<View>(R.id.ivTick).isVisible())
        assertEquals(1f, start().alpha)
        start().performClick()
        // A purchase that ends in "purchase cancelled" under the BillingHelper tag must not set
        // VIP.
        assertTrue(idleUntil { ShadowLog.getLogsForTag("BillingHelper").any { it.msg == "purchase cancelled" } })
        assertFalse(PreferenceHelper(store).user.isVip)

        store.row(4).findViewById<View>(R.id.tvPolicy).performClick()
        val policy = shadowOf(store).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(Uri.parse("http://policy.example/privacy-policy/"), policy.data)
    }

    @Test
    fun trialPeriodsAreReadInDaysAndWeeks() {
        val store = openStore()
        // Only freeTrialPeriod changes between cases. Days are taken as they are, weeks are
        // multiplied by 7, an empty string gives 0, and "P1M" shows its number unchanged.
        mapOf("P5D" to "5", "P2W" to "14", "" to "0", "P1M" to "1").forEach { (period, days) ->
            val sku = SkuDetails("""{"productId":"x","type":"subs","price":"$1","freeTrialPeriod":"$period"}""")
            val adapter = StoreAdapter(mutableListOf(StoreItem(skuDetails = sku)), object : StoreAdapter.StoreListener {
                override fun onClickItem(item: StoreItem) {}
                override fun onClickPolicy() {}
            })
            // A FrameLayout serves only as the parent for inflating the row view, using the row's
            // own view type.
            val holder = adapter.onCreateViewHolder(FrameLayout(store), adapter.getItemViewType(0))
            adapter.onBindViewHolder(holder, 0)
            // period is the failure message, so a failing case names the period it came from.
            assertEquals(period, store.getString(R.string.premium_trial, days), holder.itemView.text(R.id.tvName))
        }
    }
}
