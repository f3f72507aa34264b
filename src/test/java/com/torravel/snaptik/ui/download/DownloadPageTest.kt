/*
 * Exercises MainActivity's first page, the download page, against the stub server. Pasting, typing
 * or sharing a link fills the URL field and loads a preview. Downloading saves the file and adds
 * it to PreferenceHelper's video list. The tests also check dialogs, toasts, bus events, the
 * native ad and VIP state. Each view lookup goes to page 0, and each read of saved videos uses a
 * fresh PreferenceHelper.
 */
package com.torravel.snaptik.ui.download

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.Constant
import com.torravel.snaptik.MyApplication
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.data.VideoInfo
import com.torravel.snaptik.task.DownloadTask
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.player.PlayerActivity
import com.torravel.snaptik.ui.store.StoreActivity
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadPageTest : AppTest() {
    /**
     * The video id in this link is the one the stub server serves for it.
     */
    private val tiktokLink = "https://www.tiktok.com/@dancer_ann/video/7100000000000000001"
    private val instagramLink = "https://www.instagram.com/reel/AbC123/"
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew on each access, so every read sees what the app has stored by then.
     */
    private val preferences get() = PreferenceHelper(context)

    private fun MainActivity.view(id: Int): View = page(0).requireView().findViewById(id)

    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()

    private fun copy(text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", text))
    }

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun MainActivity.preview(link: String) {
        (view(R.id.edtUrl) as TextView).text = link
        // Setting the text alone, with no button, starts the preview. This waits up to ten seconds
        // for the video block to show.
        assertTrue(idleUntil { view(R.id.layoutVideo).isVisible() })
    }

    /**
     * The new entry is taken to be the last one, and the size must grow within ten seconds.
     */
    private fun MainActivity.download(link: String): VideoDownload {
        val saved = preferences.videos.size
        (view(R.id.edtUrl) as TextView).text = link
        view(R.id.btnDownload).performClick()
        assertTrue(idleUntil { preferences.videos.size > saved })
        return preferences.videos.last()
    }

    @Test
    fun pasteLinkPreviewsTheVideoAndATapPlaysIt() {
        val main = startMain()
        // The copied text carries spaces and a newline, and the field must end up holding the bare
        // link.
        copy("  $tiktokLink \n")
        main.view(R.id.btnPasteLink).performClick()
        assertEquals(tiktokLink, main.text(R.id.edtUrl))
        assertTrue(idleUntil { main.view(R.id.layoutVideo).isVisible() })
        assertTrue(main.view(R.id.tabTiktok).isSelected)
        assertEquals("Ann Dances", main.text(R.id.tvAuthorId))
        assertTrue(main.text(R.id.tvTitle).startsWith("Morning dance routine"))
        assertTrue(main.view(R.id.ivAvatar).isVisible())

        main.view(R.id.layoutVideo).performClick()
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        // The player receives the video's id as the video_id query parameter of its url extra.
        assertEquals("7100000000000000001", Uri.parse(player.getStringExtra("url")).getQueryParameter("video_id"))
    }

    @Test
    fun eachTiktokApiTypePreviewsTheSameVideo() {
        // Each remote api type gets a fresh MainActivity. Type 1 puts the author's unique id in
        // the author field and type 2 the nickname. The assertion message names the type that
        // failed.
        for (apiType in listOf(1, 2)) {
            FirebaseRemoteConfig.setValueForTest("android_snaptik_download_api_type", apiType)
            val main = startMain()
            main.preview(tiktokLink)
            assertEquals("$apiType", if (apiType == 1) "dancer_ann" else "Ann Dances", main.text(R.id.tvAuthorId))
            assertTrue(main.text(R.id.tvTitle).startsWith("Morning dance routine"))
        }
    }

    @Test
    fun anInstagramLinkSelectsItsTabAndPreviewsWithoutAvatar() {
        val main = startMain()
        main.preview(instagramLink)
        assertTrue(main.view(R.id.tabInstagram).isSelected)
        assertFalse(main.view(R.id.tabTiktok).isSelected)
        assertTrue(main.text(R.id.tvTitle).startsWith("Sunset reel"))
        // Instagram previews leave the avatar hidden.
        assertFalse(main.view(R.id.ivAvatar).isVisible())
    }

    @Test
    fun anUnknownLinkGivesTheGetVideoFailToast() {
        val main = startMain()
        (main.view(R.id.edtUrl) as TextView).text = "https://www.tiktok.com/@nobody/video/1"
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_get_video_fail) })
        assertFalse(main.view(R.id.layoutVideo).isVisible())
    }

    @Test
    fun downloadChecksTheFieldFirst() {
        val main = startMain()
        // An empty field gives only a toast, not a dialog.
        main.view(R.id.btnDownload).performClick()
        assertEquals(main.getString(R.string.url_empty), ShadowToast.getTextOfLatestToast())

        (main.view(R.id.edtUrl) as TextView).text = "https://example.com/video"
        // example.com matches no platform, as ConstantTest also requires, so this tap gets the
        // invalid-format dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        main.view(R.id.btnDownload).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.error_invalid_format), shadowOf(dialog).message)
    }

    @Test
    fun downloadWritesTheVideoThroughMediaStoreAndAnnouncesIt() {
        // Storage permission is granted first so the download can go on to save.
        grantStorage()
        val events = mutableListOf<BusEvent>()
        // Collects every BusEvent posted during the test. It is unsubscribed in finally so it
        // cannot see events from later tests.
        val subscriber = object {
            @Subscribe
            fun onEvent(event: BusEvent) {
                events.add(event)
            }
        }
        BusHelper.subscribe(subscriber)
        try {
            val main = startMain()
            val video = main.download(instagramLink)
            // The saved id comes from the stub's data for the reel, not from the link.
            assertEquals("7100000000000000019", video.id)
            // The file goes through MediaStore. Reading it back through its content URI must give
            // as many bytes as the stub's video.mp4 resource.
            assertTrue(video.path.startsWith("content://media/"))
            val bytes = context.contentResolver.openInputStream(Uri.parse(video.path))!!.use { it.readBytes() }
            assertEquals(javaClass.getResourceAsStream("/stubserver/video.mp4")!!.use { it.readBytes().size }, bytes.size)
            idle()
            assertEquals("100%", main.text(R.id.tvProgress))
            assertTrue(main.text(R.id.tvProgressCapacity).endsWith("KB"))
            assertTrue(events.any { it.eventType == BusHelper.ADD_DOWNLOADING })
            assertTrue(events.any { it.eventType == BusHelper.DOWNLOAD_SUCCESS && (it.data as VideoDownload).id == video.id })
        } finally {
            BusHelper.unsubscribe(subscriber)
        }
    }

    @Test
    fun aCancelledDownloadIsNotSaved() {
        grantStorage()
        val main = startMain()
        val release = CountDownLatch(1)
        // Declares 8192 bytes and sends the first 4096. It then holds for up to ten seconds until
        // released and sends the rest, so progress stops at 50% until the latch opens.
        val slow = localServer {
            it.sendResponseHeaders(200, 8192)
            it.responseBody.write(ByteArray(4096))
            it.responseBody.flush()
            release.await(10, TimeUnit.SECONDS)
            it.responseBody.write(ByteArray(4096))
            it.close()
        }
        try {
            val task = DownloadTask(main)
            val url = "http://127.0.0.1:${slow.address.port}/video.mp4"
            task.downloadVideo("slow", instagramLink, url, VideoInfo("t", ""), Constant.Type.INSTAGRAM, main.page(0) as DownloadFragment)
            assertTrue(idleUntil { main.text(R.id.tvProgress) == "50%" })
            // Cancelled at half-way. The transfer still finishes to 100%, but nothing may be
            // saved.
            task.cancelGetDownload()
            release.countDown()
            assertTrue(idleUntil { main.text(R.id.tvProgress) == "100%" })
            // Gives a late save time to land before the list is checked.
            Thread.sleep(300)
            idle()
            assertTrue(preferences.videos.isEmpty())
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun theNativeAdRegistersEachAssetView() {
        AdLoader.setFillForTest(nativeAd())
        val main = startMain()
        idle()
        val ad = main.view(R.id.layoutNativeAd).findViewById<NativeAdView>(R.id.native_ad_view)
        assertEquals("Headline", (ad.headlineView as TextView).text.toString())
        assertEquals("Body", (ad.bodyView as TextView).text.toString())
        assertEquals("Advertiser", (ad.advertiserView as TextView).text.toString())
        assertEquals("Store", (ad.storeView as TextView).text.toString())
        assertEquals(4f, (ad.starRatingView as RatingBar).rating)
        assertEquals(ad.findViewById<View>(R.id.native_ad_icon), ad.iconView)
    }

    @Test
    fun theSameVideoAgainAsksFirst() {
        grantStorage()
        val main = startMain()
        main.download(instagramLink)
        // Answering No first must leave the list at one entry with no download running. Answering
        // Yes must then save the same video a second time.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            // Cleared before each tap so the in-progress dialog cannot come up in place of the
            // duplicate-video question.
            main.isDownloading = false
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            main.view(R.id.btnDownload).performClick()
            assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == main.getString(R.string.error_video_exist) })
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
            // Cleared so the next wait sees a new dialog, not the one just answered.
            ShadowAlertDialog.reset()
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                idle()
                assertFalse(main.isDownloading)
                assertEquals(1, preferences.videos.size)
            }
        }
        assertTrue(idleUntil { preferences.videos.size == 2 })
    }

    @Test
    fun aSecondDownloadWhileOneRunsOffersTheStoreUnlessVip() {
        val main = startMain()
        // Forces the path where a download is already running.
        main.isDownloading = true
        (main.view(R.id.edtUrl) as TextView).text = instagramLink
        grantStorage()
        main.view(R.id.btnDownload).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.error_download_in_progress), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, store.component?.className)
        // The store is opened with is_sub set to true.
        assertTrue(store.getBooleanExtra("is_sub", false))

        // As VIP, the tap downloads even though isDownloading is still true.
        preferences.setVip(true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        main.view(R.id.btnDownload).performClick()
        assertTrue(idleUntil { preferences.videos.size == 1 })
    }

    @Test
    fun aFailedSaveGivesTheSaveFailToast() {
        val main = startMain()
        // An id the stub server does not serve, so the save fails and nothing is stored.
        val missing = "http://127.0.0.1:${server.port()}/aweme/v1/play/?video_id=404"
        DownloadTask(main).downloadVideo("404", instagramLink, missing, VideoInfo("t", ""), Constant.Type.INSTAGRAM, main.page(0) as DownloadFragment)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_save_video_fail) })
        assertTrue(preferences.videos.isEmpty())
    }

    @Test
    fun aSharedLinkFillsTheFieldOnceAndPreviews() {
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, instagramLink)
        val main = startMain(shared)
        assertTrue(idleUntil { main.view(R.id.layoutVideo).isVisible() })
        assertEquals(instagramLink, main.text(R.id.edtUrl))
        // A null action afterwards shows the share intent was used up, which keeps the link from
        // being applied a second time.
        assertNull(main.intent.action)
    }

    @Test
    fun autoDownloadPastesAndDownloadsOnReturnFromTheBackground() {
        grantStorage()
        // Built directly rather than through start(), so the test can pause, stop and restart it
        // itself. It also destroys the activity itself at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.view(R.id.switchAuto).performClick()
        assertTrue(preferences.autoDownload)
        assertTrue((main.view(R.id.switchAuto) as Switch).isChecked)
        copy(instagramLink)
        // Stopping marks the app as gone to the background. With auto download on, coming back
        // pastes the clipboard link and downloads it.
        controller.pause().stop()
        assertTrue(MyApplication.wasInBackground)
        controller.restart().resume()
        assertTrue(idleUntil { preferences.videos.size == 1 })
        assertEquals(instagramLink, main.text(R.id.edtUrl))
        controller.pause().stop().destroy()
    }

    @Test
    fun howToDownloadExpandsAndCollapses() {
        val main = startMain()
        // The title toggles the steps open and then shut.
        main.view(R.id.layoutTitleHowToDownload).performClick()
        assertTrue(main.view(R.id.layoutStepDownload).isVisible())
        main.view(R.id.layoutTitleHowToDownload).performClick()
        assertFalse(main.view(R.id.layoutStepDownload).isVisible())
    }

    @Test
    fun removeAdsOpensTheStoreAndVipSeesThePremiumBlock() {
        val main = startMain()
        // A non-VIP user sees the native ad and not the premium block.
        assertTrue(main.view(R.id.layoutNativeAd).isVisible())
        assertFalse(main.view(R.id.layoutPremium).isVisible())
        main.view(R.id.ivRemoveAds).performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        preferences.setVip(true)
        // Setting VIP alone does not change the page. showData makes it redraw, after which the ad
        // and its remove button give way to the premium block.
        BusHelper.showData()
        assertTrue(main.view(R.id.layoutPremium).isVisible())
        assertFalse(main.view(R.id.layoutNativeAd).isVisible())
        assertFalse(main.view(R.id.ivRemoveAds).isVisible())
    }
}
