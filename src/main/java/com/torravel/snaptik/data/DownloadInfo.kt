/*
 * Gson-mapped pair of a download URL and a video id.
 */
package com.torravel.snaptik.data

import com.google.gson.annotations.SerializedName

/**
 * downloadUrl reads the JSON key nw_url, and both fields default to empty strings.
 */
data class DownloadInfo(
    @SerializedName("nw_url") val downloadUrl: String? = "",
    @SerializedName("video_id") val videoId: String? = ""
)
