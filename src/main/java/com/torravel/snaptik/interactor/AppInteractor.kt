/*
 * Builds the app's network calls for trending, search, location, device registration and root
 * feed, reading stored values through preferenceHelper and returning Rx streams mapped to lists of
 * items. Trending picks one of two endpoints from a remote-config integer; the type-3 path, search
 * and root feed convert raw items with toItemJaonyInfo and drop nulls. Trending and root feed both
 * record their fetch time in lastFetchTrending, and search records it in lastFetchSearch. Headers
 * and query parameters come from stored device info, and missing values are sent as the string
 * "null".
 */
package com.torravel.snaptik.interactor

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.torravel.snaptik.data.request.Region
import com.torravel.snaptik.util.RemoteConfigHelper
import com.torravel.snaptik.util.toItemJaonyInfo
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class AppInteractor(context: Context) : BaseInteractor(context) {
    fun getListDownloadedVideo() = preferenceHelper.videos

    fun getTrending(page: Int, isInit: Boolean, isLoadMore: Boolean) =
        run {
            // The timestamp is written when the stream is built, before any request runs or
            // succeeds.
            preferenceHelper.lastFetchTrending = System.currentTimeMillis()
            val apiType = RemoteConfigHelper.getValueInt("android_snaptik_download_api_type")
            // Only the value 3 selects the regional feed endpoint; any other value uses the paged
            // getTrending.
            if (apiType == 3) {
                // Empty or unsupported regions fall back to "US"
                val country =
                    preferenceHelper.countryCode?.let { if (it.isEmpty() || it == "IN" || it == "KR" || it == "DPRK") "US" else it }
                apiEndPoint.getTrendingTok(
                    headers = getFeedHeaders(),
                    region = country?.toUpperCase(Locale.getDefault()),
                    pullType = if (isInit || !isLoadMore) 0 else 2
                ).map { res ->
                    res.items.orEmpty().mapNotNull { item -> item?.toItemJaonyInfo() }
                }
            } else {
                apiEndPoint.getTrending(
                    page = page
                ).map { res ->
                    res.items.orEmpty().filterNotNull()
                }
            }
        }

    fun getSearch(searchType: Int, searchKey: String?, page: Int) =
        run {
            preferenceHelper.lastFetchSearch = System.currentTimeMillis()
            // A null key falls back by type: 0 gives a trend query, 1 gives a music query, and any
            // other type gives an empty string.
            val key = when (searchType) {
                0 -> searchKey ?: "hot trend"
                1 -> searchKey ?: "hot music"
                else -> searchKey ?: ""
            }
            // The offset counts items at 18 per page, so page 2 gives offset 36.
            apiEndPoint.searchTok(
                keyword = key,
                offset = page * 18
            ).map { res ->
                res.items.orEmpty().mapNotNull { item -> item?.toItemJaonyInfo() }
            }
        }

    fun getLocation() = apiEndPoint.getLocation()

    /**
     * Sends Region(region) as a JSON body with a UTF-8 JSON media type.
     */
    fun registerDevice(region: String) = apiEndPoint.registerDevice(
        params = Gson().toJson(Region(region))
            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
    )

    fun getRootFeed(page: Int) =
        run {
            preferenceHelper.lastFetchTrending = System.currentTimeMillis()
            apiEndPoint.getRootFeed(
                params = getRootFeedParams(page)
            ).map { res ->
                res.items.orEmpty().mapNotNull { item -> item?.toItemJaonyInfo() }
            }
        }

    private fun getFeedHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // x-cookie is added only when a non-empty cookie is stored; otherwise the header map is
        // empty.
        if (preferenceHelper.deviceInfo?.cookie?.isNotEmpty() == true) {
            headers["x-cookie"] = preferenceHelper.deviceInfo?.cookie.toString()
        }
        return headers
    }

    private fun getRootFeedParams(page: Int): MutableMap<String, String> {
        val device = preferenceHelper.deviceInfo
        val appParameters = device?.appParameters
        val deviceParam = device?.device

        val params = hashMapOf<String, String>()
        params["type"] = "0"
        // max_cursor takes the page number as it is, and each call asks for 6 items.
        params["max_cursor"] = page.toString()
        params["count"] = "6"
        params["volume"] = "0.2"
        params["pull_type"] = "2"
        params["retry_type"] = "no_retry"
        // Each device-derived field becomes the literal string "null" when deviceInfo or that
        // field is absent.
        params["app_language"] = deviceParam?.appLanguage.toString()
        params["language"] = deviceParam?.language.toString()
        params["sys_region"] = deviceParam?.sysRegion.toString()
        params["carrier_region"] = deviceParam?.carrierRegion.toString()
        params["build_number"] = appParameters?.buildNumber.toString()
        params["timezone_offset"] = deviceParam?.timezoneOffset.toString()
        // Only the timezone name is URI-encoded, since it can contain characters such as a slash.
        params["timezone_name"] = Uri.encode(deviceParam?.timezoneName.toString())
        params["mcc_mnc"] = deviceParam?.mccMnc.toString()
        params["is_my_cn"] = "0"
        params["iid"] = deviceParam?.iid.toString()
        params["device_id"] = deviceParam?.deviceId.toString()
        params["ac"] = deviceParam?.ac.toString()
        params["channel"] = appParameters?.channel.toString()
        params["aid"] = appParameters?.appId.toString()
        params["app_name"] = appParameters?.appName.toString()
        params["version_code"] = appParameters?.versionCode.toString()
        params["version_name"] = appParameters?.versionName.toString()
        params["device_platform"] = deviceParam?.devicePlatform.toString()
        params["ssmix"] = "a"
        params["device_type"] = deviceParam?.deviceType.toString()
        params["device_brand"] = deviceParam?.deviceBrand.toString()
        params["os_api"] = deviceParam?.osApi.toString()
        params["os_version"] = deviceParam?.osVersion.toString()
        params["openudid"] = deviceParam?.openudid.toString()
        params["manifest_version_code"] = appParameters?.manifestVersionCode.toString()
        params["resolution"] = "1080"
        params["dpi"] = deviceParam?.dpi.toString()

        return params
    }

}
