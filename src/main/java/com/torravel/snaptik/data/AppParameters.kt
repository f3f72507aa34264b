/*
 * Gson-mapped holder for app identification parameters, with each property bound to a snake_case
 * JSON key through @SerializedName. Every property is nullable and defaults to null, so a key
 * missing from the JSON leaves its field null. Because every constructor parameter has a default,
 * Kotlin generates a no-argument constructor that Gson can use.
 */
package com.torravel.snaptik.data

import com.google.gson.annotations.SerializedName

/**
 * Only appLogSdkTargetVersion and limitAdTrackingEnabled are typed Int and Boolean. Every other
 * field, including the version and build codes, is held as a String.
 */
data class AppParameters(
    @SerializedName("ab_version") var abVersion: String? = null,
    @SerializedName("app_id") var appId: String? = null,
    @SerializedName("app_log_sdk_target_version") var appLogSdkTargetVersion: Int? = null,
    @SerializedName("app_log_sdk_version") var appLogSdkVersion: String? = null,
    @SerializedName("app_name") var appName: String? = null,
    @SerializedName("application_type") var applicationType: String? = null,
    @SerializedName("build_number") var buildNumber: String? = null,
    @SerializedName("channel") var channel: String? = null,
    @SerializedName("git_hash") var gitHash: String? = null,
    @SerializedName("limit_ad_tracking_enabled") var limitAdTrackingEnabled: Boolean? = null,
    @SerializedName("manifest_version_code") var manifestVersionCode: String? = null,
    @SerializedName("package_name") var packageName: String? = null,
    @SerializedName("release_build") var releaseBuild: String? = null,
    @SerializedName("sig_hash") var sigHash: String? = null,
    @SerializedName("update_version_code") var updateVersionCode: String? = null,
    @SerializedName("user_agent_template") var userAgentTemplate: String? = null,
    @SerializedName("version_code") var versionCode: String? = null,
    @SerializedName("version_name") var versionName: String? = null
)
