/*
 * Maps a shared link to its platform: each Type pairs a display name with a link pattern, and
 * getTypeByPattern returns the first Type, in declaration order, that matches.
 */
package com.torravel.snaptik

object Constant {
    enum class Type(val nameCapitalize: String, private val pattern: Regex) {
        TIKTOK("TikTok", Regex("https?://([a-z]+\\.)?tiktok\\.com/\\S+")),
        INSTAGRAM("Instagram", Regex("https?://(www\\.)?instagram\\.com/(p|reel|reels|tv)/\\S+")),
        FACEBOOK("Facebook", Regex("https?://([a-z]+\\.)?(facebook\\.com|fb\\.watch)/\\S+")),
        TWITTER("Twitter", Regex("https?://([a-z]+\\.)?(twitter\\.com|x\\.com)/\\w+/status/\\d+\\S*"));

        companion object {
            /**
             * The platform whose video links match the whole url, or null.
             */
            fun getTypeByPattern(url: String): Type? = values().firstOrNull { it.pattern.matches(url) }
        }
    }
}
