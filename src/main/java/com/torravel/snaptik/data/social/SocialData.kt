/*
 * A success flag, id, title, thumbnail and a list of download urls, all nullable.
 */
package com.torravel.snaptik.data.social

data class SocialData(
    val success: Boolean? = null,
    val id: String? = null,
    val title: String? = null,
    val thumbnail: String? = null,
    val downloads: List<SocialDownload>? = null
)

data class SocialDownload(val url: String? = null)
