/*
 * A video's id, play address and three covers, each a nullable string.
 */
package com.torravel.snaptik.data.jaony

data class JaonyVideo(
    val id: String? = null,
    val cover: String? = null,
    val playAddr: String? = null,
    val dynamicCover: String? = null,
    val originCover: String? = null
)
