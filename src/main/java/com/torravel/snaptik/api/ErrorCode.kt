/*
 * Integer codes that separate unknown-host failures (1) from other errors (0).
 */
package com.torravel.snaptik.api

object ErrorCode {
    const val UNKNOWN_HOST = 1
    const val OTHER = 0
}
