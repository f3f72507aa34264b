/*
 * Gson-mapped holder for a single country code.
 */
package com.torravel.snaptik.data

import com.google.gson.annotations.SerializedName

/**
 * countryCode stays null when the JSON lacks that key.
 */
data class GeoLocation(
    @SerializedName("countryCode") val countryCode: String? = null
)
