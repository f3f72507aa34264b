package com.torravel.snaptik

import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torravel.snaptik.ui.download.DownloadFragment
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.search.SearchFragment
import com.torravel.snaptik.ui.splash.SplashActivity
import com.torravel.snaptik.ui.trending.TrendFragment
import com.torravel.snaptik.ui.video.VideoFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start(0)
        System.setProperty("api.host", "127.0.0.1:${server.port()}")
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("api.host")
    }

    @Test
    fun splashOpensMainWithItsFourPagesAndDrawer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Thread.sleep(4500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val pages = listOf(
            R.id.navigation_video to VideoFragment::class.java,
            R.id.navigation_trending to TrendFragment::class.java,
            R.id.navigation_search to SearchFragment::class.java,
            R.id.navigation_home to DownloadFragment::class.java
        )
        for ((item, page) in pages) {
            navigation.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            val fragment = (pager.adapter as FragmentStatePagerAdapter).getItem(pager.currentItem)
            assertEquals(page, fragment.javaClass)
            assertTrue(fragment.isResumed && fragment.requireView().isShown)
        }

        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        main.findViewById<View>(R.id.ivMenu).performClick()
        repeat(20) {
            // Frames of the drawer's slide: nothing draws here, so the scroll is stepped by hand.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}
