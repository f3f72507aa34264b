/*
 * Drives the app in one Robolectric test on a fixed 360x640dp screen, with native graphics so that
 * drawing the window gives real pixels. The splash screen must hand over to MainActivity. Each
 * bottom-navigation tab must then bring up its own fragment, and the drawer must open from the
 * menu icon.
 */
package com.torravel.snaptik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torravel.snaptik.ui.download.DownloadFragment
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.search.SearchFragment
import com.torravel.snaptik.ui.splash.SplashActivity
import com.torravel.snaptik.ui.trending.TrendFragment
import com.torravel.snaptik.ui.video.VideoFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, and the README's run: the stub server answers, SplashActivity opens MainActivity,
 * each page is shown and saved as target/page-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest : AppTest() {
    @Test
    fun splashOpensMainWithItsFourPagesAndDrawer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash gets 4.5 seconds of real time before the main looper runs its queued work.
        // Only after that is it expected to be finishing and to have started MainActivity.
        Thread.sleep(4500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        // Started through AppTest, so this activity is destroyed after the test.
        val main = startMain(intent)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val pages = listOf(
            R.id.navigation_home to DownloadFragment::class.java,
            R.id.navigation_video to VideoFragment::class.java,
            R.id.navigation_trending to TrendFragment::class.java,
            R.id.navigation_search to SearchFragment::class.java
        )
        // For each tab, the fragment checked is the one the pager adapter returns for the pager's
        // current position after selecting that tab. Pages without a wait condition only need the
        // looper drained.
        for ((item, page) in pages) {
            navigation.selectedItemId = item
            val fragment = main.page(pager.currentItem)
            when (item) {
                // The feed's first video plays.
                R.id.navigation_trending -> idleUntil {
                    fragment.view?.findViewById<PlayerView>(R.id.exoPlayer)?.player?.currentMediaItem != null
                }
                // The grid shows covers.
                R.id.navigation_search -> idleUntil {
                    fragment.view?.findViewById<RecyclerView>(R.id.rvFeed)?.findViewHolderForAdapterPosition(0)
                        ?.itemView?.findViewById<ImageView>(R.id.ivCover)?.drawable != null
                }
                else -> idle()
            }
            // Proves that the tab moved the pager to the matching page, and that the page is
            // resumed and on screen.
            assertEquals(page, fragment.javaClass)
            assertTrue(fragment.isResumed && fragment.requireView().isShown)
            val root = main.window.decorView
            // The snapshot is the whole window at the decor view's size, written under target/ and
            // named by pager position 0 to 3.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/page-${pager.currentItem}.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // The played URL has the shape getUrlWithSuffix builds. Its host is the stub server and
        // its file_id is copied from the feed video's play address.
        val player = main.findViewById<PlayerView>(R.id.exoPlayer).player
        assertEquals(
            "http://127.0.0.1:${server.port()}/aweme/v1/play/?video_id=7100000000000000001&file_id=F7100000000000000001",
            player?.currentMediaItem?.playbackProperties?.uri.toString()
        )

        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        main.findViewById<View>(R.id.ivMenu).performClick()
        // Twenty 50 ms steps give the drawer one second of looper time to finish sliding.
        repeat(20) {
            // Frames of the drawer's slide: the test draws no frames, so the scroll is stepped here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}
