/*
 * A grid screen that searches short videos by keyword, loads more pages as the user scrolls, and
 * lets the user download a result from a popup menu. search() serves first loads, reloads and
 * load-more alike. It shares keyword, keywordDefault, page and isLoading with the endless scroll
 * listener, so pages arrive in order and a fresh search starts again at page 0. A download first
 * passes the storage-permission check, then goes to DownloadTask with this fragment as its
 * ProgressListener. Those callbacks post progress to the bus and the adapter and clear the
 * activity's isDownloading flag. onAttach must run before onViewCreated, because search and
 * download use the objects it builds.
 */
package com.torravel.snaptik.ui.search

import android.Manifest
import android.app.AlertDialog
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
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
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
import com.torravel.snaptik.util.EndlessRecyclerViewScrollListener
import com.torravel.snaptik.util.PermissionUtil
import io.reactivex.disposables.Disposable

class SearchChildFragment : Fragment(), SearchChildAdapter.FeedListener, ProgressListener {
  private var appInteractor: AppInteractor? = null
  private var scrollListener: EndlessRecyclerViewScrollListener? = null
  internal var adapter: SearchChildAdapter? = null
  private var downloadTask: DownloadTask? = null
  private lateinit var preferenceHelper: PreferenceHelper
  /**
   * Holds the item picked from the menu while the permission check runs, because the no-argument
   * downloadVideo() reads it from here rather than from a parameter.
   */
  private var infoDownload: ItemJaonyInfo? = null
  /**
   * True from the start of a request until its success or error callback; it only blocks load-more
   * calls, never a fresh search.
   */
  internal var isLoading = false
  /**
   * Read from the "type_search" argument; 0 makes random keywords come from the challenge list,
   * any other value from the music list, and 2 opens on the empty layout instead of searching.
   */
  private var typeSearch = 0
  /**
   * keyword is the last keyword of a fresh search; keywordDefault is the random one, which
   * load-more falls back to while keyword is null.
   */
  internal var keyword: String? = null
  internal var keywordDefault: String? = null
  /**
   * Next page index sent to getSearch: a fresh search asks for page 0, and the first load-more
   * after it asks for page 1.
   */
  internal var page = 0
  private var request: Disposable? = null

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_search_child, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    adapter = SearchChildAdapter()
    adapter?.listener = this

    val manager = GridLayoutManager(context, 3)
    requireView().findViewById<RecyclerView>(R.id.rvFeed)?.layoutManager = manager
    requireView().findViewById<RecyclerView>(R.id.rvFeed)?.adapter = adapter
    // Continues paging on the same term: the user's keyword if set, otherwise the random default,
    // so scrolling never switches to a new random word.
    scrollListener = object : EndlessRecyclerViewScrollListener(manager) {
      override fun onLoadMore(page: Int, totalItemsCount: Int) {
        search(keyword ?: keywordDefault, true)
        FirebaseAnalytics.getInstance(requireContext()).logEvent("load_more_search", bundleOf())
      }
    }
    requireView().findViewById<RecyclerView>(R.id.rvFeed)?.addOnScrollListener(scrollListener!!)
    arguments?.let {
      typeSearch = it.getInt("type_search")
    }
    initNativeAds()
    if (typeSearch == 2) {
      requireView().findViewById<LinearLayout>(R.id.layoutEmpty)?.visibility = View.VISIBLE
    } else {
      search(null)
    }

    // The pull spinner is hidden at once because search() shows its own Lottie loading view for a
    // fresh search.
    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.setOnRefreshListener {
      requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.setRefreshing(false)
      reload()
    }
  }

  /**
   * Drops this fragment's bus registration so bus events no longer reach it after it is destroyed.
   */
  override fun onDestroy() {
    BusHelper.unsubscribe(this)
    super.onDestroy()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Built here so search() and the download path can use them from onViewCreated on.
    appInteractor = AppInteractor(context)
    preferenceHelper = PreferenceHelper(context)
    downloadTask = DownloadTask(context)
  }

  private fun initNativeAds() {
    val adOptions = NativeAdOptions.Builder().build()
    val adRequest = AdRequest.Builder().build()

    // Each id gets its own AdLoader, so each ad loads on its own and one failing load does not
    // stop the rest.
    listNativeAdId.forEach { id ->
      val adLoader = AdLoader.Builder(
          requireContext(), id
      ).forNativeAd { ad: NativeAd -> onNativeAdLoaded(ad) }
          .withNativeAdOptions(adOptions)
          .build()
      adLoader.loadAd(adRequest)
    }
  }

  // Loaded native ads are not used by this screen.
  private fun onNativeAdLoaded(ad: NativeAd) {

  }

  fun reload() {
    search(keyword)
  }

  private val listRandomChallenge = listOf(
      "dance", "hot girl", "cute", "bikini", "fun", "tiktok", "challenge", "best video"
  )

  private val listRandomMusic = listOf(
      "music", "dancing", "edm", "youtube", "instrument", "sing"
  )

  private val listNativeAdId = arrayOf(
      "ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002",
      "ca-app-pub-0000000000000000/0000000003", "ca-app-pub-0000000000000000/0000000004"
  )

  fun search(key: String?, isLoadMore: Boolean = false, type: Int = typeSearch) {
    // Without a keyword a random one is searched and kept as the default keyword
    val keySearch = if (key.isNullOrEmpty()) {
      (if (typeSearch == 0) listRandomChallenge else listRandomMusic).random()
          .also {
            keywordDefault = it
          }
    } else {
      // A load-more never overwrites keyword, so paging on the random default does not turn it
      // into the user's keyword.
      if (!isLoadMore) this.keyword = key
      key
    }
    // Only a load-more is dropped while a request runs. A fresh search cancels the running request
    // instead.
    if (isLoading && isLoadMore) return
    isLoading = true
    if (!isLoadMore) {
      // Disposing the running request keeps a late response for an older keyword from replacing
      // the new results. Resetting page and the scroll listener makes paging start over.
      request?.dispose()
      page = 0
      scrollListener?.reset()
      showLoading()
    }
    // The page is only advanced in the success branch, so a page that fails is requested again on
    // the next load-more.
    request = appInteractor?.getSearch(type, keySearch, page)?.result {
      doOnSuccess {
        isLoading = false
        hideLoading()
        adapter?.showData(it, isLoadMore)
        if (!isLoadMore) {
          // Only a fresh search jumps back to the top and shows the empty layout when nothing came
          // back.
          view?.findViewById<RecyclerView>(R.id.rvFeed)?.scrollToPosition(0)
          view?.findViewById<LinearLayout>(R.id.layoutEmpty)?.visibility =
              if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        page += 1
      }

      doOnError {
        isLoading = false
        // The retry passes type 0, so a second failure takes the else branch; a type-2 search is
        // retried at most once. isLoading is cleared first, so the retry is not dropped as a
        // load-more.
        if (type == 2) {
          // Retry the same keyword with search type 0
          search(keySearch, isLoadMore, 0)
        } else {
          // A failed load-more keeps the items already shown; a failed fresh search clears the
          // list.
          if (!isLoadMore) {
            adapter?.showData(arrayListOf(), false)
            view?.findViewById<LinearLayout>(R.id.layoutEmpty)?.visibility = View.VISIBLE
          }
          hideLoading()
        }
      }
    }
  }

  private fun showLoading() {
    requireView().findViewById<LottieAnimationView>(R.id.loading)?.playAnimation()
    requireView().findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.VISIBLE
  }

  /**
   * Uses view? because it runs from request callbacks that may arrive after the view is gone.
   */
  internal fun hideLoading() {
    view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
    view?.findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
  }

  override fun onPlayVideo(url: String?) {
    (activity as? MainActivity)?.playVideo(Uri.parse(url))
  }

  override fun onClickMore(view: View?, info: ItemJaonyInfo?) {
    val popup = PopupMenu(context, view)
    popup.inflate(R.menu.popup_menu_search)
    // Only the download item acts; returning true marks any click as handled.
    popup.setOnMenuItemClickListener {
      when (it?.itemId) {
        R.id.popup_download -> downloadVideo(info)
      }
      true
    }
    popup.show()
  }

  private fun downloadVideo(info: ItemJaonyInfo?) {
    infoDownload = info
    checkPermissionGallery()
  }

  override fun update(url: String, fileName: String, progress: Int, progressCapacity: String) {
    // Download callbacks may come from another thread, so each UI change is posted to the main
    // thread. A progress of -1 or 100 ends the download and clears the flag.
    activity?.runOnUiThread {
      Log.d("progress", progress.toString())
      BusHelper.updateProgress(fileName, progress)
      view?.findViewById<RecyclerView>(R.id.rvFeed)?.let { adapter?.updateProgress(it, url, progress) }
      if (progress == -1 || progress == 100) {
        (activity as? MainActivity)?.isDownloading = false
      }
    }
  }

  override fun cancelDownload() {
    activity?.runOnUiThread {
      (activity as? MainActivity)?.isDownloading = false
    }
  }

  override fun getLinkFailed(isSaveError: Boolean) {
    activity?.runOnUiThread {
      // Reuses cancelDownload to clear the flag, then picks the save-error or link-error message.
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
      BusHelper.addDownloading(downloadVideo)
      (activity as? MainActivity)?.setupTimeoutDownload()
    }
  }

  override fun downloadSuccess(downloadVideo: VideoDownload) {
    // Runs on the calling thread and adds one to the stored download count for each finished
    // video.
    BusHelper.downloadSuccess(downloadVideo)
    preferenceHelper.increaseNumberDownload()
  }

  /**
   * Users who are not VIP get one download at a time. While MainActivity reports a download in
   * progress, they get a dialog whose button opens the store with is_sub true. Missing fields
   * become empty strings. The flag is set before the task starts and cleared later by the
   * callbacks.
   */
  private fun downloadVideo() {
    val user = preferenceHelper.getUser()
    if ((activity as? MainActivity)?.isDownloading == true && !user.isVip()) {
      showMessage(getString(R.string.error_download_in_progress), R.string.buy_vip) { _, _ ->
        showStore(true)
      }
      return
    }
    val video = infoDownload?.video
    (activity as? MainActivity)?.isDownloading = true
    val info = VideoInfo(
        infoDownload?.desc ?: "", video?.cover ?: "", infoDownload?.author?.avatarThumb
        ?: "", infoDownload?.author?.uniqueId ?: ""
    )
    downloadTask?.downloadVideo(
        video?.id ?: "", "", video?.playAddr ?: "", info, Constant.Type.TIKTOK, this
    )
  }

  private fun showStore(isSub: Boolean = false) {
    val intent = Intent(context, StoreActivity::class.java)
    intent.putExtra("is_sub", isSub)
    startActivity(intent)
  }

  private fun showMessage(
      message: String, resOk: Int = R.string.ok,
      listener: DialogInterface.OnClickListener? = null
  ) {
    AlertDialog.Builder(activity).setTitle(R.string.app_name)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(resOk, listener)
        .setNegativeButton(R.string.cancel, null)
        .setIcon(R.mipmap.ic_launcher)
        .show()
  }

  private fun checkPermissionGallery() {
    if (PermissionUtil.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      downloadVideo()
    } else {
      // Request code 1999 is the one onRequestPermissionsResult checks before resuming the
      // download.
      PermissionUtil.requestPermission(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1999
      )
    }
  }


  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // A permission the user can still be asked about again is only logged. A granted one under
    // code 1999 resumes the download using the saved infoDownload.
    permissions.forEach {
      if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), it)) {
        Log.e("denied", it)
      } else {
        if (ActivityCompat.checkSelfPermission(
                requireContext(), it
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
}
