/*
 * Turns TikTok item data into the app's Jaony records and builds the play and download URLs for
 * them. getPlayUrl and getDownloadUrl either pass the video's play address through unchanged or,
 * when their remote-config type key is 1, rebuild it with getUrlWithSuffix. That rebuilt URL is on
 * the remote download host and keeps the original address's file_id. toItemJaonyInfo takes the
 * first URL of each image list and the play address chosen by getPlayAddr.
 */
package com.torravel.snaptik.util

import android.net.Uri
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.data.jaony.JaonyAuthor
import com.torravel.snaptik.data.jaony.JaonyMusic
import com.torravel.snaptik.data.jaony.JaonyVideo
import com.torravel.snaptik.data.tiktok.TiktokItem

/**
 * Null or empty gives ""; three or more entries pick the third, fewer pick the first.
 */
fun getPlayAddr(urls: List<String>?): String = when {
    urls.isNullOrEmpty() -> ""
    urls.size > 2 -> urls[2]
    else -> urls[0]
}

/**
 * Only a remote "play_tiktok_video_type" of 1 rebuilds the address; any other value, the default 0
 * included, returns playAddr as it is. A null video or an empty playAddr gives "" before either !!
 * is reached.
 */
fun getPlayUrl(video: JaonyVideo?): String =
    if (video?.playAddr.isNullOrEmpty()) "" else if (RemoteConfigHelper.getValueInt("android_snaptik_play_tiktok_video_type") == 1) getUrlWithSuffix(
        video?.id, video?.playAddr!!
    ) else video?.playAddr!!

fun getDownloadUrl(videoId: String?, playAddr: String?): String =
    if (playAddr.isNullOrEmpty()) ""
    else if (RemoteConfigHelper.getValueInt("android_snaptik_download_tiktok_video_type") == 1)
        getUrlWithSuffix(videoId, playAddr) else playAddr


fun getUrlWithSuffix(videoId: String?, playAddr: String): String =
    RemoteConfigHelper.getValueString("android_snaptik_download_host") + "/aweme/v1/play/?video_id=" + videoId + getSuffixFileId(
        playAddr
    )

/**
 * When playAddr has no file_id query parameter, the null result is concatenated as the text
 * "null".
 */
fun getSuffixFileId(playAddr: String): String {
    return "&file_id=" + Uri.parse(playAddr).getQueryParameter("file_id")
}

/**
 * Image lists give only their first URL, or null when missing, while the play address goes through
 * getPlayAddr and so becomes "" rather than null.
 */
fun TiktokItem.toItemJaonyInfo() = ItemJaonyInfo(
    desc,
    JaonyVideo(
        video?.playAddr?.uri,
        video?.cover?.urlList?.firstOrNull(),
        getPlayAddr(video?.playAddr?.urlList),
        video?.dynamicCover?.urlList?.firstOrNull(),
        video?.originCover?.urlList?.firstOrNull()
    ),
    JaonyAuthor(author?.avatarThumb?.urlList?.firstOrNull(), author?.uniqueId, author?.nickname),
    JaonyMusic(music?.title)
)
