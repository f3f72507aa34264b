package com.torravel.snaptik.util

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Remote settings with in-app defaults. The defaults are set once, on first use, so every key
 * has a value before any fetch succeeds. The interval and native-ad keys are used as divisors,
 * so none of their defaults is 0.
 */
object RemoteConfigHelper {
    private const val TAG = "RemoteConfigHelper"

    private val defaults: Map<String, Any> = mapOf(
        "android_snaptik_main_host" to "http://policy.example",
        "android_snaptik_download_host" to "http://policy.example",
        "android_snaptik_download_api_type" to 0,
        "android_snaptik_play_tiktok_video_type" to 0,
        "android_snaptik_download_tiktok_video_type" to 0,
        "android_snaptik_interval_download" to 3,
        "android_snaptik_search_native_ads" to 6,
        "android_snaptik_trend_native_ads" to 5,
        "android_snaptik_trend_child_video_native_ads" to 3,
        "android_snaptik_daily_coin" to 10
    )

    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().also { it.setDefaultsAsync(defaults) }
    }

    fun getValueString(key: String): String = remoteConfig.getString(key)

    fun getValueInt(key: String): Int = remoteConfig.getLong(key).toInt()

    /**
     * Fetches and activates remote values. A failure is only logged; the current values, the
     * defaults at worst, stay in use.
     */
    fun fetch() {
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener { updated ->
                Log.d(TAG, "fetched, updated=$updated")
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "fetch failed", e)
            }
    }
}
