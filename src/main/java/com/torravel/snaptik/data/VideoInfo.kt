/*
 * A video's title and thumbnail, with author avatar and id optional.
 */
package com.torravel.snaptik.data

data class VideoInfo(
    val title: String,
    val thumbnailUrl: String,
    val authorAvatar: String = "",
    val authorId: String = ""
)
