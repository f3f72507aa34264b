/*
 * Declares Retrofit endpoints that return RxJava Singles for geolocation, video details, trending
 * feeds and search, and one that registers a device. Every method takes its full URL through @Url,
 * which replaces the Retrofit base URL; most supply that URL as a default argument. Defaults on
 * the main host read a remote-config value each time the method is called, so a changed host
 * applies to the next request. Fixed auth headers come from @Headers, and some methods let the
 * caller add more through @HeaderMap.
 */
package com.torravel.snaptik.api

import com.torravel.snaptik.data.DeviceInfo
import com.torravel.snaptik.data.GeoLocation
import com.torravel.snaptik.data.jaony.HeaderData
import com.torravel.snaptik.data.jaony.JaonyData
import com.torravel.snaptik.data.social.SocialData
import com.torravel.snaptik.data.tiktok.TiktokData
import com.torravel.snaptik.data.tiktok.TiktokDataList
import com.torravel.snaptik.util.RemoteConfigHelper
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiEndPoint {

    @GET
    fun getLocation(
        @Url url : String = "http://ip-api.com/json"
    ): Single<GeoLocation>

    @GET
    @Headers("AUTH-HEADER-KEY: YOUR_AUTH_HEADER_KEY")
    fun getVideoOtherSocial(
        @Url url: String,
        @Query("video_link") videoUrl : String
    ): Single<SocialData>

    @GET
    @Headers(
        "Authorization: YOUR_AUTHORIZATION_TOKEN",
    )
    /**
     * The default URL already carries a query string, and Retrofit appends search after it, e.g.
     * .../api/tikmate/?type=urlPro&max=0&search=<path>.
     */
    fun getVideoInfoJaony(
        @Url url: String = "${RemoteConfigHelper.getValueString("android_snaptik_main_host")}/api/tikmate/?type=urlPro&max=0",
        @Query("search") path : String
    ): Single<JaonyData>

    @GET
    @Headers(
        "Authorization: YOUR_AUTHORIZATION_TOKEN",
    )
    fun getHeaderVideoInfoJaony(
        @Url url: String = "${RemoteConfigHelper.getValueString("android_snaptik_main_host")}/api/tikmate/?type=api",
        @Query("search") path : String
    ): Single<HeaderData>

    @GET
    @Headers(
        "Authorization: YOUR_AUTHORIZATION_TOKEN",
    )
    /**
     * page is sent as max, next to the fixed search=trend and type=trendingPro in the default URL.
     */
    fun getTrending(
        @Url url: String = "${RemoteConfigHelper.getValueString("android_snaptik_main_host")}/api/tikmate/?search=trend&type=trendingPro",
        @Query("max") page : Int
    ): Single<JaonyData>

    @GET
    @Headers(
        "Authorization: YOUR_AUTHORIZATION_TOKEN",
    )
    /**
     * The default URL fixes no query, so the caller picks type and passes the page number as max.
     */
    fun search(
        @Url url: String = "${RemoteConfigHelper.getValueString("android_snaptik_main_host")}/api/tikmate/",
        @Query("search") keyword : String,
        @Query("type") type : String,
        @Query("max") page : Int
    ): Single<JaonyData>

    /**
     * Has no fixed headers, so every request header comes from the caller's map.
     */
    @GET
    fun getVideoInfoTiktok(
        @Url url: String,
        @HeaderMap headers: MutableMap<String, String>
    ): Single<TiktokData>

    /**
     * The fixed User-Agent goes out with every request, and each entry of params becomes a query
     * parameter.
     */
    @GET
    @Headers("User-Agent: okhttp")
    fun getRootFeed(
        @Url url: String = "https://api-t2.tiktokv.com/aweme/v1/feed/",
        @QueryMap params: MutableMap<String, String>
    ): Single<TiktokDataList>

    @GET
    @Headers(
        "X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
        "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com"
    )
    fun getTrendingTok(
        @Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/feed/recommended",
        @HeaderMap headers: MutableMap<String, String>,
        @Query("region") region : String? = "US",
        @Query("pull_type") pullType : Int = 0
    ): Single<TiktokDataList>

    @GET
    @Headers(
        "X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
        "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com"
    )
    /**
     * Pages by offset and count (18 by default); offset has no default and must be given on every
     * call.
     */
    fun searchTok(
        @Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/search/post",
        @Query("keyword") keyword : String,
        @Query("count") count : Int = 18,
        @Query("offset") offset : Int,
    ): Single<TiktokDataList>

    @GET
    @Headers(
        "X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
        "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com"
    )
    fun getVideoTok(
        @Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/post",
        @Query("video_url") videoUrl: String,
    ): Single<TiktokData>

    @POST
    @Headers(
        "X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
        "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com"
    )
    /**
     * Sends the caller-built RequestBody as the POST body.
     */
    fun registerDevice(
        @Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/service/device/generate",
        @Body params: RequestBody
    ): Single<DeviceInfo?>
}
