package com.torravel.snaptik

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.torravel.snaptik.ui.main.MainActivity
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.time.Duration

/**
 * Runs the app against the stub server; every activity a test starts is destroyed after it, and the
 * stand-ins' state that outlives a test is reset.
 */
abstract class AppTest {
    lateinit var server: StubServer
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        server = StubServer.start(0)
        System.setProperty("api.host", "127.0.0.1:${server.port()}")
    }

    @After
    fun stopServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
        server.stop()
        System.clearProperty("api.host")
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.clearForTest()
        BillingClient.clearPurchasesForTest()
        AdLoader.setFillForTest(null)
        RewardedInterstitialAd.setFillForTest(false)
        listOf("android_snaptik_download_api_type", "android_snaptik_trend_child_video_native_ads").forEach { FirebaseRemoteConfig.setValueForTest(it, null) }
        FirebaseApp.clearInstancesForTest()
        MyApplication.wasInBackground = false
    }

    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activity, intent).setup().also { controllers.add(it) }

    fun startMain(intent: Intent? = null): MainActivity = start(MainActivity::class.java, intent).get()

    /** The page of MainActivity's pager at this position. */
    fun MainActivity.page(position: Int): Fragment =
        (findViewById<ViewPager>(R.id.viewPager).adapter as FragmentStatePagerAdapter).getItem(position)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock included, until the condition holds, for up to ten seconds. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    fun View.isVisible() = visibility == View.VISIBLE

    /** A second local server that answers every request with the given handler. */
    fun localServer(handler: HttpHandler): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }

    /** A native ad with text assets only, for the stand-in AdLoader to hand out. */
    fun nativeAd(): NativeAd = object : NativeAd() {
        override fun getHeadline() = "Headline"
        override fun getBody() = "Body"
        override fun getCallToAction() = "Install"
        override fun getAdvertiser() = "Advertiser"
        override fun getStore() = "Store"
        override fun getStarRating() = 4.0
        override fun getIcon(): Image? = null
        override fun getImages(): List<Image> = emptyList()
        override fun getMediaContent(): MediaContent? = null
    }
}
