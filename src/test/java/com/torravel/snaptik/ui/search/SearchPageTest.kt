/*
 * Tests of the search page, MainActivity's page 3. It holds three SearchChildFragment tabs, told
 * apart by their "type_search" argument, each with a grid rvFeed, and one shared edit field whose
 * hint and text follow the selected tab. The helpers look views up again on every call, since tabs
 * and pages can be rebuilt between steps. Most tests use the stub server from AppTest. Some point
 * the api.host property at a local server that fails or stalls, to check retrying, replacing
 * results and shutting down quietly. Others cover paging in steps of 18, pull to refresh,
 * downloads, reloading after an hour and navigation from other screens.
 */
package com.torravel.snaptik.ui.search

import android.Manifest
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.player.PlayerActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SearchPageTest : AppTest() {
    private val preferences get() = PreferenceHelper(RuntimeEnvironment.getApplication())

    private fun MainActivity.search() = page(3).requireView()

    private fun MainActivity.field() = search().findViewById<AppCompatEditText>(R.id.edtSearch)

    /**
     * Picks the child whose type_search argument equals type; first() throws if no such child is
     * attached yet.
     */
    private fun MainActivity.tab(type: Int) = page(3).childFragmentManager.fragments
        .first { it.arguments?.getInt("type_search") == type } as SearchChildFragment

    private fun MainActivity.grid(type: Int): RecyclerView = tab(type).requireView().findViewById(R.id.rvFeed)

    /**
     * 0 while the grid has no adapter yet.
     */
    private fun MainActivity.count(type: Int) = grid(type).adapter?.itemCount ?: 0

    private fun MainActivity.showSearch(): MainActivity = apply {
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_search
        idle()
    }

    /** Searches once the current tab's load has ended. */
    private fun MainActivity.searchFor(query: String) {
        // Waits until the current tab has finished loading before typing. IME_ACTION_DONE is what
        // submits the query through the field's editor action.
        assertTrue(idleUntil { !tab(tabNow()).isLoading })
        field().setText(query)
        field().onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    private fun MainActivity.cell(position: Int): View {
        // The idleUntil result is ignored; if the holder never appears, the !! below fails the
        // test.
        idleUntil { grid(tabNow()).findViewHolderForAdapterPosition(position) != null }
        return grid(tabNow()).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Callers pass this pager position to tab() as the type, so these tests rely on position i
     * holding the tab whose type_search is i.
     */
    private fun MainActivity.tabNow() = search().findViewById<ViewPager>(R.id.viewPager).currentItem

    @Test
    fun threeTabsWithTheirHintsIconsAndQueries() {
        val main = startMain().showSearch()
        assertTrue(idleUntil { main.count(0) > 0 && main.count(1) > 0 })
        assertEquals(0, main.count(2))
        assertEquals(3, (main.grid(0).layoutManager as GridLayoutManager).spanCount)
        val tabs = main.search().findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.tabCount)
        assertEquals(main.getString(R.string.hint_search_challenge), main.field().hint)

        main.searchFor("dance")
        tabs.getTabAt(2)!!.select()
        idle()
        assertTrue(main.tab(2).requireView().findViewById<View>(R.id.layoutEmpty).isVisible())
        assertEquals(main.getString(R.string.hint_search_user), main.field().hint)
        assertEquals("", main.field().text.toString())
        tabs.getTabAt(1)!!.select()
        assertEquals(main.getString(R.string.hint_search_music), main.field().hint)
        assertTrue(tabs.getTabAt(1)!!.icon != null && tabs.getTabAt(0)!!.icon != null)
        tabs.getTabAt(0)!!.select()
        assertEquals("dance", main.field().text.toString())
    }

    @Test
    fun aKeywordFillsTheGridAndScrollingToTheEndLoadsTheNext18() {
        val main = startMain().showSearch()
        main.searchFor("fyp")
        assertTrue(idleUntil { main.tab(0).keyword == "fyp" && main.count(0) == 18 })
        main.grid(0).scrollToPosition(17)
        main.grid(0).scrollBy(0, 100)
        assertTrue(idleUntil { main.count(0) == 24 })
        assertTrue(server.requests().any { it.endsWith("keyword=fyp&count=18&offset=18") })

        main.searchFor("nothing-matches-this")
        assertTrue(idleUntil { main.count(0) == 0 })
        assertTrue(main.tab(0).requireView().findViewById<View>(R.id.layoutEmpty).isVisible())
    }

    @Test
    fun pullToRefreshSearchesAgain() {
        val main = startMain().showSearch()
        main.searchFor("fyp")
        assertTrue(idleUntil { main.count(0) == 18 && !main.tab(0).isLoading })
        val before = preferences.lastFetchSearch
        Thread.sleep(5)
        val refresh = main.tab(0).requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // mListener is private in SwipeRefreshLayout, so reflection fetches it and calls onRefresh
        // without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(preferences.lastFetchSearch > before)
        assertTrue(idleUntil { main.count(0) == 18 })
    }

    @Test
    fun aFailedUserSearchIsRetriedOnceAsAChallengeSearch() {
        val main = startMain().showSearch()
        val hits = AtomicInteger()
        // Every request is counted and answered with 500; -1 in sendResponseHeaders means the
        // reply has no body.
        val failing = localServer { hits.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        try {
            // Sends API calls to the failing server through the api.host property.
            System.setProperty("api.host", "127.0.0.1:${failing.address.port}")
            main.search().findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
            main.searchFor("dancer_ann")
            // The user-tab search must end after exactly two requests. The sleep and the extra
            // idle give any further retry time to arrive before the count is checked again.
            assertTrue(idleUntil { hits.get() == 2 && !main.tab(2).isLoading })
            Thread.sleep(300)
            idle()
            assertEquals(2, hits.get())
            assertTrue(main.tab(2).requireView().findViewById<View>(R.id.layoutEmpty).isVisible())
        } finally {
            // Stops the failing server at once, without a delay.
            failing.stop(0)
        }
    }

    @Test
    fun aCoverPlaysAndItsPopupDownloadsIt() {
        // Storage permission is granted first, so the download runs without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = startMain().showSearch()
        main.searchFor("dancer_ann")
        // Waits for the single result's cover image, then a tap opens PlayerActivity with a url
        // extra that holds the video ID.
        assertTrue(idleUntil { main.count(0) == 1 && main.cell(0).findViewById<ImageView>(R.id.ivCover).drawable != null })
        main.cell(0).performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertTrue(player.getStringExtra("url")!!.contains("video_id=7100000000000000001"))

        main.cell(0).findViewById<View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the download item, since the shadow popup
        // is never shown.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.popup_download))
        assertTrue(idleUntil { preferences.videos.size == 1 })
        assertEquals("7100000000000000001", preferences.videos[0].id)
        val bar = main.cell(0).findViewById<ProgressBar>(R.id.progress)
        assertFalse(bar.isVisible())
        (main.grid(0).adapter as SearchChildAdapter).updateProgress(main.grid(0), preferences.videos[0].url, 50)
        assertTrue(bar.isVisible() && bar.progress == 50)
    }

    @Test
    fun resumingAfterAnHourReloadsTheFirstTwoTabs() {
        val main = startMain()
        assertTrue(idleUntil { main.count(0) > 0 && main.count(1) > 0 && !main.tab(0).isLoading && !main.tab(1).isLoading })
        val hourAgo = System.currentTimeMillis() - 3600000
        preferences.lastFetchSearch = hourAgo
        val searches = { server.requests().count { it.startsWith("/v1/search/post") && it.endsWith("offset=0") } }
        val before = searches()
        main.showSearch()
        assertTrue(preferences.lastFetchSearch > hourAgo)
        assertTrue(idleUntil { searches() == before + 2 })
    }

    @Test
    fun navigateSearchUserSearchesOnTheUserTab() {
        val main = startMain()
        main.navigateSearchUser("dancer_ann")
        idle()
        assertEquals(R.id.navigation_search, main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertEquals(2, main.tabNow())
        assertEquals("dancer_ann", main.field().text.toString())
        assertEquals(main.getString(R.string.hint_search_user), main.field().hint)
        assertTrue(idleUntil { main.tab(2).keyword == "dancer_ann" && main.count(2) == 1 })
        assertTrue(main.tab(0).keyword != "dancer_ann")
    }

    @Test
    fun afterRecreationSearchUserReachesTheShownPages() {
        val controller = start(MainActivity::class.java)
        controller.recreate()
        val main = controller.get()
        idle()
        main.navigateSearchUser("dancer_ann")
        idle()
        assertEquals("dancer_ann", main.field().text.toString())
        assertTrue(idleUntil { main.tab(2).keyword == "dancer_ann" && main.count(2) == 1 })
    }

    @Test
    fun aNewKeywordWhileMoreLoadsReplacesTheResults() {
        val main = startMain().showSearch()
        main.searchFor("fyp")
        assertTrue(idleUntil { main.count(0) == 18 && !main.tab(0).isLoading })
        main.tab(0).search("fyp", true)
        main.field().setText("dancer_ann")
        main.field().onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(idleUntil { !main.tab(0).isLoading })
        Thread.sleep(300)
        idle()
        assertEquals(1, main.count(0))
    }

    @Test
    fun leavingBeforeTheSearchesReplyIsQuiet() {
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
        val release = CountDownLatch(1)
        val slow = localServer { release.await(10, TimeUnit.SECONDS); it.sendResponseHeaders(500, -1); it.close() }
        try {
            val controller = start(MainActivity::class.java)
            val main = controller.get()
            assertTrue(idleUntil { main.count(0) > 0 && !main.tab(0).isLoading })
            System.setProperty("api.host", "127.0.0.1:${slow.address.port}")
            main.tab(0).search("fyp")
            controller.pause().stop().destroy()
            release.countDown()
            Thread.sleep(500)
            idle()
        } finally {
            thread.uncaughtExceptionHandler = handler
            slow.stop(0)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
