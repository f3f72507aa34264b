/*
 * Tests of PlayerActivity, which plays the URL passed under KEY_URL in an ExoPlayer PlayerView.
 * The stub server's play link must become the current media item with repeat-one, and pause and
 * resume must turn playWhenReady off and on. The back icon finishes the screen, and a content URI
 * with no file behind it ends in a toast and a finished activity.
 */
package com.torravel.snaptik.ui.player

import android.content.Intent
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    /**
     * Returns the ActivityController rather than the activity, so tests can drive the lifecycle
     * with pause and resume.
     */
    private fun play(url: String) = start(
        PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra(PlayerActivity.KEY_URL, url)
    )

    @Test
    fun theUrlPlaysOnALoopPausesWhenHiddenAndBackCloses() {
        // Points at the stub server from AppTest, so the media item URI can be compared with the
        // exact string.
        val url = "http://127.0.0.1:${server.port()}/aweme/v1/play/?video_id=7100000000000000001"
        val controller = play(url)
        val player = controller.get().findViewById<PlayerView>(R.id.exoPlayer).player!!
        assertEquals(url, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertTrue(player.playWhenReady)
        // controller.pause runs onPause; the player must stop, and resume must start it again.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        controller.get().findViewById<View>(R.id.ivBack).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aMissingFileSaysFileNotFoundAndCloses() {
        // No media row backs this ID, and the error shows up asynchronously, hence idleUntil on
        // isFinishing before the toast is checked.
        val activity = play("content://media/external_primary/video/media/999").get()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(activity.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast())
    }
}
