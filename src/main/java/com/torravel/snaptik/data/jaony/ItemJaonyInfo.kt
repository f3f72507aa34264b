/*
 * One item with a nullable description, video, author and music, plus a mutable progress that
 * starts at 0.
 */
package com.torravel.snaptik.data.jaony

data class ItemJaonyInfo(
    val desc: String? = null,
    val video: JaonyVideo? = null,
    val author: JaonyAuthor? = null,
    val music: JaonyMusic? = null,
    var progress: Int = 0
)

data class JaonyAuthor(val avatarThumb: String? = null, val uniqueId: String? = null, val nickname: String? = null)

data class JaonyMusic(val title: String? = null)
