/*
 * Callback that receives a video's details and play URL, both defaulting to null.
 */
package com.torravel.snaptik.api

import com.torravel.snaptik.data.VideoInfo

interface ThumbnailListener {
    fun returnThumbnail(itemInfo: VideoInfo? = null, playUrl: String? = null)
}
