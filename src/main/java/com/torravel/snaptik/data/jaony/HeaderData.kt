/*
 * Four optional values carried together; each defaults to null.
 */
package com.torravel.snaptik.data.jaony

data class HeaderData(
    val gorgon: String? = null,
    val khronos: Double? = null,
    val agent: String? = null,
    val url: String? = null
)
