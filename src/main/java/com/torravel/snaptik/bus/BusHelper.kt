/*
 * Wraps the default EventBus. Every event is posted as a BusEvent carrying one of these type
 * codes, so subscribers take BusEvent and switch on eventType. subscribe and unsubscribe check
 * registration first, so repeated calls do nothing.
 */
package com.torravel.snaptik.bus

import android.content.Intent
import android.net.VpnService
import com.torravel.snaptik.MyApplication
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.util.DNSService
import org.greenrobot.eventbus.EventBus

/**
 * Event types: 3 show ads (data: isAuto), 4 user data changed, 5 auto download, 6 stop DNS,
 * 7 download added, 8 progress (data: file name to progress), 9 download saved, 10 download failed,
 * 11 DNS stopped.
 */
object BusHelper {
    const val SHOW_ADS = 3
    const val SHOW_DATA = 4
    const val AUTO_DOWNLOAD = 5
    const val STOP_DNS = 6
    const val ADD_DOWNLOADING = 7
    const val UPDATE_PROGRESS = 8
    const val DOWNLOAD_SUCCESS = 9
    const val DOWNLOAD_FAILED = 10
    const val DNS_STOPPED = 11

    fun subscribe(subscriber: Any) {
        // EventBus throws when the same object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
    }

    fun unsubscribe(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber)
    }

    private fun post(eventType: Int, data: Any? = null) = EventBus.getDefault().post(BusEvent(eventType, data))

    fun showAds(isAuto: Boolean) = post(SHOW_ADS, isAuto)

    fun showData() = post(SHOW_DATA)

    fun autoDownload() = post(AUTO_DOWNLOAD)

    fun addDownloading(video: VideoDownload) = post(ADD_DOWNLOADING, video)

    /**
     * The payload is a Pair, such as "a.mp4" to 40, which VideoFragment applies only to names it
     * already tracks.
     */
    fun updateProgress(fileName: String, progress: Int) = post(UPDATE_PROGRESS, fileName to progress)

    fun downloadSuccess(video: VideoDownload) = post(DOWNLOAD_SUCCESS, video)

    fun downloadFailed(video: VideoDownload) = post(DOWNLOAD_FAILED, video)

    fun dnsStopped() = post(DNS_STOPPED)

    /**
     * Starts DNSService when the VPN permission is already given.
     */
    fun checkDns() {
        // Uses the application context, so MyApplication.onCreate must have run.
        val context = MyApplication.context
        // When permission is missing, prepare's consent intent is dropped, so this never asks the
        // user.
        if (VpnService.prepare(context) == null) {
            context.startService(Intent(context, DNSService::class.java))
        }
    }
}
