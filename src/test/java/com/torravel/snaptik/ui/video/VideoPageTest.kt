/*
 * Robolectric tests of the downloads page, page 1 of MainActivity, driven by BusHelper events, the
 * download button on page 0 and videos saved with PreferenceHelper. rows() and row() reach that
 * page's list, and row() first waits for a view holder at the position.
 */
package com.torravel.snaptik.ui.video

import android.Manifest
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPageTest : AppTest() {
    private val preferences get() = PreferenceHelper(RuntimeEnvironment.getApplication())

    /**
     * The name fills the first and fourth arguments and the title, so video("a.mp4") has title
     * "title a.mp4"; path defaults to empty.
     */
    private fun video(name: String, path: String = "") =
        VideoDownload(name, "", "", name, path, "title $name", "", "", "author", "INSTAGRAM")

    private fun MainActivity.rows(): RecyclerView = page(1).requireView().findViewById(R.id.rvVideo)

    private fun MainActivity.row(position: Int): View? {
        // Holders bind only after layout, so one can be missing just after an adapter change; the
        // result is null if it never appears.
        idleUntil { rows().findViewHolderForAdapterPosition(position) != null }
        return rows().findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun View.title() = findViewById<TextView>(R.id.tvTitle).text.toString()

    @Test
    fun aDownloadShowsUpInProgressAndEndsAsASavedRowThatPlays() {
        val main = startMain()
        assertTrue(main.page(1).requireView().findViewById<View>(R.id.layoutEmpty).isVisible())
        // An in-progress download shows as a row before anything is saved, with 40 both on the bar
        // and as "40%".
        BusHelper.addDownloading(video("a.mp4"))
        BusHelper.updateProgress("a.mp4", 40)
        idle()
        assertEquals(1, main.rows().adapter!!.itemCount)
        assertEquals(40, main.row(0)!!.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals("40%", main.row(0)!!.findViewById<TextView>(R.id.tvProgress).text.toString())
        // A failed download takes its row away, bringing the count back to 0.
        BusHelper.downloadFailed(video("a.mp4"))
        idle()
        assertEquals(0, main.rows().adapter!!.itemCount)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.page(0).requireView().findViewById<TextView>(R.id.edtUrl).text = "https://www.instagram.com/reel/AbC123/"
        main.page(0).requireView().findViewById<View>(R.id.btnDownload).performClick()
        // Waits until the download is saved; the extra idle() runs what is still queued before the
        // row is read.
        assertTrue(idleUntil { preferences.videos.size == 1 })
        idle()
        val row = main.row(0)!!
        assertEquals(1, main.rows().adapter!!.itemCount)
        assertTrue(row.title().startsWith("Sunset reel"))
        // Unlike the in-progress row, the saved one hides its progress bar, and a click opens
        // PlayerActivity with the saved path as "url".
        assertTrue(!row.findViewById<View>(R.id.progress).isVisible())
        row.performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(preferences.videos[0].path, player.getStringExtra("url"))
    }

    @Test
    fun savedVideosStayListedNewestFirstAfterARestart() {
        preferences.saveVideo(video("old.mp4"))
        preferences.saveVideo(video("new.mp4"))
        // Two launches show that the newest-first order comes from what was saved, not from one
        // activity's state.
        repeat(2) {
            val main = startMain()
            assertEquals("title new.mp4", main.row(0)!!.title())
            assertEquals("title old.mp4", main.row(1)!!.title())
        }
    }

    @Test
    fun aMissingFileGivesFileNotFound() {
        // The path is a media content URI the test never inserts, so no file stands behind the
        // entry.
        preferences.saveVideo(video("gone.mp4", "content://media/external_primary/video/media/999"))
        val main = startMain()
        main.row(0)!!.performClick()
        assertEquals(main.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
