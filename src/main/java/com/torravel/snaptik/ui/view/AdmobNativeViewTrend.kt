/*
 * Shows a native ad in the compact trend layout. The constructors inflate that layout and cache
 * the ad's views. setNativeAd binds the headline, body, icon, media and call-to-action views to
 * the NativeAdView before filling them. Unlike the other native ad views, it registers no
 * advertiser, store or rating view, and it decorates the call-to-action text instead of copying it
 * unchanged.
 */
package com.torravel.snaptik.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setImage

class AdmobNativeViewTrend : LinearLayout {

    // Native ads
    private var nativeAdView: NativeAdView? = null
    private var iconView: ImageView? = null
    private var callToActionView: TextView? = null
    private var mediaView: MediaView? = null
    private var title: TextView? = null
    private var body: TextView? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    /**
     * Shared by all three constructors. A lookup returns null for any id absent from the inflated
     * layout, and the later safe calls then leave that view out.
     */
    private fun initView() {
        LinearLayout.inflate(context, R.layout.layout_admob_native_trend, this)

        nativeAdView = findViewById(R.id.native_ad_view)
        callToActionView = findViewById(R.id.native_ad_call_to_action)
        iconView = findViewById(R.id.native_ad_icon)
        mediaView = findViewById(R.id.native_ad_media)
        title = findViewById(R.id.native_ad_title)
        body = findViewById(R.id.native_ad_body)
    }

    /**
     * A missing headline or body leaves its view with no text, because the ad's values are copied
     * as they are.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        nativeAdView?.callToActionView = callToActionView
        nativeAdView?.mediaView = mediaView
        nativeAdView?.headlineView = title
        nativeAdView?.bodyView = body
        nativeAdView?.iconView = iconView
        // Two spaces and an arrow are appended, so "Install" becomes "Install  >"; an ad without a
        // call to action leaves the button empty.
        callToActionView?.text = nativeAd.callToAction?.plus("  >")
        title?.text = nativeAd.headline
        body?.text = nativeAd.body
        iconView?.setImage(nativeAd.icon?.drawable)
        // This is called last, once the views already hold the ad's text and icon.
        nativeAdView?.setNativeAd(nativeAd)
    }
}
