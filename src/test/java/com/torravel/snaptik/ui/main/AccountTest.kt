/*
 * Robolectric tests of MainActivity's account flows: drawer sign-in, the daily reset of the
 * download count, VIP status from billing at start, and the order in which showAds tries loaded
 * ads. Each test starts the main screen with startMain, drives views or BusHelper, and then drains
 * posted work with idle or idleUntil before it reads state. Results are checked in
 * PreferenceHelper, in cloud user data read back through FirebaseHelper, and in the latest alert
 * dialog. The ForTest hooks on FirebaseAuth, BillingClient and RewardedInterstitialAd seed a
 * signed-in user, a purchase or an ad fill before the code under test runs.
 */
package com.torravel.snaptik.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.firebase.ui.auth.KickoffActivity
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.torravel.snaptik.AppTest
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.User
import com.torravel.snaptik.util.DateTimeUtil
import com.torravel.snaptik.util.FirebaseHelper
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * A getter, so each read builds a new PreferenceHelper over the application and sees whatever
     * the activity has stored by then.
     */
    private val preferences get() = PreferenceHelper(RuntimeEnvironment.getApplication())
    /**
     * Computed once, when the test instance is created, in DateTimeUtil's string form, which is
     * the form compared with lastOnline below.
     */
    private val today = DateTimeUtil.convertDateToString(Date())

    /**
     * getUserData answers through a callback, so idle() must run the posted work before user is
     * read; if the callback never fires, the !! throws and the test fails there.
     */
    private fun cloudUser(uid: String): User {
        var user: User? = null
        FirebaseHelper.getUserData(uid) { user = it }
        idle()
        return user!!
    }

    /** Taps Login in the drawer and answers with what the sign-in screen gives back. */
    private fun MainActivity.signIn(signedIn: Boolean) {
        // Moves the shadowed clock two seconds forward before each tap, so successive signIn calls
        // in one test are spaced apart on that clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        findViewById<View>(R.id.tvLogin).performClick()
        idle()
        // Pops the intent recorded by startActivityForResult; asserting KickoffActivity proves the
        // Login tap launched the sign-in flow.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(KickoffActivity::class.java.name, request.intent.component?.className)
        // On success a user is put into FirebaseAuth before RESULT_OK is delivered, so the
        // activity's result handling finds a current user.
        if (signedIn) {
            FirebaseAuth.signInForTest("uid-1", "Ann")
            shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
        } else {
            // On failure the sign-in screen really runs with the request intent, and whatever
            // result code and data it set are forwarded unchanged.
            val screen = start(KickoffActivity::class.java, request.intent).get()
            shadowOf(this).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        idle()
    }

    @Test
    fun aFailedSignInKeepsOrCreatesTheLocalUserAndChecksTheDay() {
        val main = startMain()
        preferences.increaseNumberDownload()
        main.signIn(false)
        assertTrue(preferences.userString.isNotEmpty())
        assertEquals(today, preferences.user.lastOnline)
        assertEquals(0, preferences.numberDownload)

        preferences.setVip(true)
        main.signIn(false)
        assertTrue(preferences.user.isVip)
    }

    @Test
    fun aFirstSignInSyncsTheUserGreetsThemAndShowsTheDrawerAccount() {
        val main = startMain()
        preferences.setVip(true)
        main.signIn(true)
        // cloudUser fetches again on each call, so these two asserts read the stored record twice.
        assertTrue(cloudUser("uid-1").isVip)
        assertEquals(today, cloudUser("uid-1").lastOnline)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The expected message is the login-coin string formatted with "10".
        assertEquals(main.getString(R.string.message_login_coin, "10"), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(preferences.showInitialBonus)
        assertEquals("Ann", main.findViewById<TextView>(R.id.tvName).text.toString())
        assertTrue(main.findViewById<View>(R.id.layoutLogout).isVisible())
        assertFalse(main.findViewById<View>(R.id.tvLogin).isVisible())

        main.findViewById<View>(R.id.layoutLogout).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.findViewById<View>(R.id.tvLogin).isVisible())
        assertFalse(main.findViewById<View>(R.id.layoutLogout).isVisible())
    }

    @Test
    fun theFirstStartOfADayResetsTheDownloadCount() {
        FirebaseAuth.signInForTest("uid-1", "Ann")
        preferences.setLastOnline(today)
        preferences.increaseNumberDownload()
        startMain()
        idle()
        assertEquals(1, preferences.numberDownload)

        preferences.setLastOnline("01-01-2020")
        startMain()
        idle()
        assertEquals(0, preferences.numberDownload)
        assertEquals(today, cloudUser("uid-1").lastOnline)
    }

    @Test
    fun billingAtStartSetsVipFromAnOldSubscription() {
        preferences.setVip(true)
        startMain()
        assertTrue(idleUntil { !preferences.user.isVip })
        BillingClient.addPurchaseForTest("com.jaony.snaptik.subscription.weekly")
        startMain()
        assertTrue(idleUntil { preferences.user.isVip })
    }

    @Test
    fun showAdsTriesTheLoadedAdsInOrderAndElseSaysNoAds() {
        val main = startMain()
        idle()
        BusHelper.showAds(true)
        assertEquals(main.getString(R.string.error_no_ads), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // Clears the last dialog so the assertNull below looks only at dialogs shown after this
        // point.
        ShadowAlertDialog.reset()
        // loadUnityListener is private, so reflection reaches it to fire the SDK's load callback
        // by hand.
        val unity = MainActivity::class.java.getDeclaredField("loadUnityListener").apply { isAccessible = true }
        (unity.get(main) as com.unity3d.ads.IUnityAdsLoadListener).onUnityAdsAdLoaded("snaptik_interstitial_android")
        BusHelper.showAds(false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idle()
        BusHelper.showAds(false)
        assertEquals(main.getString(R.string.error_no_ads), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aRewardedInterstitialLoadedAtStartIsShownFirst() {
        RewardedInterstitialAd.setFillForTest(true)
        startMain()
        idle()
        BusHelper.showAds(true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
