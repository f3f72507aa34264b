/*
 * Tests of the trending page, MainActivity's page 2, whose first child TrendChildFragment shows
 * the feed in a vertical ViewPager2. In these tests the stub server's feed page has 6 videos. The
 * feed loads at app start, but a video plays only once the trending tab is shown. The tests cover
 * device registration before the first feed call, paging near the end, refresh, native ad slots
 * and the older TrendingFragment. They also cover retry after a failed load, reloading after an
 * hour, and the share, download and author actions on a row.
 */
package com.torravel.snaptik.ui.trending

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TrendingPageTest : AppTest() {
    private val preferences get() = PreferenceHelper(RuntimeEnvironment.getApplication())

    /**
     * Takes the first child fragment and casts it, so it fails if another fragment is listed
     * first.
     */
    private fun MainActivity.child(): TrendChildFragment =
        page(2).childFragmentManager.fragments.first() as TrendChildFragment

    private fun MainActivity.pager(): ViewPager2 = child().requireView().findViewById(R.id.vpTrending)

    private fun MainActivity.items() = pager().adapter?.itemCount ?: 0

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView at child 0. Returns null if the
     * holder never appears.
     */
    private fun MainActivity.row(position: Int): View? {
        idleUntil { (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position) != null }
        return (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun MainActivity.showTrending() {
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_trending
        idle()
    }

    /**
     * Waits for the 6 items before showing the tab, so row 0 is bound when playback and taps are
     * tested.
     */
    private fun MainActivity.startFeed(): MainActivity = apply {
        assertTrue(idleUntil { items() == 6 })
        showTrending()
    }

    @Test
    fun theDeviceIsRegisteredInTheStoredRegionBeforeTheFeed() {
        // The stored country code must become the registered device's region.
        preferences.countryCode = "GB"
        val main = startMain()
        assertTrue(idleUntil { main.items() == 6 })
        assertEquals("GB", preferences.deviceInfo.device?.region)
        val requests = server.requests()
        val feed = requests.indexOfFirst { it.startsWith("/aweme/v1/feed/") }
        // The range check also fails when either request is missing, since -1 is never inside 0
        // until feed.
        assertTrue(requests.indexOfFirst { it.startsWith("/v1/service/device/generate") } in 0 until feed)
        // The feed request must carry the ID returned by registration, followed by another
        // parameter.
        assertTrue(requests[feed].contains("device_id=${preferences.deviceInfo.device?.deviceId}&"))
        val row = main.row(0)!!
        assertEquals("dancer_ann", row.findViewById<TextView>(R.id.tvAuthorId).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tvDesc).text.matches(Regex("Morning dance routine .* by Ann Dances")))
        assertEquals("Sunrise Groove", row.findViewById<TextView>(R.id.tvMusic).text.toString())
    }

    @Test
    fun theCurrentVideoPlaysOnceTheTabIsShownAndATapPausesIt() {
        val main = startMain()
        assertTrue(idleUntil { main.items() == 6 })
        val row = main.row(0)!!
        // The row has no player until the tab is shown; then row 0 plays, and each tap on
        // layoutClick toggles playback, showing ivPlay while paused.
        assertNull(row.findViewById<PlayerView>(R.id.exoPlayer).player)
        main.showTrending()
        val player = row.findViewById<PlayerView>(R.id.exoPlayer).player!!
        assertTrue(player.currentMediaItem!!.playbackProperties!!.uri.toString().contains("video_id=7100000000000000001"))
        assertTrue(player.playWhenReady)
        row.findViewById<View>(R.id.layoutClick).performClick()
        assertFalse(player.playWhenReady)
        assertTrue(row.findViewById<View>(R.id.ivPlay).isVisible())
        row.findViewById<View>(R.id.layoutClick).performClick()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun swipingNearTheEndLoadsTheNextPageAndRefreshStartsOver() {
        val main = startMain().startFeed()
        // Moving to item 3 of 6 must load page 2 (12 items), and a refresh must start over at page
        // 1 with 6.
        main.pager().currentItem = 3
        assertTrue(idleUntil { main.items() == 12 })
        assertEquals(2, main.child().page)

        val refresh = main.child().requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // mListener is private, so reflection calls onRefresh without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(idleUntil { main.items() == 6 })
        assertEquals(1, main.child().page)
    }

    @Test
    fun loadedNativeAdsTakeASlotAfterThePage() {
        // The ad fill and the remote config value must be set before start; with them, the 6
        // videos gain one ad slot, at position 6.
        AdLoader.setFillForTest(nativeAd())
        FirebaseRemoteConfig.setValueForTest("android_snaptik_trend_child_video_native_ads", 1)
        val main = startMain()
        assertTrue(idleUntil { main.items() == 7 })
        main.pager().currentItem = 6
        val ad = main.row(6)!!.findViewById<NativeAdView>(R.id.native_ad_view)
        assertEquals("Headline", (ad.headlineView as TextView).text.toString())
        assertEquals("Install  >", (ad.callToActionView as TextView).text.toString())
    }

    @Test
    fun theOlderTrendingScreenOpensAndPagesOn() {
        val main = startMain()
        val old = TrendingFragment()
        // Adds the older TrendingFragment over the content view; it must load 6 items, and moving
        // to item 4 must load the next 6.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, old).commitNow()
        val pager = old.requireView().findViewById<ViewPager2>(R.id.vpTrending)
        assertTrue(idleUntil { pager.adapter?.itemCount == 6 })
        pager.currentItem = 4
        assertTrue(idleUntil { pager.adapter?.itemCount == 12 })
    }

    @Test
    fun aFailedFirstLoadOffersRetry() {
        // The server is down at start, so the first load fails and shows btnRetry. Port 0 picks a
        // free port for the new server, and api.host is pointed at it before the retry.
        server.stop()
        val main = startMain()
        val retry = { main.child().requireView().findViewById<View>(R.id.btnRetry) }
        assertTrue(idleUntil { retry().isVisible() })
        server = StubServer.start(0)
        System.setProperty("api.host", "127.0.0.1:${server.port()}")
        retry().performClick()
        assertTrue(idleUntil { main.items() == 6 })
        assertFalse(retry().isVisible())
    }

    @Test
    fun resumingAfterAnHourReloads() {
        val main = startMain()
        assertTrue(idleUntil { main.items() == 6 })
        // Backdating lastFetchTrending by an hour makes showing the tab stamp it anew and load the
        // feed again.
        val hourAgo = System.currentTimeMillis() - 3600000
        preferences.lastFetchTrending = hourAgo
        main.showTrending()
        assertTrue(preferences.lastFetchTrending > hourAgo)
        assertTrue(idleUntil { main.items() == 6 })
    }

    @Test
    fun shareSendsThePlayLink() {
        // The shared text is the first video's play link, built from its video ID and file ID.
        val main = startMain().startFeed()
        main.row(0)!!.findViewById<View>(R.id.ivShare).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(
            "http://policy.example/aweme/v1/play/?video_id=7100000000000000001&file_id=F7100000000000000001",
            share.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test
    fun downloadSavesTheVideoWithTheProgressOverlay() {
        // The download must be recorded under the first video's ID and leave the progress overlay
        // at "100%".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = startMain().startFeed()
        main.row(0)!!.findViewById<View>(R.id.ivDownload).performClick()
        assertTrue(idleUntil { preferences.videos.size == 1 })
        assertEquals("7100000000000000001", preferences.videos[0].id)
        idle()
        assertEquals("100%", main.child().requireView().findViewById<TextView>(R.id.tvProgress).text.toString())
    }

    @Test
    fun tappingTheAuthorSearchesThatUser() {
        // Tapping the author name switches to the search page with that author's ID in the field.
        val main = startMain().startFeed()
        main.row(0)!!.findViewById<View>(R.id.tvAuthorId).performClick()
        idle()
        assertEquals(R.id.navigation_search, main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertEquals("dancer_ann", main.page(3).requireView().findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
    }
}
