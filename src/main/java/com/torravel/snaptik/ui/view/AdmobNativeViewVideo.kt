/*
 * Shows a native ad in the video layout, which includes a MediaView for the ad's main media.
 * Construction inflates the layout and caches its views. setNativeAd then registers them as the
 * NativeAdView's asset views, copies the ad's call to action, headline, body, advertiser, store
 * and icon into them, and finally gives the ad to the NativeAdView. All cached views are nullable,
 * so a view whose id the layout lacks is left out without error.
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

class AdmobNativeViewVideo : LinearLayout {

    // Native ads
    private var nativeAdView: NativeAdView? = null
    private var iconView: ImageView? = null
    private var callToActionView: TextView? = null
    private var mediaView: MediaView? = null
    private var title: TextView? = null
    private var body: TextView? = null
    private var nativeAdSponsoredLabel: TextView? = null
    private var store: TextView? = null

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
     * Inflating with this as the root adds the layout's views as children, so findViewById on this
     * view can reach them.
     */
    private fun initView() {
        LinearLayout.inflate(context, R.layout.layout_admob_native_video, this)

        nativeAdView = findViewById(R.id.native_ad_view)
        callToActionView = findViewById(R.id.native_ad_call_to_action)
        iconView = findViewById(R.id.native_ad_icon)
        mediaView = findViewById(R.id.native_ad_media)
        title = findViewById(R.id.native_ad_title)
        body = findViewById(R.id.native_ad_body)
        nativeAdSponsoredLabel = findViewById(R.id.native_ad_sponsored_label)
        store = findViewById(R.id.store)
    }

    /**
     * A missing headline, body or store leaves that view empty. Only the advertiser label has a
     * fallback.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        nativeAdView?.callToActionView = callToActionView
        nativeAdView?.mediaView = mediaView
        nativeAdView?.headlineView = title
        nativeAdView?.bodyView = body
        nativeAdView?.iconView = iconView
        nativeAdView?.advertiserView = nativeAdSponsoredLabel
        nativeAdView?.storeView = store
        callToActionView?.text = nativeAd.callToAction
        title?.text = nativeAd.headline
        body?.text = nativeAd.body
        // Falls back to "PR" when no advertiser is given
        nativeAdSponsoredLabel?.text = nativeAd.advertiser?.takeIf { !it.isNullOrEmpty() } ?: "PR"
        store?.text = nativeAd.store
        iconView?.setImage(nativeAd.icon?.drawable)
        // Must follow the asset view assignments so those views are registered
        // for this ad.
        nativeAdView?.setNativeAd(nativeAd)
    }
}
