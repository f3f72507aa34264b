/*
 * Receives a download's events: start, progress with a capacity text, cancellation, link or save
 * failure, and success.
 */
package com.torravel.snaptik.api

import com.torravel.snaptik.data.VideoDownload

interface ProgressListener {
    fun update(url: String, fileName: String, progress: Int, progressCapacity: String)
    fun getLinkFailed(isSaveError: Boolean = false)
    fun cancelDownload()
    fun startDownload(downloadVideo: VideoDownload)
    fun downloadSuccess(downloadVideo: VideoDownload)
}
