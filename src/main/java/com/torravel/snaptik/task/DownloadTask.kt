/*
 * Resolves a shared video link to a direct media address through one of several remote endpoints,
 * then streams the media into device storage while reporting progress. getVideoInfo picks an
 * endpoint from the link type and a remote-config integer, builds a VideoInfo from the response
 * and passes it to downloadVideo. getVideoThumbnail runs the same lookups but only returns preview
 * data to a ThumbnailListener. downloadVideo asks the user to confirm when the id is already among
 * the saved videos, then runs download on a new thread and saves the result on the main thread.
 * Lookup and download subscriptions share compositeGetDownload and thumbnail ones use
 * compositeGetThumbnail, so each cancel method disposes only its own group.
 */
package com.torravel.snaptik.task

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.torravel.snaptik.Constant
import com.torravel.snaptik.R
import com.torravel.snaptik.api.ProgressListener
import com.torravel.snaptik.api.ThumbnailListener
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.data.VideoInfo
import com.torravel.snaptik.data.jaony.JaonyData
import com.torravel.snaptik.data.social.SocialData
import com.torravel.snaptik.data.tiktok.TiktokData
import com.torravel.snaptik.extension.addToCompositeDisposable
import com.torravel.snaptik.extension.result
import com.torravel.snaptik.interactor.BaseInteractor
import com.torravel.snaptik.util.RemoteConfigHelper
import com.torravel.snaptik.util.getDownloadUrl
import com.torravel.snaptik.util.getPlayAddr
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat

/**
 * The context given here is kept as is for the confirmation dialog and the content resolver, while
 * the base class receives its application context.
 */
class DownloadTask(private val context: Context) : BaseInteractor(context.applicationContext) {

    /**
     * Holds only thumbnail lookups, so clearing it leaves running lookups and downloads in
     * compositeGetDownload untouched.
     */
    private val compositeGetThumbnail = CompositeDisposable()
    /**
     * Shared by the link lookups in getVideoInfo and the download subscription in downloadVideo,
     * so cancelGetDownload disposes both stages at once.
     */
    private val compositeGetDownload = CompositeDisposable()
    /**
     * One decimal digit for the size text, e.g. 0.488 is shown as "0.5".
     */
    private val df = DecimalFormat("0.0")

    companion object {
        // Read buffer for the copy loop in download: 4096 bytes per read.
        private const val SIZE_BYTE_ARRAY = 1024 * 4
    }

    /**
     * True while compositeGetDownload holds at least one disposable; cancelGetDownload empties it
     * and makes this false again.
     */
    fun isRequestingDownload() = compositeGetDownload.size() > 0

    /**
     * Disposing the thumbnail subscriptions stops their success and error callbacks from reaching
     * the listener.
     */
    fun cancelGetThumbnail() {
        compositeGetThumbnail.clear()
    }

    fun cancelGetDownload() {
        compositeGetDownload.clear()
    }

    /**
     * Lookups added here are never cleared first, so a second call runs alongside any earlier one
     * in compositeGetDownload. Every failure path ends in listener.getLinkFailed(); success
     * continues into downloadVideo with the resolved id and play address.
     */
    fun getVideoInfo(url: String, type: Constant.Type, listener: ProgressListener) {
        if (type == Constant.Type.TIKTOK) {
            // The remote-config integer chooses the lookup strategy: 1 uses the Jaony endpoint, 2
            // fetches signed headers first and then queries the video endpoint, and any other
            // value, including an unset one, falls through to getVideoTok.
            when (RemoteConfigHelper.getValueInt("android_snaptik_download_api_type")) {
                1 -> {
                    addToCompositeDisposable(
                        apiEndPoint.getVideoInfoJaony(path = url)
                            .result<JaonyData> {
                                doOnSuccess { response ->
                                    if (response.items.isNullOrEmpty()) {
                                        // An empty or null items list counts as a failed lookup,
                                        // not as an error signal.
                                        listener.getLinkFailed()
                                    } else {
                                        // Only the first item is used; it may still be null, which
                                        // is why every field below falls back to "".
                                        val item = response.items[0]
                                        val videoInfo = VideoInfo(
                                            item?.desc ?: "",
                                            item?.video?.cover ?: "",
                                            item?.author?.avatarThumb ?: "",
                                            item?.author?.uniqueId ?: ""
                                        )
                                        // Without a video id the current time is used, so
                                        // isVideoExist cannot match a saved entry and no duplicate
                                        // prompt appears.
                                        val id = item?.video?.id
                                            ?: System.currentTimeMillis().toString()
                                        // An empty play address is handed on as is; downloadVideo
                                        // resolves it through getDownloadUrl for this type.
                                        val playAddr = item?.video?.playAddr ?: ""
                                        downloadVideo(
                                            id,
                                            url,
                                            playAddr,
                                            videoInfo,
                                            type,
                                            listener
                                        )
                                    }
                                }
                                doOnError {
                                    listener.getLinkFailed()
                                }
                            },
                        compositeGetDownload
                    )
                }
                2 -> {
                    addToCompositeDisposable(
                        apiEndPoint.getHeaderVideoInfoJaony(path = url)
                            .flatMap { response ->
                                // Signed request headers; the video host is swapped for the configured one
                                val headers = HashMap<String, String>()
                                // Missing header values become empty strings instead of being left
                                // out of the map.
                                headers["X-Gorgon"] = response.gorgon ?: ""
                                // "%.0f" prints the number with no fraction digits, e.g. 12345.6
                                // becomes "12346", so the header never carries a decimal part.
                                headers["X-Khronos"] =
                                    String.format("%.0f", response.khronos)
                                headers["User-Agent"] = response.agent ?: ""
                                var urlDownload = response.url
                                Uri.parse(response.url).host?.let {
                                    if (it.isNotEmpty()) {
                                        urlDownload = urlDownload?.replace(
                                            "https://${it}",
                                            RemoteConfigHelper.getValueString(
                                                "android_snaptik_download_host"
                                            )
                                        )
                                    }
                                }
                                // A null URL after the swap becomes "", so the request is still
                                // made and any failure arrives through doOnError.
                                apiEndPoint.getVideoInfoTiktok(
                                    urlDownload ?: "",
                                    headers
                                )
                            }
                            .result<TiktokData> {
                                doOnSuccess { tiktokInfo ->
                                    val videoInfo = tiktokInfo.run {
                                        // Each nested run block collapses a missing level of the
                                        // response to "" rather than a null field in VideoInfo.
                                        VideoInfo(
                                            detail?.run {
                                                desc ?: ""
                                            } ?: "",
                                            detail?.video?.run {
                                                cover?.run {
                                                    urlList?.firstOrNull() ?: ""
                                                } ?: ""
                                            } ?: "",
                                            detail?.author?.run {
                                                avatarThumb?.run {
                                                    urlList?.firstOrNull() ?: ""
                                                } ?: ""
                                            } ?: "",
                                            detail?.author?.nickname ?: ""
                                        )
                                    }
                                    // The play address uri serves as the id that isVideoExist
                                    // compares against saved videos; the time stamp stands in when
                                    // it is missing.
                                    val id = tiktokInfo.detail?.video?.playAddr?.uri
                                        ?: System.currentTimeMillis().toString()
                                    // getPlayAddr picks the address from the candidate list, which
                                    // may be null here.
                                    val playAddr =
                                        getPlayAddr(tiktokInfo.detail?.video?.playAddr?.urlList)
                                    downloadVideo(
                                        id,
                                        url,
                                        playAddr,
                                        videoInfo,
                                        type,
                                        listener
                                    )
                                }
                                doOnError {
                                    listener.getLinkFailed()
                                }
                            },
                        compositeGetDownload
                    )
                }
                else -> {
                    // Same handling as branch 2, but the request is made directly with the shared
                    // link and needs no signed headers.
                    addToCompositeDisposable(
                        apiEndPoint.getVideoTok(
                            videoUrl = url
                        )
                            .result<TiktokData> {
                                doOnSuccess { tiktokInfo ->
                                    val videoInfo = tiktokInfo.run {
                                        VideoInfo(
                                            detail?.desc ?: "",
                                            detail?.video?.cover?.urlList?.firstOrNull() ?: "",
                                            detail?.author?.avatarThumb?.urlList?.firstOrNull() ?: "",
                                            detail?.author?.nickname ?: ""
                                        )
                                    }
                                    val id = tiktokInfo.detail?.video?.playAddr?.uri
                                        ?: System.currentTimeMillis().toString()
                                    val playAddr =
                                        getPlayAddr(tiktokInfo.detail?.video?.playAddr?.urlList)
                                    downloadVideo(
                                        id,
                                        url,
                                        playAddr,
                                        videoInfo,
                                        type,
                                        listener
                                    )
                                }
                                doOnError {
                                    listener.getLinkFailed()
                                }
                            },
                        compositeGetDownload
                    )
                }
            }
        } else {
            // Links of any other type go to the social endpoint, whose path comes from
            // getUrlSocialDownload.
            addToCompositeDisposable(
                apiEndPoint.getVideoOtherSocial(getUrlSocialDownload(type), url)
                    .result<SocialData> {
                        doOnSuccess { socialInfo ->
                            if (socialInfo.success == true) {
                                val videoInfo = VideoInfo(
                                    socialInfo.title ?: "",
                                    socialInfo.thumbnail ?: ""
                                )

                                // The last entry of downloads is chosen; an empty or missing list
                                // gives an empty address.
                                val playAddr = socialInfo.downloads?.lastOrNull()?.url
                                // The shared link itself is the id when the response has none, so
                                // downloading the same link twice triggers the duplicate prompt.
                                val id = socialInfo.id ?: url
                                downloadVideo(id, url, playAddr ?: "", videoInfo, type, listener)
                            } else {
                                listener.getLinkFailed()
                            }
                        }
                        doOnError {
                            listener.getLinkFailed()
                        }
                    },
                compositeGetDownload
            )
        }
    }

    fun getVideoThumbnail(url: String, type: Constant.Type, listener: ThumbnailListener) {
        // Any earlier thumbnail request is disposed first so only the newest link can deliver a
        // result.
        cancelGetThumbnail()
        if (type == Constant.Type.TIKTOK) {
            when (RemoteConfigHelper.getValueInt("android_snaptik_download_api_type")) {
                1 -> {
                    addToCompositeDisposable(
                        apiEndPoint.getVideoInfoJaony(path = url)
                            .result<JaonyData> {
                                doOnSuccess { response ->
                                    if (response.items.isNullOrEmpty()) {
                                        // The no-argument returnThumbnail() is the failure signal
                                        // for every branch of this method.
                                        listener.returnThumbnail()
                                    } else {
                                        // videoInfo is null when the first item is null, and the
                                        // listener receives that null.
                                        val videoInfo = response.items[0]?.run {
                                            VideoInfo(
                                                desc ?: "",
                                                video?.cover ?: "",
                                                author?.avatarThumb ?: "",
                                                author?.uniqueId ?: ""
                                            )
                                        }
                                        // Passed on nullable, unlike getVideoInfo, which turns a
                                        // missing address into "".
                                        val playAddr = response.items[0]?.video?.playAddr
                                        listener.returnThumbnail(videoInfo, playAddr)
                                    }
                                }
                                doOnError { listener.returnThumbnail() }
                            },
                        compositeGetThumbnail
                    )
                }
                2 -> {
                    addToCompositeDisposable(
                        apiEndPoint.getHeaderVideoInfoJaony(path = url)
                            .flatMap { response ->
                                // Signed request headers; the video host is swapped for the configured one
                                val headers = HashMap<String, String>()
                                headers["X-Gorgon"] = response.gorgon ?: ""
                                headers["X-Khronos"] =
                                    String.format("%.0f", response.khronos)
                                headers["User-Agent"] = response.agent ?: ""
                                var urlDownload = response.url
                                Uri.parse(response.url).host?.let {
                                    if (it.isNotEmpty()) {
                                        urlDownload = urlDownload?.replace(
                                            "https://${it}",
                                            RemoteConfigHelper.getValueString(
                                                "android_snaptik_download_host"
                                            )
                                        )
                                    }
                                }
                                apiEndPoint.getVideoInfoTiktok(
                                    urlDownload ?: "",
                                    headers
                                )
                            }
                            .result<TiktokData> {
                                doOnSuccess { response ->
                                    val videoInfo = response.detail?.run {
                                        VideoInfo(
                                            desc ?: "",
                                            video?.run {
                                                cover?.run {
                                                    urlList?.firstOrNull() ?: ""
                                                } ?: ""
                                            } ?: "",
                                            author?.run {
                                                avatarThumb?.run {
                                                    urlList?.firstOrNull() ?: ""
                                                } ?: ""
                                            } ?: "",
                                            author?.nickname ?: ""
                                        )
                                    }
                                    listener.returnThumbnail(
                                        videoInfo,
                                        getPlayAddr(response.detail?.video?.playAddr?.urlList)
                                    )
                                }
                                doOnError { listener.returnThumbnail() }
                            },
                        compositeGetThumbnail
                    )
                }
                else -> {
                    addToCompositeDisposable(
                        apiEndPoint.getVideoTok(
                            videoUrl = url
                        )
                            .result<TiktokData> {
                                doOnSuccess { response ->
                                    val videoInfo = response.detail?.run {
                                        VideoInfo(
                                            desc ?: "",
                                            video?.cover?.urlList?.firstOrNull() ?: "",
                                            author?.avatarThumb?.urlList?.firstOrNull() ?: "",
                                            author?.nickname ?: ""
                                        )
                                    }
                                    listener.returnThumbnail(
                                        videoInfo,
                                        getPlayAddr(response.detail?.video?.playAddr?.urlList)
                                    )
                                }
                                doOnError { listener.returnThumbnail() }
                            },
                        compositeGetThumbnail
                    )
                }
            }

        } else {
            addToCompositeDisposable(
                apiEndPoint.getVideoOtherSocial(getUrlSocialDownload(type), url)
                    .result<SocialData> {
                        doOnSuccess { socialInfo ->
                            if (socialInfo.success == true) {
                                val videoInfo = VideoInfo(
                                    socialInfo.title ?: "",
                                    socialInfo.thumbnail ?: ""
                                )

                                // Picks the same last download entry that getVideoInfo would
                                // download for this link.
                                val download = socialInfo.downloads?.lastOrNull()?.url ?: ""
                                listener.returnThumbnail(videoInfo, download)
                            } else {
                                listener.returnThumbnail()
                            }
                        }
                        doOnError { listener.returnThumbnail() }
                    },
                compositeGetThumbnail
            )
        }
    }

    /**
     * The subscription is kept in compositeGetDownload, so cancelGetDownload also stops a download
     * that is running.
     */
    @SuppressLint("CheckResult")
    fun downloadVideo(
        id: String,
        baseUrl: String,
        url: String,
        videoInfo: VideoInfo,
        type: Constant.Type,
        listener: ProgressListener
    ) {
        // Defined locally so both dialog confirmation and the no-duplicate path start the
        // identical download.
        fun createThreadDownload() {
            // Only the TIKTOK type rewrites the address through getDownloadUrl with the id; other
            // types download the given URL directly.
            val urlDownload = if (type == Constant.Type.TIKTOK) {
                getDownloadUrl(
                    id,
                    url
                )
            } else {
                url
            }
            // The body runs on a new thread, so the getLinkFailed calls inside it reach the
            // listener off the main thread, unlike the doOnSuccess and doOnError callbacks below.
            addToCompositeDisposable(Single.create<VideoDownload?> {
                if (urlDownload.isNotEmpty()) {
                    val linkDownload = download(
                        id,
                        baseUrl,
                        urlDownload,
                        videoInfo,
                        type.name,
                        listener
                    )
                    // A null from download means the copy failed; getLinkFailed(true) marks this
                    // separately from a failed lookup.
                    if (linkDownload == null) {
                        listener.getLinkFailed(true)
                    } else {
                        it.onSuccess(linkDownload)
                    }
                } else {
                    listener.getLinkFailed()
                }
            }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { item ->
                    item?.run {
                        // The video is saved before the listener is told, so a later isVideoExist
                        // call for the same id already finds it.
                        preferenceHelper.saveVideo(this)
                        listener.downloadSuccess(this)
                    } ?: listener.apply {
                        // The nullable branch reports progress -1 with empty name and size text.
                        update(
                            url,
                            "",
                            -1,
                            ""
                        )
                        Log.d("error", "error")
                    }
                }
                .doOnError {
                    // doOnError runs on the main thread because of observeOn, so the listener sees
                    // errors there.
                    listener.getLinkFailed()
                    Log.e("getUrl", it.message ?: "")
                }
                .subscribe(), compositeGetDownload)
        }

        // A duplicate id only asks for confirmation: the positive button downloads again and the
        // negative one reports cancelDownload.
        if (isVideoExist(id)) {
            showMessage(context.getString(R.string.error_video_exist),
                R.string.yes,
                { _, _ ->
                    createThreadDownload()
                }, { _, _ ->
                    listener.cancelDownload()
                })
        } else {
            createThreadDownload()
        }
    }

    /**
     * Linear scan of the saved videos; an empty id never counts as a duplicate, so such downloads
     * skip the prompt.
     */
    private fun isVideoExist(id: String): Boolean {
        if (id.isEmpty()) {
            return false
        }
        preferenceHelper.getVideos().forEach {
            if (it.id == id) {
                return true
            }
        }
        return false
    }

    private fun showMessage(
        message: String,
        resOk: Int = R.string.ok,
        listener: DialogInterface.OnClickListener? = null,
        cancelListener: DialogInterface.OnClickListener? = null
    ) {
        // Built on the constructor context, not the application context; the dialog cannot be
        // dismissed by back or outside taps, so the user must press one of the two buttons.
        AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, cancelListener)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Streams the file to storage and returns a VideoDownload holding the stored location, or null
     * after any exception. listener.startDownload fires once the connection is set up, with an
     * empty path, and update fires once per buffer read.
     */
    private fun download(
        id: String,
        baseUrl: String,
        url: String,
        videoInfo: VideoInfo,
        type: String,
        listener: ProgressListener
    ): VideoDownload? {

        // The unit is chosen from the total size: under 1 MiB shows KB, under 1 GiB shows MB,
        // otherwise GB. Example: downloaded 512000 of 2097152 bytes falls in the MB case and
        // prints "0.5MB/2.0MB".
        fun getProgressSizeLengthFile(downloaded: Long, size: Long) =
            when {
                size < 1024 * 1024 -> {
                    "${df.format(downloaded.toFloat() / 1024)}KB/${df.format(size.toFloat() / 1024)}KB"
                }
                size < 1024 * 1024 * 1024 -> {
                    "${df.format(downloaded.toFloat() / (1024 * 1024))}MB/${df.format(size.toFloat() / (1024 * 1024))}MB"
                }
                else -> {
                    "${df.format(downloaded.toFloat() / (1024 * 1024 * 1024))}GB/${df.format(size.toFloat() / (1024 * 1024 * 1024))}GB"
                }
            }

        Log.d("url", "url $url")
        // The stored name is the current time in milliseconds, so two downloads of the same video
        // get separate files.
        val name = "${System.currentTimeMillis()}.mp4"
        // Stays empty until an output location exists; the catch block uses that to decide whether
        // anything needs deleting.
        var path = ""

        var ops: OutputStream? = null
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {

            // The cast assumes an http or https URL; any other scheme throws ClassCastException,
            // which the catch turns into a failed download.
            connection = URL(url).openConnection() as HttpURLConnection
            connection.addRequestProperty(
                "User-Agent",
                "okhttp"
            )
            // Only the connect timeout is set, 15 seconds; reads have no explicit timeout here.
            connection.connectTimeout = 15000
            connection.connect()

            val status = connection.responseCode
            // Follow a single redirect manually
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_SEE_OTHER
            ) {
                // Only one hop is followed; the new connection gets no User-Agent property, and a
                // further redirect from it is not handled here.
                val newUrl = connection.getHeaderField("Location")
                val conn = URL(newUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.connect()
                // The first connection is closed after the second one is connected, so the
                // variable and the finally block always refer to the live one.
                connection.disconnect()
                connection = conn
            }
            listener.startDownload(
                VideoDownload(
                    id,
                    baseUrl,
                    url,
                    name,
                    "",
                    videoInfo.title,
                    videoInfo.thumbnailUrl,
                    videoInfo.authorAvatar,
                    videoInfo.authorId,
                    type
                )
            )

            // Opening the stream makes any HTTP error status throw, which ends in the catch block.
            inputStream = BufferedInputStream(connection.inputStream)

            // contentLength is -1 when the server sends no length; the progress code below relies
            // on that check.
            val lenghtOfFile = connection.contentLength

            // From Android 10 the file goes through MediaStore into the Movies collection; older
            // versions write a plain file under Downloads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.TITLE, name)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/SnapTik"
                    )
                }
                // The !! throws if the insert returns null, and that failure is handled by the
                // same catch as network errors.
                val uri =
                    resolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), contentValues)!!
                ops = resolver.openOutputStream(uri)
                // On this branch path holds the content URI string, not a file path; the catch
                // block deletes it through the resolver.
                path = uri.toString()
            } else {
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).toString() + "/SnapTik"
                )
                if (!directory.exists()) {
                    // mkdir creates only the last directory level and its result is not checked; a
                    // failure surfaces when FileOutputStream opens.
                    directory.mkdir()
                }
                val file = File(directory, name)
                ops = FileOutputStream(file)
                path = file.absolutePath
            }
            val data = ByteArray(SIZE_BYTE_ARRAY)
            var total: Long = 0
            // A return of -1 means end of stream; count can be smaller than the buffer on the
            // final read.
            var count = inputStream.read(data)
            while (count != -1) {
                // Progress is computed in Long, so total * 100 does not overflow for large files.
                total += count.toLong()
                ops?.write(data, 0, count)
                // Example: 4096 of 16384 bytes gives 25; with an unknown length the percent stays
                // 0. maxOf keeps the shown size at least the downloaded amount, so the text never
                // shows more downloaded than the total.
                listener.update(
                    url,
                    name,
                    if (lenghtOfFile > 0) (total * 100 / lenghtOfFile).toInt() else 0,
                    getProgressSizeLengthFile(total, maxOf(total, lenghtOfFile.toLong()))
                )
                count = inputStream.read(data)
            }

            Log.d("Path", path)

            // Same record as the one sent to startDownload, but now carrying the stored path.
            return VideoDownload(
                id,
                baseUrl,
                url,
                name,
                path,
                videoInfo.title,
                videoInfo.thumbnailUrl,
                videoInfo.authorAvatar,
                videoInfo.authorId,
                type
            )
        } catch (e: Exception) {
            // The failure is posted with an empty path regardless of how far the copy got.
            BusHelper.downloadFailed(
                VideoDownload(
                    id,
                    baseUrl,
                    url,
                    name,
                    "",
                    videoInfo.title,
                    videoInfo.thumbnailUrl,
                    videoInfo.authorAvatar,
                    videoInfo.authorId,
                    type
                )
            )
            // A partial output is removed only once a location was created; failures before that
            // leave path empty and nothing to delete.
            if (path.isNotEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.delete(Uri.parse(path), null, null)
                else File(path).delete()
            }
            e.printStackTrace()
        } finally {
            // The nested try lets the input stream close and the connection disconnect even when
            // flushing or closing the output throws.
            try {
                ops?.run {
                    flush()
                    close()
                }
            } finally {
                inputStream?.close()
                connection?.disconnect()
            }
        }
        // Reached only after the catch, so a null result always means the download failed.
        return null
    }

    /**
     * The lowercased enum name becomes the last path segment, e.g. a constant named ABC gives a
     * URL ending in "/abc/".
     */
    private fun getUrlSocialDownload(type: Constant.Type): String {
        val extension = type.name.lowercase()
        return "http://203.0.113.10/api/social-downloader/$extension/"
    }

}
