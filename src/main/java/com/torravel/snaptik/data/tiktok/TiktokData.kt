/*
 * JSON shapes read with Gson: TiktokData wraps one item under aweme_detail, and TiktokDataList a
 * list under aweme_list. Each item nests its covers, play address and author avatar as TiktokUrl,
 * a uri plus a list of urls. SerializedName binds the snake_case keys, so the Kotlin names can
 * change freely. Any field is null when its key is missing.
 */
package com.torravel.snaptik.data.tiktok

import com.google.gson.annotations.SerializedName

data class TiktokData(@SerializedName("aweme_detail") val detail: TiktokItem? = null)

data class TiktokDataList(@SerializedName("aweme_list") val items: List<TiktokItem?>? = null)

data class TiktokItem(
    @SerializedName("desc") val desc: String? = null,
    @SerializedName("video") val video: TiktokVideo? = null,
    @SerializedName("author") val author: TiktokAuthor? = null,
    @SerializedName("music") val music: TiktokMusic? = null
)

data class TiktokVideo(
    @SerializedName("cover") val cover: TiktokUrl? = null,
    @SerializedName("dynamic_cover") val dynamicCover: TiktokUrl? = null,
    @SerializedName("origin_cover") val originCover: TiktokUrl? = null,
    @SerializedName("play_addr") val playAddr: TiktokUrl? = null
)

data class TiktokUrl(
    @SerializedName("uri") val uri: String? = null,
    @SerializedName("url_list") val urlList: List<String>? = null
)

data class TiktokAuthor(
    @SerializedName("avatar_thumb") val avatarThumb: TiktokUrl? = null,
    @SerializedName("unique_id") val uniqueId: String? = null,
    @SerializedName("nickname") val nickname: String? = null
)

data class TiktokMusic(@SerializedName("title") val title: String? = null)
