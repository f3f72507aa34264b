/*
 * A video record that PreferenceHelper stores as JSON; VideoFragment identifies downloads by name.
 */
package com.torravel.snaptik.data

data class VideoDownload(
    val id: String,
    val baseUrl: String,
    val url: String,
    val name: String,
    val path: String,
    val title: String,
    val thumbnailUrl: String,
    val authorAvatar: String,
    val authorId: String,
    val type: String
)
