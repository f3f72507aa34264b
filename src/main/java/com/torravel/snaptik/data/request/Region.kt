/*
 * Wraps one region string, written as the JSON field region.
 */
package com.torravel.snaptik.data.request

import com.google.gson.annotations.SerializedName

data class Region(@SerializedName("region") val region: String)
