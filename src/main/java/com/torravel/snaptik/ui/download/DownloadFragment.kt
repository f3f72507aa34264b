/*
 * Drives the screen where a user pastes or types a video link, sees a preview and starts a
 * download. Edits to the URL field feed a PublishSubject that is debounced into getThumbnail,
 * which matches the link to a platform with isValidFormat, switches the tab and asks DownloadTask
 * for a preview. The Download button validates the link, checks storage permission and calls
 * download(), which passes this fragment to DownloadTask as the ProgressListener. The
 * startDownload, update, downloadSuccess, getLinkFailed and cancelDownload callbacks then update
 * the progress overlay and forward state to BusHelper. MainActivity's isDownloading flag is shared
 * state that blocks a second download for non-VIP users, and onAttach must run first because it
 * creates downloadTask and preferenceHelper.
 */
package com.torravel.snaptik.ui.download

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.torravel.snaptik.Constant.Type
import com.torravel.snaptik.R
import com.torravel.snaptik.api.ProgressListener
import com.torravel.snaptik.api.ThumbnailListener
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.User
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.data.VideoInfo
import com.torravel.snaptik.extension.setAvatar
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.extension.setImage
import com.torravel.snaptik.task.DownloadTask
import com.torravel.snaptik.ui.main.MainActivity
import com.torravel.snaptik.ui.store.StoreActivity
import com.torravel.snaptik.ui.view.AdmobNativeView
import com.torravel.snaptik.ui.view.ViewSelected
import com.torravel.snaptik.util.PermissionUtil
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe

/**
 * Receives DownloadTask callbacks that may arrive off the main thread, so most of them post their
 * view work through runOnUiThread.
 */
class DownloadFragment : Fragment(), ProgressListener {

    companion object {
        /**
         * Quiet period in milliseconds before a burst of edits triggers one lookup; for example,
         * keys typed 100 ms apart give a single lookup 300 ms after the last key.
         */
        private const val DEBOUNCE_SEARCH_TIME = 300L
    }

    /**
     * Created in onAttach with the attaching context and null before that, which is why every use
     * goes through a safe call.
     */
    private var downloadTask: DownloadTask? = null
    private var debounceDispose: Disposable? = null
    /**
     * Platform used for the next preview or download; only a successful pattern match in
     * isValidFormat changes it, so a non-matching URL leaves the previous value in place.
     */
    private var currentType: Type = Type.TIKTOK

    /**
     * Set by startDownload; progress and success callbacks change the overlay only for a file with
     * this name, so earlier parallel downloads are still sent to BusHelper but not shown here.
     */
    private var lastVideoDownloading: VideoDownload? = null
    /**
     * Assigned in onAttach; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var preferenceHelper: PreferenceHelper
    /**
     * Emissions are plain signals whose value is ignored; the debounced subscriber reads the URL
     * from the field itself.
     */
    lateinit var lastClickSearchSubject: PublishSubject<Any>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new subject per view means edits in a recreated view never feed the old view's
        // subscription.
        lastClickSearchSubject = PublishSubject.create()
        // Text edits arrive in bursts, so lookups are collapsed to one getThumbnail call 300 ms
        // after the last edit. Results are observed on the main thread because getThumbnail reads
        // and changes views. A previous view's subscription is disposed here, the last one in
        // onDestroy.
        debounceDispose?.dispose()
        debounceDispose = lastClickSearchSubject
            .debounce(DEBOUNCE_SEARCH_TIME, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { getThumbnail() }

        // An empty field gives a toast, a non-matching link gives a one-button notice, and a match
        // sets currentType without moving the tab (isAutoChangeTab false) before the permission
        // check.
        requireView().findViewById<AppCompatTextView>(R.id.btnDownload)?.setDebouncedOnClickListener {
            if (requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.text.toString().isNotEmpty()) {
                if (isValidFormat(false))
                    checkPermissionGallery()
                else
                    showMessageNotice(getString(R.string.error_invalid_format))
            } else {
                Toast.makeText(activity, R.string.url_empty, Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.btnPasteLink)?.setDebouncedOnClickListener {
            pasteLink()
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivRemoveAds)?.setDebouncedOnClickListener {
            showStore(true)
        }

        // Stored at once in preferences and read again on each AUTO_DOWNLOAD event.
        requireView().findViewById<Switch>(R.id.switchAuto)?.setOnCheckedChangeListener { _, isChecked ->
            preferenceHelper.autoDownload = isChecked
        }

        // Tapping the overlay only hides it; the download keeps running and its progress still
        // goes to BusHelper.
        requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.GONE
        }

        requireView().findViewById<RelativeLayout>(R.id.layoutTitleHowToDownload)?.setOnClickListener {
            // Toggles on the current state: hidden steps are shown, visible steps are hidden.
            showHowToDownload(requireView().findViewById<LinearLayout>(R.id.layoutStepDownload)?.visibility == View.GONE)
        }

        requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or whitespace-only text hides the preview at once instead of waiting out
                // the debounce; a debounced emission still pending then finds the field empty in
                // getThumbnail and does nothing.
                if (TextUtils.isEmpty(s?.trim().toString())) {
                    showThumbnail()
                } else {
                    lastClickSearchSubject.onNext(true)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Picking a tab by hand changes only the hint; currentType keeps following the pattern
        // matched from the URL.
        requireView().findViewById<ViewSelected>(R.id.layoutType)?.setOnTypeSelected {
            updateHint(it)
        }
        updateHint(currentType)
        requireView().findViewById<Switch>(R.id.switchAuto)?.isChecked = preferenceHelper.autoDownload
        showData()
        initNativeAds()
    }

    /**
     * The hint is the input_url string formatted with the type's capitalized name.
     */
    private fun updateHint(type: Type) {
        requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.hint =
            getString(R.string.input_url, type.nameCapitalize)
    }

    private fun showHowToDownload(isShow: Boolean) {
        // The arrow points at -90 degrees while the steps are open and at 90 degrees while they
        // are closed.
        requireView().findViewById<AppCompatImageView>(R.id.ivHowToDownload)?.rotation =
            if (isShow) -90f else 90f
        requireView().findViewById<LinearLayout>(R.id.layoutStepDownload)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Runs on the main thread from the debounce and checks the field again, because the text may
     * have changed during the quiet period. isValidFormat(true) also moves the tab to the matched
     * platform. The old card is hidden and the loader shown before the request, and the listener
     * then fills the card; a null result leaves the card hidden and shows a failure toast.
     */
    private fun getThumbnail() {
        val url = requireView().findViewById<AppCompatEditText>(R.id.edtUrl).text
        if (!TextUtils.isEmpty(url?.trim().toString()) && isValidFormat(true)) {
            showThumbnail()
            showLoading()
            downloadTask?.getVideoThumbnail((requireView().findViewById<AppCompatEditText>(R.id.edtUrl).text?.trim().toString()), currentType, object : ThumbnailListener {
                override fun returnThumbnail(itemInfo: VideoInfo?, playUrl: String?) {
                    showThumbnail(itemInfo, playUrl)
                    if (itemInfo == null) {
                        activity?.runOnUiThread {
                            Toast.makeText(activity, R.string.error_get_video_fail, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    private fun initNativeAds() {
        // The ad loads asynchronously, so it is inserted only while the fragment is still added,
        // because requireView would throw otherwise; existing children are removed first so only
        // one ad shows.
        val adLoader: AdLoader = AdLoader.Builder(requireContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN")
            .forNativeAd { nativeAd ->
                if (isAdded) {
                    requireView().findViewById<FrameLayout>(R.id.layoutNativeAd)?.removeAllViews()
                    val adView = AdmobNativeView(requireContext())
                    adView.setNativeAd(nativeAd)
                    requireView().findViewById<FrameLayout>(R.id.layoutNativeAd)?.addView(adView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        // Load Native Ads
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun pasteLink() {
        // Uses only the first clip item, trimmed. With no clip or zero items the field is left
        // alone, and an item with no text clears the field. Setting the text goes through the
        // TextWatcher, so a preview lookup follows.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.setText(clip.getItemAt(0)?.text?.trim() ?: "")
        }
    }

    /**
     * With no arguments it just hides the card. The loader is hidden only when neither
     * MainActivity nor the task reports a download in progress, so a finished preview does not
     * hide a download's loader. The avatar and its ring are hidden together when the avatar URL is
     * empty, and the image falls back to playUrl when thumbnailUrl is empty. The click listener is
     * replaced on each call and captures the latest playUrl; when that is null, a tap does
     * nothing.
     */
    private fun showThumbnail(itemInfo: VideoInfo? = null, playUrl: String? = null) {
        if ((context as? MainActivity)?.isDownloading != true && downloadTask?.isRequestingDownload() != true)
            hideLoading()
        if (itemInfo == null) requireView().findViewById<CardView>(R.id.layoutVideo)?.visibility = View.GONE
        else {
            if (itemInfo.authorAvatar.isEmpty()) {
                requireView().findViewById<AppCompatImageView>(R.id.ivAvatar)?.visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.ivRound)?.visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.ivAvatar)?.setAvatar(itemInfo.authorAvatar)
                requireView().findViewById<AppCompatImageView>(R.id.ivAvatar)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.ivRound)?.visibility = View.VISIBLE
            }
            requireView().findViewById<AppCompatTextView>(R.id.tvAuthorId)?.text = itemInfo.authorId
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle)?.text = itemInfo.title
            val thumbUrl = if (itemInfo.thumbnailUrl.isEmpty()) playUrl else itemInfo.thumbnailUrl
            requireView().findViewById<AppCompatImageView>(R.id.ivVideo)?.setImage(thumbUrl)
            requireView().findViewById<CardView>(R.id.layoutVideo)?.visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.layoutVideo)?.setDebouncedOnClickListener {
                if (playUrl != null) {
                    (activity as? MainActivity)?.playVideo(Uri.parse(playUrl))
                }
            }
        }
    }

    /**
     * Writes into the field, which triggers the same debounced preview as typing; it needs a
     * created view because requireView throws otherwise.
     */
    fun setLink(text: String) {
        requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.setText(text)
    }

    /**
     * Runs before onViewCreated, so the view setup can use both helpers.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        downloadTask = DownloadTask(context)
        preferenceHelper = PreferenceHelper(context)
    }

    /**
     * Type.getTypeByPattern maps the trimmed URL to a platform or null. The result true means a
     * match, and currentType changes only in that case. When isAutoChangeTab is set, the tab is
     * given the result even when it is null.
     */
    private fun isValidFormat(isAutoChangeTab: Boolean): Boolean {
        val url = requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.text.toString().trim()
        val outType: Type? = Type.getTypeByPattern(url)
        if (isAutoChangeTab) {
            requireView().findViewById<ViewSelected>(R.id.layoutType)?.setSelectedTab(outType)
        }
        outType?.let {
            currentType = it
        }
        return outType != null
    }

    private fun checkPermissionGallery() {
        // Request code 1999 is matched in onRequestPermissionsResult to continue with the
        // download.
        if (PermissionUtil.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            downloadVideo()
        else {
            PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1999)
        }
    }

    private fun downloadVideo() {
        // Reads the stored user on every call, so a VIP purchase made since the last download is
        // taken into account.
        download(preferenceHelper.getUser())
    }

    private fun download(user: User) {
        // A non-VIP user with a download already running gets a dialog that leads to the store,
        // while a VIP user may start another one. Otherwise the flag is set before the request so
        // a second tap is blocked; cancelDownload clears it, and so does an update with progress
        // -1 or 100.
        if ((activity as? MainActivity)?.isDownloading == true && !user.isVip) {
            showMessage(getString(R.string.error_download_in_progress), R.string.buy_vip) { _, _ -> showStore(true) }
        } else {
            showLoading()
            (activity as? MainActivity)?.isDownloading = true
            downloadTask?.getVideoInfo(requireView().findViewById<AppCompatEditText>(R.id.edtUrl)?.text.toString().trim(), currentType, this@DownloadFragment)
            context?.hideKeyboardFrom(requireView().findViewById<AppCompatEditText>(R.id.edtUrl))
        }
    }

    /**
     * Shows a single button and cannot be cancelled, so the user must tap it to close the dialog;
     * the listener defaults to none, which only dismisses.
     */
    private fun showMessageNotice(message: String, @StringRes resOk: Int = R.string.ok, listener: DialogInterface.OnClickListener? = null) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Same as showMessageNotice but with an extra Cancel button that only dismisses.
     */
    private fun showMessage(message: String, @StringRes resOk: Int = R.string.ok, listener: DialogInterface.OnClickListener? = null) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * The is_sub extra carries isSub to StoreActivity; both callers here pass true.
     */
    private fun showStore(isSub: Boolean = false) {
        startActivity(Intent(context, StoreActivity::class.java)
            .putExtra("is_sub", isSub))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each returned permission is handled on its own; when a rationale should be shown, the
        // result is only logged.
        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                //denied
                Log.e("denied", permission)
            } else {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        permission,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (requestCode == 1999) downloadVideo()
                    //allowed
                    Log.e("allowed", permission)
                } else {
                    downloadVideo()
                }
            }
        }
    }

    /**
     * Bus events reach onReceivedData from here until the matching unsubscribe in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        BusHelper.subscribe(this)
    }

    override fun onDestroy() {
        // Disposes the debounce and cancels pending task requests so no further callbacks arrive;
        // the view may already be gone, hence view?.
        debounceDispose?.dispose()
        downloadTask?.cancelGetThumbnail()
        downloadTask?.cancelGetDownload()
        view?.findViewById<LottieAnimationView>(R.id.loading)?.cancelAnimation()
        BusHelper.unsubscribe(this)
        super.onDestroy()
    }

    @Subscribe
    fun onReceivedData(event: BusEvent) {
        // SHOW_DATA refreshes the VIP-dependent views, and AUTO_DOWNLOAD acts only when the auto
        // switch is on, pasting the clipboard and going straight to the permission check.
        when (event.eventType) {
            BusHelper.SHOW_DATA -> {
                showData()
            }
            BusHelper.AUTO_DOWNLOAD -> {
                if (preferenceHelper.autoDownload) {
                    pasteLink()
                    // The pasted link's platform picks the download type, as the button's check does.
                    isValidFormat(true)
                    checkPermissionGallery()
                }
            }
        }
    }

    /**
     * A VIP user gets the premium badge and neither the ad container nor the remove-ads icon; any
     * other user gets the reverse. The ad still loads in initNativeAds either way, only its
     * container is hidden.
     */
    private fun showData() {
        val user = preferenceHelper.getUser()

        requireView().findViewById<FrameLayout>(R.id.layoutNativeAd)?.visibility =
            if (user.isVip) View.GONE else View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.ivRemoveAds)?.visibility =
            if (user.isVip) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutPremium)?.visibility =
            if (user.isVip) View.VISIBLE else View.GONE
    }

    private fun Context.hideKeyboardFrom(view: View) {
        // Hides the keyboard through the window token of the given view, with flags 0.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Clears the shared flag, the loader and the overlay together; getLinkFailed calls it as well.
     */
    override fun cancelDownload() {
        activity?.runOnUiThread {
            (activity as? MainActivity)?.isDownloading = false
            hideLoading()
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.GONE
        }
    }

    /**
     * Every update is forwarded to BusHelper, but the overlay changes only for
     * lastVideoDownloading's file. Progress 100 or -1 clears the shared flag; for example, once a
     * file reaches 100, a non-VIP user may start the next download.
     */
    override fun update(url: String, fileName: String, progress: Int, progressCapacity: String) {
        activity?.runOnUiThread {
            Log.d("progress", progress.toString())
            BusHelper.updateProgress(fileName, progress)
            if (fileName == lastVideoDownloading?.name) {
                requireView().findViewById<CircularProgressBar>(R.id.progressView)?.progress =
                    progress.toFloat()
                requireView().findViewById<AppCompatTextView>(R.id.tvProgress)?.text = "$progress%"
                requireView().findViewById<AppCompatTextView>(R.id.tvProgressCapacity)?.text =
                    progressCapacity
            }
            if (progress == -1 || progress == 100) {
                (activity as? MainActivity)?.isDownloading = false
            }
        }
    }

    /**
     * Chooses the save-failure message when isSaveError is true and the fetch-failure message
     * otherwise.
     */
    override fun getLinkFailed(isSaveError: Boolean) {
        activity?.runOnUiThread {
            cancelDownload()
            Toast.makeText(activity,
                if (isSaveError) R.string.error_save_video_fail else R.string.error_get_video_fail,
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Records the file as the one shown, resets the overlay to 0%, swaps the loader for the
     * overlay, registers the file with BusHelper and asks MainActivity to arm its download
     * timeout.
     */
    override fun startDownload(downloadVideo: VideoDownload) {
        activity?.runOnUiThread {
            lastVideoDownloading = downloadVideo
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
            requireView().findViewById<CircularProgressBar>(R.id.progressView)?.progress = 0f
            requireView().findViewById<AppCompatTextView>(R.id.tvProgress)?.text = "0%"
            hideLoading()
            BusHelper.addDownloading(downloadVideo)
            (activity as? MainActivity)?.setupTimeoutDownload()
        }
    }

    /**
     * Hides the overlay only when it is tracking this file, then notifies BusHelper and increments
     * the stored download count.
     */
    override fun downloadSuccess(downloadVideo: VideoDownload) {
        if (downloadVideo.name == lastVideoDownloading?.name) {
            requireView().findViewById<RelativeLayout>(R.id.layoutProgress)?.visibility = View.GONE
        }
        BusHelper.downloadSuccess(downloadVideo)
        preferenceHelper.increaseNumberDownload()
    }

    /**
     * Starts the animation and makes it visible; hideLoading pauses it rather than cancelling it,
     * while onDestroy cancels it.
     */
    private fun showLoading() {
        requireView().findViewById<LottieAnimationView>(R.id.loading)?.playAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        requireView().findViewById<LottieAnimationView>(R.id.loading)?.pauseAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.loading)?.visibility = View.GONE
    }
}
