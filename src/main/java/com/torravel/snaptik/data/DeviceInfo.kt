/*
 * Groups app parameters, a cookie string and device data into one Gson-mapped object.
 */
package com.torravel.snaptik.data

import com.google.gson.annotations.SerializedName

/**
 * appParameters and device start as new empty instances rather than null.
 */
data class DeviceInfo(
    @SerializedName("app_parameters") var appParameters: AppParameters? = AppParameters(),
    @SerializedName("cookie") var cookie: String? = null,
    @SerializedName("device") var device: Device? = Device()
)
