/*
 * Shows a vertically paged video feed that is loaded one page at a time, mixes native ads into it
 * as null entries, and lets the user share or download a video while a progress overlay is shown.
 * onAttach makes sure the device is registered, then fetches the first page. Selecting a page near
 * the end fetches the next one, and isLoading keeps two fetches from overlapping. Players are
 * released on pause, stop and reload, and started again on resume or page change. Downloads run
 * through DownloadTask with this fragment as its ProgressListener, and the callbacks update the
 * overlay, BusHelper and MainActivity's isDownloading flag.
 */
package com.torravel.snaptik.ui.trending

import android.Manifest.permission
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.torravel.snaptik.Constant
import com.torravel.snaptik.R
import com.torravel.snaptik.api.ProgressListener
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.data.VideoInfo
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.extension.result
import com.torravel.snaptik.interactor.AppInteractor
import com.torravel.snaptik.task.DownloadTask
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.store.StoreActivity
import com.torravel.snaptik.ui.template.NativeTemplateStyle
import com.torravel.snaptik.ui.template.TemplateView
import com.torravel.snaptik.util.PermissionUtil
import com.torravel.snaptik.util.RemoteConfigHelper
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import kotlin.math.max

/**
 * Serves as the adapter's TrendingListener for share, download and user clicks, and as the
 * ProgressListener that DownloadTask reports back to.
 */
class TrendChildFragment : Fragment(), TrendChildAdapter.TrendingListener, ProgressListener {
    /**
     * initPlayer gets its own AdLoader for each id in initNativeAds, so every id can add ads to
     * the adapter's pool on its own.
     */
    private val listNativeAdId = arrayOf(
        "YOUR_NATIVE_AD_UNIT_ID_1",
        "YOUR_NATIVE_AD_UNIT_ID_2",
        "YOUR_NATIVE_AD_UNIT_ID_3",
        "YOUR_NATIVE_AD_UNIT_ID_4",
        "YOUR_NATIVE_AD_UNIT_ID_5",
    )

    /**
     * Starts at 5 and is replaced in onViewCreated by the remote config value.
     */
    private var intervalNativeAds = 5
    private var nativeAd: NativeAd? = null
    private var dialogNativeAds: Dialog? = null
    /**
     * Counts forward swipes only, because onPageSelected increments it just when the new position
     * is greater than currentPosition.
     */
    private var countNativeAds = 0

    private lateinit var adapter: TrendChildAdapter
    /**
     * Index of the next page to request: it is reset to 0 by every fetch that is not a load-more
     * and incremented after each successful one.
     */
    var page = 0
    /**
     * Set at the start of getRootFeed and cleared in its doHideLoading callback; while it is true,
     * further getRootFeed calls return at once.
     */
    var isLoading = false
    lateinit var preferenceHelper: PreferenceHelper
    private var downloadTask: DownloadTask? = null
    /**
     * Holds the item picked in onDownload across the permission request, so downloadVideo can
     * still read it after the grant arrives.
     */
    private var infoDownload: ItemJaonyInfo? = null
    private var isTabForYou = false
    /**
     * The last selected page, compared with the new position to detect forward swipes.
     */
    private var currentPosition = 0
    private lateinit var appInteractor: AppInteractor
    /**
     * Progress and success callbacks touch the overlay only when the file name matches this
     * download, so updates from an earlier download still running reach BusHelper alone.
     */
    private var lastVideoDownloading: VideoDownload? = null
    /**
     * The views are looked up on every access; the nullable getters give null once there is no
     * view, so late callbacks that use them do nothing.
     */
    private val vpTrending: ViewPager2 get() = requireView().findViewById(R.id.vpTrending)
    private val refreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.refreshLayout)
    private val btnRetry: AppCompatTextView? get() = view?.findViewById(R.id.btnRetry)
    private val layoutProgress: RelativeLayout? get() = view?.findViewById(R.id.layoutProgress)
    private val loading: LottieAnimationView? get() = view?.findViewById(R.id.loading)
    private val progressView: CircularProgressBar? get() = view?.findViewById(R.id.progressView)
    private val tvProgress: AppCompatTextView? get() = view?.findViewById(R.id.tvProgress)
    private val tvProgressCapacity: AppCompatTextView? get() = view?.findViewById(R.id.tvProgressCapacity)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trend_child, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appInteractor = AppInteractor(context)
        preferenceHelper = PreferenceHelper(context)
        downloadTask = DownloadTask(context)
        arguments?.let {
            isTabForYou = it.getBoolean("trend_is_tab_for_you")
        }
        // Starts the first fetch as soon as the fragment is attached, with isInit true so
        // showVideo gets isReload false for this first result.
        getTrending(true,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        intervalNativeAds = RemoteConfigHelper.getValueInt("android_snaptik_trend_native_ads")
        adapter = TrendChildAdapter()
        adapter.listener = this
        vpTrending.orientation = ViewPager2.ORIENTATION_VERTICAL
        vpTrending.adapter = adapter
        vpTrending.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Called on every selection so the adapter can start playback for the page now on
                // screen.
                adapter.initPlayer(vpTrending)
                // Load the next page a few items before reaching the end
                if (position==max(adapter.itemCount,4)-3) {
                    getTrending(isLoadMore = true)
                    FirebaseAnalytics.getInstance(requireContext())
                        .logEvent("load_more_trend", bundleOf())
                }
                if(position>currentPosition){
                    countNativeAds+=1
                }
                currentPosition = position
            }
        })
        refreshLayout.setOnRefreshListener {
            // Stops the swipe spinner at once; getTrending with no arguments resets page to 0 and
            // shows the Lottie loading view instead.
            refreshLayout.isRefreshing=false
            getTrending()
        }
        btnRetry?.setOnClickListener {
            showLoading()
            getTrending()
        }
        layoutProgress?.setOnClickListener {
            // Tapping the overlay only hides it; the download goes on, and later update calls keep
            // writing to the hidden views.
            layoutProgress?.visibility = View.GONE
        }
        initNativeAds()
    }
    /**
     * Sends one shared request through a loader per ad unit id, in portrait ratio with sound on,
     * and appends each ad to adapter.nativeAds in the order ads arrive.
     */
    private fun initNativeAds() {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(false)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
            .build()
        val adRequest = AdRequest.Builder().build()
        listNativeAdId.forEach { idNativeAD ->
            val adLoader =
                AdLoader.Builder(requireContext(), idNativeAD)
                    .forNativeAd { ad: NativeAd ->
                        adapter.nativeAds += ad
                    }
                    .withNativeAdOptions(adOptions)
                    .build()
            adLoader.loadAd(adRequest)
        }
    }

    /**
     * Builds a single full-screen Dialog on first use and reuses it afterwards, filling its
     * template with the nativeAd field. Players are released before it shows and started again
     * when the close icon is tapped.
     */
    private fun showDialogNativeAds() {
        activity?.let { activity ->
            if (dialogNativeAds==null) {
                dialogNativeAds = Dialog(activity, R.style.FullScreenDialog)
            }
            dialogNativeAds?.setCancelable(false)
            dialogNativeAds?.setContentView(R.layout.layout_native_ads_trend)
            val styles = NativeTemplateStyle.Builder().build()
            val template: TemplateView? = dialogNativeAds?.findViewById(R.id.templateView)
            template?.setStyles(styles)
            template?.setNativeAd(nativeAd)

            val imageView: ImageView? = dialogNativeAds?.findViewById(R.id.ivClose)
            imageView?.setOnClickListener {
                dialogNativeAds?.dismiss()
                adapter.initPlayer(vpTrending)
            }

            adapter.releaseAllPlayer(vpTrending)
            dialogNativeAds?.show()
        }
    }

    /**
     * Registers the device before the feed is fetched when no device info is stored, using the
     * saved country code or "US" if it is empty. After the registration result is stored, it goes
     * on to getRootFeed. The retry button is shown on error only for fetches that are not
     * load-more, so a failed background load keeps the current list.
     */
    private fun getTrending(
        isInit: Boolean = false,
        isLoadMore: Boolean = false
    ) {
        btnRetry?.visibility = View.GONE
        if (preferenceHelper.deviceInfo == null) {
            appInteractor.registerDevice(preferenceHelper.countryCode.ifEmpty { "US" })
                .result {
                    doOnSuccess {
                        preferenceHelper.setDeviceInfo(it)
                        getRootFeed(isInit, isLoadMore)
                    }

                    doHideLoading {
                        isLoading = false
                    }

                    doOnError {
                        hideLoading()
                        if (!isLoadMore) {
                            showRetry()
                        }
                    }
                }
        } else {
            getRootFeed(isInit, isLoadMore)
        }
    }

    private fun getRootFeed(
        isInit: Boolean = false,
        isLoadMore: Boolean = false
    ) {
        // Every fetch sets isLoading, so no other fetch starts until it finishes.
        if (isLoading) {
            return
        }
        isLoading = true
        // A fresh or reload fetch starts again from page 0 and shows the loading animation; a
        // load-more continues from the current page quietly.
        if (!isLoadMore) {
            showLoading()
            page = 0
        }
        appInteractor.getRootFeed(page).result {
            doOnSuccess {
                // page is incremented before showVideo, so the first success passes page 1 to the
                // ad-slot check. isReload is true only for fetches that are neither initial nor
                // load-more, such as refresh, retry or an expired feed.
                page += 1
                showVideo(it, !isInit && !isLoadMore, isLoadMore)
            }

            doHideLoading {
                isLoading = false
                hideLoading()
            }

            doOnError {
                // A failed load-more leaves the list as it is and shows nothing.
                if (!isLoadMore) {
                    showRetry()
                }
            }
        }
    }

    private fun showRetry() {
        // Players are released before the list is emptied, so nothing keeps playing behind the
        // retry button.
        adapter.releaseAllPlayer(vpTrending)
        adapter.showData(arrayListOf(), false, false)
        btnRetry?.visibility = View.VISIBLE
    }


    private fun showVideo(
        data: List<ItemJaonyInfo>, isReload: Boolean,
        isLoadMore: Boolean
    ) {
        // A load-more keeps the current players, because the pages already shown remain in the
        // list.
        if (!isLoadMore) {
            adapter.releaseAllPlayer(vpTrending)
        }
        val listData = arrayListOf<ItemJaonyInfo?>()
        listData.addAll(data)
        // A null item marks a native ad slot
        if (page % RemoteConfigHelper.getValueInt("android_snaptik_trend_child_video_native_ads") == 0) {
            if (adapter.nativeAds.isNotEmpty()) {
                listData.add(null)
            }
        }
        adapter.showData(listData, isReload, isLoadMore)
    }

    private fun showLoading() {
        loading?.playAnimation()
        loading?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loading?.cancelAnimation()
        loading?.visibility = View.GONE
    }

    /**
     * Offers the video URL as plain text through the system chooser.
     */
    override fun onShare(url: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    override fun onDownload(info: ItemJaonyInfo?) {
        infoDownload = info
        // The permission check leads to downloadVideo once write storage permission is present,
        // either at once or from onRequestPermissionsResult.
        checkPermissionGallery()
    }

    override fun onClickUser(uniqueId: String) {
        (activity as? MainActivity)?.navigateSearchUser(uniqueId)
    }

    override fun onResume() {
        super.onResume()
        checkRefresh()
    }

    /**
     * Reads the "x-expires" query parameter of the current item's cover URL as Unix seconds and
     * fetches the feed again if that time has passed; a value that is not a number is caught and
     * logged.
     */
    private fun checkExpire() {
        try {
            val size = adapter.listTrending.size
            if (vpTrending.currentItem in 0 until size) {
                val expires =
                    adapter.listTrending[vpTrending.currentItem]?.video?.originCover?.let { Uri.parse(it) }?.getQueryParameter(
                        "x-expires"
                    )?.toInt()
                if (expires != null && expires < System.currentTimeMillis() / 1000) {
                    getTrending()
                }
            }

        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Example: a fetch 61 minutes ago gives 3,660,000 ms, which is at least 3,600,000, so the list
     * is cleared and reloaded. A stored value of 0 or less skips the check and simply restarts
     * players. The catch covers the case where adapter has not yet been set by onViewCreated.
     */
    private fun checkRefresh() {
        try {
            // Reload the feed when the last fetch is older than one hour
            if (preferenceHelper.lastFetchTrending > 0) {
                val now = System.currentTimeMillis()
                if (now - preferenceHelper.lastFetchTrending >= 3600000) {
                    adapter.releaseAllPlayer(vpTrending)
                    adapter.showData(arrayListOf(), false, false)
                    getTrending()
                    return
                }
            }
            adapter.initPlayer(vpTrending)
        } catch (e: UninitializedPropertyAccessException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Players are released in both onPause and onStop, so no video plays while the fragment is
        // not in front.
        adapter.releaseAllPlayer(vpTrending)
    }

    override fun onStop() {
        super.onStop()
        adapter.releaseAllPlayer(vpTrending)
    }

    /**
     * Posts to the UI thread because these views can only be changed there. Each update goes to
     * BusHelper by file name, and a progress of -1 or 100 clears MainActivity's isDownloading
     * flag.
     */
    override fun update(url: String,fileName: String, progress: Int, progressCapacity: String) {
        activity?.runOnUiThread {
            Log.d("progress", progress.toString())
            BusHelper.updateProgress(fileName, progress)
            if (fileName==lastVideoDownloading?.name) {
                progressView?.progress = progress.toFloat()
                tvProgress?.text = "$progress%"
                tvProgressCapacity?.text = progressCapacity
            }
            if (progress == -1 || progress == 100) {
                (activity as? MainActivity)?.isDownloading = false
            }
        }
    }

    /**
     * Clears the downloading flag so a new download can start, and removes both the loading
     * animation and the progress overlay.
     */
    override fun cancelDownload() {
        activity?.runOnUiThread {
            (activity as? MainActivity)?.isDownloading = false
            hideLoading()
            layoutProgress?.visibility = View.GONE
        }
    }

    override fun getLinkFailed(isSaveError: Boolean) {
        activity?.runOnUiThread {
            // cancelDownload posts its own runnable, so the toast is shown first and the views are
            // reset afterwards. The message depends on whether saving failed or fetching the link
            // failed.
            cancelDownload()
            Toast.makeText(
                activity,
                if (isSaveError) R.string.error_save_video_fail else R.string.error_get_video_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun startDownload(downloadVideo: VideoDownload) {
        activity?.runOnUiThread {
            // Remembers this download as the one the overlay follows, resets the display to 0% and
            // registers it with BusHelper before MainActivity starts its timeout.
            lastVideoDownloading=downloadVideo
            layoutProgress?.visibility = View.VISIBLE
            progressView?.progress = 0f
            tvProgress?.text = "0%"
            hideLoading()
            BusHelper.addDownloading(downloadVideo)
            (activity as? MainActivity)?.setupTimeoutDownload()
        }
    }

    /**
     * Runs on the calling thread, unlike the other callbacks; it hides the overlay only for the
     * followed download and adds one to the stored download count.
     */
    override fun downloadSuccess(downloadVideo: VideoDownload) {
        if(downloadVideo.name==lastVideoDownloading?.name) {
            layoutProgress?.visibility = View.GONE
        }
        BusHelper.downloadSuccess(downloadVideo)
        preferenceHelper.increaseNumberDownload()
    }

    private fun downloadVideo() {
        val user = preferenceHelper.user
        // A user who is not VIP cannot start a second download while MainActivity reports one in
        // progress; the dialog offers the store with is_sub set to true.
        if ((activity as? MainActivity)?.isDownloading == true && !user.isVip()) {
            showMessage(
                getString(R.string.error_download_in_progress),
                R.string.buy_vip
            ) { _, _ ->
                showStore(true)
            }
            return
        }
        val video = infoDownload?.video
        showLoading()
        (activity as? MainActivity)?.isDownloading = true
        // Any missing field of the chosen item becomes an empty string instead of stopping the
        // download.
        val info = VideoInfo(
            infoDownload?.desc ?: "",
            video?.cover ?: "",
            infoDownload?.author?.avatarThumb ?: "",
            infoDownload?.author?.uniqueId ?: ""
        )
        downloadTask?.downloadVideo(
            video?.id ?: "",
            "",
            video?.playAddr ?: "",
            info,
            type = Constant.Type.TIKTOK,
            listener = this@TrendChildFragment
        )
    }

    private fun showStore(isSub: Boolean = false) {
        val intent = Intent(context, StoreActivity::class.java)
        intent.putExtra("is_sub", isSub)
        startActivity(intent)
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it; its positive button runs the
     * listener, and Cancel just closes it.
     */
    private fun showMessage(
        message: String, @StringRes resOk: Int = R.string.ok,
        listener: DialogInterface.OnClickListener? = null
    ) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    private fun checkPermissionGallery() {
        if (PermissionUtil.hasPermissions(permission.WRITE_EXTERNAL_STORAGE)) {
            downloadVideo()
        } else {
            // Request code 1999 is the one onRequestPermissionsResult checks before it starts the
            // download.
            PermissionUtil.requestPermission(
                this,
                permission.WRITE_EXTERNAL_STORAGE,
                1999
            )
        }
    }

    /**
     * Handles each permission separately: when a rationale should be shown it only logs. Otherwise
     * downloadVideo is called if the permission was granted under code 1999, and also when it was
     * not granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEach {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), it)) {
                Log.e("denied", it)
            } else {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        it
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (requestCode == 1999) {
                        downloadVideo()
                    }
                    Log.e("allowed", it)
                } else {
                    downloadVideo()
                }
            }
        }
    }

    /**
     * Clears the adapter's isInit flag; calls made before onViewCreated or while the fragment is
     * not added do nothing.
     */
    fun setDidInit() {
        if (::adapter.isInitialized&&isAdded) {
            adapter.isInit = false
        }
    }


}
