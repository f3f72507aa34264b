/*
 * Hosts the four-page main screen and coordinates sign-in, VIP status, the daily download counter
 * and ad display around it. onCreate connects the bottom navigation to a pager fed by MainAdapter,
 * binds the drawer header actions, and starts ad loading and billing. It also starts a sync of
 * stored user data to the remote store when a user is already signed in. Other components reach
 * this activity through the event bus: SHOW_ADS runs showAds, which tries a chain of loaded ad
 * formats, and SHOW_DATA refreshes the drawer header. Text shared from other apps is forwarded to
 * the download page, and fragments call the public methods to play a video, search a user or start
 * a download timeout.
 */
package com.torravel.snaptik.ui.main

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.torravel.snaptik.MyApplication
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.ui.download.DownloadFragment
import com.torravel.snaptik.ui.player.PlayerActivity
import com.torravel.snaptik.ui.search.SearchFragment
import com.torravel.snaptik.ui.store.StoreActivity
import com.torravel.snaptik.ui.trending.TrendFragment
import com.torravel.snaptik.ui.tutorial.TutorialActivity
import com.torravel.snaptik.ui.view.LockedViewPager
import com.torravel.snaptik.ui.video.VideoFragment
import com.torravel.snaptik.util.BillingHelper
import com.torravel.snaptik.util.DateTimeUtil
import com.torravel.snaptik.util.FirebaseHelper
import com.torravel.snaptik.util.RemoteConfigHelper
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The activity is its own Unity Ads initialization listener, so the two Unity placements are
 * requested only after onInitializationComplete fires.
 */
class MainActivity : AppCompatActivity(), IUnityAdsInitializationListener {
    private var adapter: MainAdapter? = null
    private var disposable: Disposable? = null
    /**
     * Holds the current download-timeout timer. Each setupTimeoutDownload call replaces it, and
     * onDestroy disposes it so the callback cannot run after the activity is gone.
     */
    private var disposableTimeOut: Disposable? = null
    /**
     * Each Google ad slot holds at most one loaded ad. A failed load stores null, and showAds
     * checks for null before choosing a format.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardInterstitialAd: RewardedInterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * loadUnityListener sets these when a Unity placement finishes loading, and
     * displayInterstitialAd and displayVideoReward clear them when they use the ad.
     */
    private var unityInterstitialLoaded = false
    private var unityRewardLoaded = false
    private var isAutoPlayAds = true
    private val preferenceHelper: PreferenceHelper = PreferenceHelper(this)
    /**
     * Public flag that other screens can set; setupTimeoutDownload sets it back to false when its
     * timer fires.
     */
    var isDownloading = false
    /**
     * These getters call findViewById on every access instead of caching the view, so they can
     * only be used after setContentView in onCreate.
     */
    private val viewPager: LockedViewPager get() = findViewById(R.id.viewPager)
    private val bottomNavigation: BottomNavigationView get() = findViewById(R.id.bottomNavigation)
    private val ivMenu: AppCompatImageView get() = findViewById(R.id.ivMenu)
    private val drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
    private val navDrawer: NavigationView get() = findViewById(R.id.navDrawer)
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Compares the placement id with the two placements this activity loads and ignores any other
     * id. A failed load leaves the matching flag false, so the matching display method returns
     * false.
     */
    private val loadUnityListener = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            if(placementId == "snaptik_interstitial_android") {
                unityInterstitialLoaded = true
            }

            if(placementId == "snaptik_reward_android") {
                unityRewardLoaded = true
            }
        }

        override fun onUnityAdsFailedToLoad(
            placementId: String,
            error: UnityAds.UnityAdsLoadError,
            message: String
        ) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme runs before super.onCreate so the theme is in place when the window and views
        // are created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initAds()
        adapter = MainAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        // With four pages, a limit of three on each side keeps every page attached once it has
        // been created, whichever page is showing.
        viewPager.offscreenPageLimit = 3

        // Clearing the tint list lets the menu icons show their own drawable colors instead of the
        // selection tint.
        bottomNavigation.itemIconTintList = null
        // Pages switch without animation. The trending item hides the menu button and makes the
        // bar transparent, and every other item restores both. Returning true marks the tapped
        // item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.navigation_home -> viewPager.setCurrentItem(PAGE_HOME, false)
                R.id.navigation_trending -> {
                    val trendFragment= adapter?.getItem(PAGE_TRENDING) as? TrendFragment
                    trendFragment?.setDidInit()
                    viewPager.setCurrentItem(PAGE_TRENDING, false)
                }

                // The else branch below sends any other item id, including navigation_search, to
                // the search page.
                R.id.navigation_video -> viewPager.setCurrentItem(PAGE_VIDEO, false)
                else -> viewPager.setCurrentItem(PAGE_SEARCH, false)
            }

            ivMenu.visibility = if (item.itemId == R.id.navigation_trending) View.GONE else View.VISIBLE
            bottomNavigation.setBackgroundResource(if (item.itemId == R.id.navigation_trending) android.R.color.transparent else R.color.bg_bottom_navigation)
            true
        }

        ivMenu.setOnClickListener {
            drawerLayout.openDrawer(navDrawer)
        }

        // Only requests the messaging token and logs that one arrived; the token value is not
        // stored here.
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            Log.d("firebase token", "received")
        }

        // All drawer actions live in header view 0, and each one closes the drawer before it runs.
        val header = navDrawer.getHeaderView(0)
        header.findViewById<View>(R.id.layoutLogout).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            logout()
        }

        header.findViewById<View>(R.id.tvLogin).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            showLogin()
        }

        header.findViewById<View>(R.id.layoutBuyVip).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            val intent = Intent(this, StoreActivity::class.java)
            intent.putExtra("is_sub", true)
            startActivity(intent)
        }

        header.findViewById<View>(R.id.layoutHowToUse).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            showTutorial()
        }

        header.findViewById<View>(R.id.layoutRateApp).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            rateApp()
        }

        header.findViewById<View>(R.id.layoutMoreApp).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            moreApp()
        }

        header.findViewById<View>(R.id.layoutFeedback).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            sendMail()
        }

        header.findViewById<View>(R.id.layoutPolicy).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            showPolicy()
        }

        header.findViewById<View>(R.id.layoutShare).setDebouncedOnClickListener {
            drawerLayout.closeDrawer(navDrawer)
            share()
        }

        // Only a user who is already signed in syncs at launch. A signed-out user gets no
        // checkOnline call here, only later through a non-OK sign-in result.
        if(firebaseAuth.currentUser != null) {
            getData()
        }

        initBilling()
        // Shared text received at launch is handled one second later on the main thread, after the
        // pager and adapter have been set up above.
        Handler().postDelayed({
            handleIntent()
        }, 1000)
    }

    /**
     * setIntent replaces the stored intent, so handleIntent and the share check in onResume both
     * see the new intent instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent()
    }

    /**
     * Acts only on a plain-text ACTION_SEND. Clearing the action marks the intent as consumed: a
     * later handleIntent call ignores it, and the check in onResume then allows an auto download.
     * A non-null EXTRA_TEXT goes unchanged to DownloadFragment.setLink, and a null one is ignored.
     */
    private fun handleIntent() {
        if(intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.action = null
            val url = intent.getStringExtra(Intent.EXTRA_TEXT)
            if(url != null) {
                val fragment = adapter?.getItem(PAGE_HOME) as? DownloadFragment
                fragment?.setLink(url)
            }
        }
    }

    /**
     * Purchases are restored only after the billing connection reports success; on failure the
     * stored VIP flag is left as it was.
     */
    private fun initBilling() {
        BillingHelper.getInstance().connect { success ->
            if(success) {
                restore()
            }
        }
    }

    /**
     * Any returned old subscription counts as VIP, and null counts as not VIP. A signed-in user's
     * flag goes to the remote record, and otherwise it goes to local preferences.
     */
    private fun restore() {
        BillingHelper.getInstance().getOldSubscriptions { sub ->
            val isVip = sub != null
            val currentUser = firebaseAuth.currentUser

            if (currentUser != null) {
                FirebaseHelper.setVip(currentUser.uid, isVip)
            } else {
                preferenceHelper.setVip(isVip)
            }
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the web store page when no app
     * handles that scheme.
     */
    private fun rateApp() {
        try {
            val rateIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + this.packageName))
            startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {
            val rateIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName))
            startActivity(rateIntent)
        }

    }

    /**
     * Uses the same market-then-web fallback as rateApp, but for the developer page.
     */
    private fun moreApp() {
        try {
            val moreIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("market://developer?id=" + "Example+Apps"))
            startActivity(moreIntent)

        } catch (anfe: ActivityNotFoundException) {
            val moreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + "Example+Apps"))
            startActivity(moreIntent)
        }
    }

    private fun showTutorial() {
        startActivity(Intent(this, TutorialActivity::class.java))
    }

    /**
     * Intent.setData clears any type set earlier, so only the mailto: URI decides which apps
     * match. The recipient comes from a string resource, and a missing handler shows a toast
     * instead of throwing.
     */
    private fun sendMail() {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_contact_us)))
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, R.string.mail_report_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the store page link from the app's own package name and shares it through a chooser.
     */
    private fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val link = "https://play.google.com/store/apps/details?id=$packageName"
        intent.putExtra(Intent.EXTRA_TEXT, link)
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    /**
     * Any exception while opening the policy page is caught and only printed.
     */
    private fun showPolicy() {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://policy.example/privacy-policy/")
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Signs out of both FirebaseAuth and AuthUI. The header refresh goes through the bus once the
     * AuthUI sign-out task completes, whether or not it succeeded.
     */
    private fun logout() {
        firebaseAuth.signOut()
        AuthUI.getInstance()
            .signOut(this)
            .addOnCompleteListener {
                showData()
            }
    }

    /**
     * Compares the stored last-online date string with today's. On the first mismatch it resets
     * the download count and records today, remotely for a signed-in user and locally otherwise.
     * For a local user, a later call on the same day finds equal strings and does nothing. For
     * example, a stored date from yesterday differs from today's string, so the counter resets
     * once.
     */
    private fun checkOnline() {
        val user = preferenceHelper.user
        val today = DateTimeUtil.convertDateToString(Date())

        if(user.lastOnline != today) {
            preferenceHelper.resetNumberDownload()
            val currentUser = firebaseAuth.currentUser
            if(currentUser != null) {
                FirebaseHelper.setLastOnline(currentUser.uid, today)
            } else {
                preferenceHelper.setLastOnline(today)
            }
        }
    }

    /**
     * Starts Unity Ads with test mode off and this activity as listener, then requests one ad of
     * each Google format. The Unity placements load later, in onInitializationComplete.
     */
    private fun initAds() {
        UnityAds.initialize(
            applicationContext,
            "YOUR_UNITY_GAME_ID",
            false,
            this
        )

        initInterstitial()
        initRewardAds()
        initRewardInterstitial()
    }

    /**
     * Shows the Unity interstitial only if its placement reported loaded. It then clears the flag
     * and requests the next ad at once, so a second call before that load finishes returns false.
     * The return value tells whether show was called.
     */
    private fun displayInterstitialAd(): Boolean {
        if(unityInterstitialLoaded) {
            UnityAds.show(this, "snaptik_interstitial_android", UnityAdsShowOptions(), null)
            unityInterstitialLoaded = false
            UnityAds.load("snaptik_interstitial_android", loadUnityListener)
            return true
        }

        return false
    }

    /**
     * Works the same way as displayInterstitialAd, but for the Unity rewarded placement.
     */
    private fun displayVideoReward(): Boolean {
        if(unityRewardLoaded) {
            UnityAds.show(this, "snaptik_reward_android", UnityAdsShowOptions(), null)
            unityRewardLoaded = false
            UnityAds.load("snaptik_reward_android", loadUnityListener)
            return true
        }
        return false
    }

    /**
     * Each load result replaces interstitialAd. A failure stores null, so showAds skips this
     * format until a later load succeeds.
     */
    private fun initInterstitial() {
        InterstitialAd.load(this,  "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                interstitialAd = null
            }
        })
    }

    /**
     * showAds requests this reload as soon as the current ad is on screen, so the next ad loads
     * while the user watches.
     */
    private fun initRewardInterstitial() {
        RewardedInterstitialAd.load(this,  "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(), object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                super.onAdLoaded(ad)
                rewardInterstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                rewardInterstitialAd = null
            }
        })
    }

    /**
     * Follows the same pattern as initRewardInterstitial: a failure stores null, and showAds
     * reloads once the ad is showing.
     */
    private fun initRewardAds() {
        RewardedAd.load(this,  "YOUR_REWARDED_AD_UNIT_ID", AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedAd = null
            }

            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }
        })
    }

    /**
     * Picks one ad in a fixed order. It tries the rewarded interstitial when isAuto is true or the
     * rewarded ad when it is false, then the Google interstitial for either, then the Unity
     * rewarded placement, then the Unity interstitial. If none is ready, an error dialog appears.
     * For example, isAuto false with rewardedAd null but interstitialAd loaded shows the
     * interstitial.
     */
    private fun showAds(isAuto: Boolean) {
        isAutoPlayAds = isAuto
        if(isAuto && rewardInterstitialAd != null) {
            rewardInterstitialAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                        initRewardInterstitial()
                    }
                }
            // The reward callbacks passed to show are empty, so this method grants no reward.
            rewardInterstitialAd!!.show(this) {
            }
        } else if(!isAuto && rewardedAd != null) {
            rewardedAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                        initRewardAds()
                    }
                }
            rewardedAd!!.show(this) {
            }
        } else if (interstitialAd != null) {
            // Unlike the two rewarded formats, the interstitial reloads only after the user
            // dismisses it.
            interstitialAd!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        initInterstitial()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                    }
                }
            interstitialAd!!.show(this)
        } else {
            // The && short-circuits, so the Unity interstitial is tried only when no Unity
            // rewarded ad was shown.
            if(!displayVideoReward() && !displayInterstitialAd()) {
                val message = getString(R.string.error_no_ads)
                showMessage(message)
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        }
    }


    /**
     * Skips the dialog once the activity is finishing, so no window is attached to an activity
     * that is going away.
     */
    private fun showMessage(message: String) {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Has the same guard as showMessage. OK only closes the dialog, while the negative button
     * stores the setting that getData checks before showing this bonus message again.
     */
    private fun showMessageFirstLogin(message: String) {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.do_not_show_again) { _, _ ->
                preferenceHelper.setShowInitialBonus(false)
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Offers phone and Google sign-in through AuthUI; the result comes back to onActivityResult
     * under REQUEST_LOGIN.
     */
    private fun showLogin() {
        val providers = arrayListOf(
            AuthUI.IdpConfig.PhoneBuilder().build(),
        AuthUI.IdpConfig.GoogleBuilder().build()
        )

        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setTheme(R.style.LoginTheme)
                .setLogo(R.drawable.img_logo)
                .build(),
            REQUEST_LOGIN
        )
    }

    /**
     * For a signed-in user, first pushes the local VIP flag and last-online date to the remote
     * record. It then fetches the remote user data asynchronously, stores it locally and refreshes
     * the header. checkOnline runs right away, before the fetch returns, so it compares against
     * the local user as it was before this fetch.
     */
    private fun getData() {
        val currentUser = firebaseAuth.currentUser
        if (currentUser != null) {
            val user = preferenceHelper.user
            FirebaseHelper.setVip(currentUser.uid, user.isVip())
            FirebaseHelper.setLastOnline(currentUser.uid, user.lastOnline)

            FirebaseHelper.getUserData(currentUser.uid) { userData ->
                preferenceHelper.setUser(userData)
                showData()
                Log.d("getUser success", "${preferenceHelper.user}")
                // An empty lastOnline in the fetched data marks a new remote record. That record
                // is initialised, and the bonus dialog appears unless the user turned it off.
                if (preferenceHelper.user.lastOnline.isEmpty()) {
                    FirebaseHelper.initUser(currentUser.uid)
                    if (preferenceHelper.getShowInitialBonus()) {
                        // The bonus amount is read from remote config at this moment, so it
                        // reflects the latest fetched value.
                        val dailyBonus = RemoteConfigHelper.getValueInt("android_snaptik_daily_coin")
                        val message = getString(R.string.message_login_coin, "$dailyBonus")
                        showMessageFirstLogin(message)
                    }
                }
            }
        }

        checkOnline()
    }

    private fun showData() {
        BusHelper.showData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // response is used only for logging. A cancelled sign-in also returns a non-OK result and
        // takes the same path as a failure.
        if (requestCode == REQUEST_LOGIN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                getData()
                // Successfully signed in
            } else {
                // Sign in failed: fall back to a local user
                Log.d("Login fail", "${response?.error}")
                // A local user is created only when none is stored yet, so an existing local
                // record and its counters are kept.
                if(preferenceHelper.userString.isEmpty()) {
                    preferenceHelper.createLocalUser()
                }
                checkOnline()
            }
        }
    }

    /**
     * Subscribes in onStart but unsubscribes only in onDestroy, so bus events still arrive while
     * the activity is stopped.
     */
    override fun onStart() {
        super.onStart()
        BusHelper.subscribe(this)
    }

    override fun onDestroy() {
        BusHelper.unsubscribe(this)
        disposable?.dispose()
        disposableTimeOut?.dispose()
        super.onDestroy()
    }

    /**
     * Remote config is fetched again on every resume. After a return from background the flag is
     * reset so this branch runs once. An auto download is then posted one second later, unless the
     * current intent is still an unconsumed share.
     */
    override fun onResume() {
        super.onResume()
        RemoteConfigHelper.fetch()

        if(MyApplication.wasInBackground) {
            MyApplication.wasInBackground = false

            if(intent?.action != Intent.ACTION_SEND) {
                Handler().postDelayed({
                    BusHelper.autoDownload()
                }, 1000)
            }
        }
    }

    /**
     * Passes the URI as a string extra under PlayerActivity.KEY_URL.
     */
    fun playVideo(uri: Uri) {
        startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.KEY_URL, uri.toString()))
    }

    /**
     * Restarts a 15-second timer that sets isDownloading back to false on the main thread. A
     * second call before the timer fires disposes the old one, so only the latest deadline counts:
     * calls at 0 s and 10 s clear the flag at 25 s.
     */
    fun setupTimeoutDownload() {
        disposableTimeOut?.dispose()
        disposableTimeOut = Observable.timer(15000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                isDownloading = false
            }
    }

    @Subscribe
    fun onReceivedData(event: BusEvent) {
        // Only SHOW_ADS and SHOW_DATA are handled; any other event type is ignored.
        when (event.eventType) {
            // show ads, data tells whether the rewarded interstitial is preferred
            BusHelper.SHOW_ADS -> {
                // A missing or non-Boolean payload defaults to true.
                val isAuto = event.data as? Boolean
                showAds(isAuto ?: true)
            }
            // user data changed
            BusHelper.SHOW_DATA -> {
                showUserData()
            }
        }
    }

    /**
     * These views sit in the drawer header and are found through the activity's view tree, and the
     * ?. calls skip any view that is not found. A signed-in user's display name is shown in place
     * of the login link.
     */
    private fun showUserData() {
        val currentUser = firebaseAuth.currentUser
        if (currentUser == null) {
            findViewById<AppCompatTextView>(R.id.tvLogin)?.visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvName)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutLogout)?.visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.tvName)?.text = currentUser.displayName
            findViewById<AppCompatTextView>(R.id.tvLogin)?.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.tvName)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutLogout)?.visibility = View.VISIBLE
        }
    }

    /**
     * Setting selectedItemId fires the navigation listener, which switches the pager to the search
     * page before searchUser is called on the cached fragment.
     */
    fun navigateSearchUser(uniqueId: String) {
        bottomNavigation.selectedItemId = R.id.navigation_search
        val searchFragment = adapter?.getItem(PAGE_SEARCH) as? SearchFragment
        searchFragment?.searchUser(uniqueId)
    }

    /**
     * The Unity placements are requested only here, after initialization succeeds.
     */
    override fun onInitializationComplete() {
        UnityAds.load("snaptik_reward_android", loadUnityListener)
        UnityAds.load("snaptik_interstitial_android", loadUnityListener)
    }

    /**
     * On failure nothing is loaded, so both Unity flags stay false and only the Google formats can
     * be shown.
     */
    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {

    }

    /**
     * The four fragments are created once and kept in this list, so getItem always returns the
     * same instance for a position; a page that the pager restores after recreation takes its
     * place. The activity relies on this when it calls getItem to reach a
     * live page and call setLink, setDidInit or searchUser. The order here must match PAGE_HOME,
     * PAGE_VIDEO, PAGE_TRENDING and PAGE_SEARCH. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only
     * the visible page reaches the resumed state.
     */
    class MainAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments = mutableListOf<Fragment>()

        init {
            fragments.add(DownloadFragment())
            fragments.add(VideoFragment())
            fragments.add(TrendFragment())
            fragments.add(SearchFragment())
        }


        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

        override fun getCount(): Int {
            return fragments.size
        }

    }

    companion object {
        /**
         * onActivityResult uses this request code to recognise the AuthUI sign-in result.
         */
        private const val REQUEST_LOGIN = 1991
        /**
         * These are positions in MainAdapter's list, used both for setCurrentItem and for getItem
         * lookups.
         */
        private const val PAGE_HOME = 0
        private const val PAGE_VIDEO = 1
        private const val PAGE_TRENDING = 2
        private const val PAGE_SEARCH = 3

    }
}
