/*
 * Shows a vertically swiped feed of trending videos, loaded page by page through AppInteractor and
 * handed to TrendingAdapter, which creates and releases the players. Swiping near the end requests
 * the next page, and the isLoading flag drops any request made while another is still pending.
 * Forward swipes are counted so that a preloaded native ad can interrupt the feed in a full-screen
 * dialog. Download, share and user taps come back from the adapter. A download first checks
 * storage permission, then runs DownloadTask with this fragment as its ProgressListener, which
 * drives the progress overlay and MainActivity's shared downloading flag.
 */
package com.torravel.snaptik.ui.trending

import android.Manifest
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

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.auth.FirebaseAuth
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

class TrendingFragment : Fragment(), TrendingAdapter.TrendingListener, ProgressListener {
    private lateinit var adapter: TrendingAdapter
    /**
     * Index of the next page to request. Every non-load-more fetch resets it to 0, and it is
     * incremented only after a successful response.
     */
    internal var page: Int = 0
    /**
     * Set at the start of a fetch and cleared in its hide-loading callback. While it is set,
     * getTrending returns at once, so at most one fetch is in flight.
     */
    internal var isLoading = false
    private val firebaseAuth = FirebaseAuth.getInstance()
    private lateinit var appInteractor: AppInteractor
    private lateinit var preferenceHelper: PreferenceHelper
    /**
     * Only the download started most recently drives the on-screen progress overlay. Progress for
     * any other download still goes to BusHelper.
     */
    private var lastVideoDownloading: VideoDownload? = null
    /**
     * The last selected page, used to tell forward swipes from backward ones.
     */
    private var currentPosition = 0
    private var countNativeAds = 0
    /**
     * The default of 5 is replaced in onViewCreated by the remote config value. A value of 0 turns
     * the native ad dialog off.
     */
    private var intervalNativeAds = 5
    private var nativeAd: NativeAd? = null
    /**
     * Created once and reused, with its content set again on every show.
     */
    private var dialogNativeAds : Dialog? = null
    private lateinit var downloadTask: DownloadTask

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trending, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appInteractor = AppInteractor(context)
        preferenceHelper = PreferenceHelper(context)
        downloadTask = DownloadTask(context)
        // The first fetch starts here, before any view exists. showLoading handles the missing
        // view through its nullable lookup.
        getTrending(true, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        intervalNativeAds = RemoteConfigHelper.getValueInt("android_snaptik_trend_native_ads")
        adapter = TrendingAdapter()
        adapter.listener = this@TrendingFragment
        val viewPager2 = requireView().findViewById<ViewPager2>(R.id.vpTrending)
        viewPager2.orientation = ViewPager2.ORIENTATION_VERTICAL
        viewPager2.adapter = adapter
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                adapter.initPlayer(requireView().findViewById(R.id.vpTrending))
                // Requests the next page when the user lands on the second-to-last item. With 20
                // items this fires at position 18; with three or fewer items, max pins it at
                // position 1.
                if (position == Math.max(adapter.itemCount, 3) - 2) {
                    getTrending(false, true)
                }
                // Every intervalNativeAds forward swipes, show the loaded native ad
                if (position > currentPosition) {
                    // Only forward swipes count. With an interval of 5, the dialog appears on the
                    // 5th, 10th and 15th forward swipe, and is skipped whenever no ad has loaded
                    // yet.
                    countNativeAds++
                    if (countNativeAds != 0 && intervalNativeAds != 0 && countNativeAds % intervalNativeAds == 0 && nativeAd != null) {
                        showDialogNativeAds()
                    }
                }
                // Updated after the comparison, so the next callback compares against this page.
                currentPosition = position
            }
        })
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            // The swipe spinner is hidden at once; the Lottie loading view that getTrending shows
            // stands in for it during the reload.
            refreshLayout.isRefreshing = false
            // A pull-to-refresh is neither init nor load-more, so showVideo receives isReload as
            // true.
            getTrending(isInit = false, isLoadMore = false)
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutProgress).setOnClickListener {
            val layoutProgress = requireView().findViewById<RelativeLayout>(R.id.layoutProgress)
            // Tapping the overlay only hides it. The download keeps running, and BusHelper still
            // receives its progress.
            layoutProgress?.visibility = View.GONE
        }
        initNativeAds()
    }

    private fun initNativeAds(){
        // The loaded ad is stored here and only shown later from onPageSelected. One ad is
        // requested each time the view is created.
        val adLoader: AdLoader = AdLoader.Builder(requireActivity(), "ca-app-pub-0000000000000000/0000000000")
            .forNativeAd { nativeAd ->
                this@TrendingFragment.nativeAd = nativeAd
            }.withNativeAdOptions(NativeAdOptions.Builder()
                .build()).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun showDialogNativeAds() {
        activity?.apply {
            if (dialogNativeAds == null) {
                // The dialog is not cancelable, so the close icon is the only way out, and that
                // icon also restarts playback.
                dialogNativeAds = Dialog(this, R.style.FullScreenDialog)
            }
            dialogNativeAds?.setCancelable(false)
            dialogNativeAds?.setContentView(R.layout.layout_native_ads_trend)
            val styles = NativeTemplateStyle.Builder().build()
            val templateView: TemplateView? = dialogNativeAds?.findViewById(R.id.templateView)
            templateView?.setStyles(styles)
            templateView?.setNativeAd(nativeAd)
            dialogNativeAds?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
                dialogNativeAds?.dismiss()
                adapter.initPlayer(requireView().findViewById(R.id.vpTrending))
            }
            // Players are released before the dialog shows, so no video plays behind the ad.
            adapter.releaseAllPlayer(requireView().findViewById(R.id.vpTrending))
            dialogNativeAds?.show()
        }
    }

    private fun getTrending(isInit: Boolean, isLoadMore: Boolean) {
        // Every load sets isLoading; only fresh loads reset page to 0. A load-more keeps the
        // current page and appends to it.
        if (isLoading) return
        isLoading = true
        if (isLoadMore.not()) {
            showLoading()
            page = 0
        }
        // isInit is true only for the fetch started from onAttach.
        appInteractor.getTrending(page, isInit, isLoadMore).result {
            doOnSuccess {
                // The page advances only on success, so a failed load-more asks for the same page
                // next time. isReload is true only when the fetch is neither the first load nor a
                // load-more.
                page++
                showVideo(it, isInit.not() && isLoadMore.not(), isLoadMore)
            }
            doHideLoading {
                // Clearing the flag in this callback is what lets getTrending accept its next
                // request.
                isLoading = false
                hideLoading()
            }
        }
    }

    internal fun showVideo(
        data: List<ItemJaonyInfo>, isReload: Boolean, isLoadMore: Boolean
    ) {
        if (isLoadMore.not()) {
            // A fresh or refreshed list replaces the items, so existing players are released
            // first. A load-more appends and leaves the current video playing.
            adapter.releaseAllPlayer(requireView().findViewById(R.id.vpTrending))
        }
        adapter.showData(data, isReload, isLoadMore)
    }

    private fun showLoading() {
        // Uses the nullable view because this also runs from onAttach, before onCreateView.
        val loading = view?.findViewById<LottieAnimationView>(R.id.loading)
        loading?.playAnimation()
        loading?.visibility = View.VISIBLE
    }

    internal fun hideLoading() {
        val loading = requireView().findViewById<LottieAnimationView>(R.id.loading)
        loading?.cancelAnimation()
        loading?.visibility = View.GONE
    }

    private var infoDownload: ItemJaonyInfo? = null

    override fun onShare(url: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        // The chooser asks for a target app each time, instead of using a remembered default.
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    override fun onDownload(info: ItemJaonyInfo?) {
        // Kept until the permission outcome is known, because downloadVideo reads the item from
        // this field rather than from a parameter.
        infoDownload = info
        checkPermissionGallery()
    }

    override fun onClickUser(uniqueId: String) {
        val mainActivity = activity as? MainActivity
        // Navigation is left to MainActivity; under any other host activity the tap does nothing.
        mainActivity?.navigateSearchUser(uniqueId)
    }

    override fun onResume() {
        super.onResume()
        try {
            adapter.initPlayer(requireView().findViewById(R.id.vpTrending))
        } catch (e: UninitializedPropertyAccessException) {
            e.printStackTrace()
        }
    }

    // Reloads the feed when the current video's cover link has expired
    private fun checkExpire() {
        try {
            val size = adapter.listTrending.size
            val viewPager2 = requireView().findViewById<ViewPager2>(R.id.vpTrending)
            val currentItem = viewPager2.currentItem
            if (currentItem >= 0 && size > currentItem) {
                val expiresParam =
                    adapter.listTrending[viewPager2.currentItem]?.video?.originCover?.let { Uri.parse(it) }
                        ?.getQueryParameter(
                            "x-expires"
                        )
                val expires = expiresParam?.toInt()
                if (expires != null) {
                    if (expires < System.currentTimeMillis() / 1000) {
                        getTrending(
                            isInit = false,
                            isLoadMore = false
                        )
                    }
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Both onPause and onStop release the players, so playback stops whenever the fragment
        // leaves the foreground; onResume creates them again.
        adapter.releaseAllPlayer(requireView().findViewById(R.id.vpTrending))
    }

    override fun onStop() {
        super.onStop()
        adapter.releaseAllPlayer(requireView().findViewById(R.id.vpTrending))
    }

    override fun update(url: String, fileName: String, progress: Int, progressCapacity: String) {
        // Callbacks may arrive off the main thread, so the work is posted to it. When the fragment
        // has no activity, the whole update is dropped, including the BusHelper call.
        activity?.runOnUiThread {
            Log.d("progress", progress.toString())
            BusHelper.updateProgress(fileName, progress)
            if (fileName == lastVideoDownloading?.name) {
                requireView().findViewById<CircularProgressBar>(R.id.progressView)?.progress =
                    progress.toFloat()
                requireView().findViewById<AppCompatTextView>(R.id.tvProgress)?.text =
                    "$progress%"
            }
            // A progress of -1 or 100 ends a download and frees MainActivity for the next non-VIP
            // download.
            if (progress == -1 || progress == 100) {
                val mainActivity = activity as? MainActivity
                mainActivity?.isDownloading = false
            }
        }
    }

    override fun cancelDownload() {
        activity?.runOnUiThread {
            val mainActivity = activity as? MainActivity
            mainActivity?.isDownloading = false
            hideLoading()
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.GONE
        }
    }

    override fun getLinkFailed(isSaveError: Boolean) {
        activity?.runOnUiThread {
            // Reuses cancelDownload to clear the shared flag and the overlay before the error
            // toast. isSaveError picks between the save message and the fetch message.
            cancelDownload()
            Toast.makeText(
                requireActivity(),
                if (isSaveError) R.string.error_save_video_fail else R.string.error_get_video_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun startDownload(downloadVideo: VideoDownload) {
        activity?.runOnUiThread {
            // Remembered so that update and downloadSuccess can tell whether a callback belongs to
            // the download shown in the overlay.
            lastVideoDownloading = downloadVideo
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility =
                View.VISIBLE
            requireView().findViewById<CircularProgressBar>(R.id.progressView)?.progress = 0f
            requireView().findViewById<AppCompatTextView>(R.id.tvProgress)?.text = "0%"
            hideLoading()
            BusHelper.addDownloading(downloadVideo)
            val mainActivity = activity as? MainActivity
            // MainActivity starts its timeout only once the download has actually begun.
            mainActivity?.setupTimeoutDownload()
        }
    }

    override fun downloadSuccess(download: VideoDownload) {
        // The overlay is hidden only if it is showing this download.
        if (download.name == lastVideoDownloading?.name) {
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.GONE
        }
        BusHelper.downloadSuccess(download)
        preferenceHelper.increaseNumberDownload()
        val numberDl = RemoteConfigHelper.getValueInt("android_snaptik_interval_download")
        // Every numberDl-th completed download triggers an ad for non-VIP users. With a value of
        // 3, downloads 3, 6 and 9 do.
        if (preferenceHelper.numberDownload % numberDl == 0) {
            if (preferenceHelper.user.isVip.not()) {
                BusHelper.showAds(true)
            }
        }
    }

    private fun downloadVideo() {
        val user = preferenceHelper.user
        val mainActivity = activity as? MainActivity
        // Non-VIP users are limited to one download at a time and are offered the subscription
        // store instead. VIP users may start another download while one is running.
        if (mainActivity?.isDownloading == true && user.isVip.not()) {
            val errorDownload = getString(R.string.error_download_in_progress)
            showMessage(errorDownload, R.string.buy_vip) { _, _ -> showStore(true) }
        } else {
            val videoData = infoDownload?.video
            showLoading()
            // Set before the task starts so that a second tap is refused while this download runs.
            // update, cancelDownload and getLinkFailed clear it.
            mainActivity?.isDownloading = true
            // Missing fields become empty strings, so a null item still yields a VideoInfo.
            val info = VideoInfo(
                infoDownload?.desc.orEmpty(),
                videoData?.cover.orEmpty(),
                infoDownload?.author?.avatarThumb.orEmpty(),
                infoDownload?.author?.uniqueId.orEmpty()
            )
            downloadTask.downloadVideo(
                videoData?.id.orEmpty(),
                "",
                videoData?.playAddr.orEmpty(),
                info,
                Constant.Type.TIKTOK,
                this
            )
        }
    }

    private fun showStore(isSub: Boolean = false) {
        val intent = Intent(context, StoreActivity::class.java)
        // The busy-download dialog passes true here; other callers get the default of false.
        intent.putExtra("is_sub", isSub)
        startActivity(intent)
    }

    private fun showMessage(
        message: String, resOk: Int = R.string.ok, listener: DialogInterface.OnClickListener? = null
    ) {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        AlertDialog.Builder(requireActivity()).setTitle(R.string.app_name).setMessage(message)
            .setCancelable(false).setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, null).setIcon(R.mipmap.ic_launcher).show()
    }

    private fun checkPermissionGallery() {
        // Downloads at once if the permission is already granted. Otherwise the answer arrives in
        // onRequestPermissionsResult with request code 1999.
        if (PermissionUtil.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadVideo()
        } else {
            PermissionUtil.requestPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1999
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), permission
                )
            ) Log.e("denied", permission)
            else if (ActivityCompat.checkSelfPermission(
                    requireContext(), permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // A granted permission starts a download only for the gallery request code.
                if (requestCode == 1999) {
                    downloadVideo()
                }
                Log.e("allowed", permission)
            } else {
                downloadVideo()
            }
        }
    }
}
