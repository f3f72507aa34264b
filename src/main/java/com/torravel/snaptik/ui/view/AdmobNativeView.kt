/*
 * Shows one Google Mobile Ads native ad inside a LinearLayout. Each constructor inflates the ad
 * layout into this view and caches its child views. setNativeAd later registers those views with
 * the NativeAdView and fills them from the ad. Every cached view is nullable and used only through
 * safe calls, so a view whose id the layout lacks is skipped rather than failing. Besides text,
 * icon, advertiser and store, this variant also shows a star rating.
 */
package com.torravel.snaptik.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setImage

class AdmobNativeView : LinearLayout {

    // Native ads
    private var nativeAdView: NativeAdView? = null
    private var iconView: ImageView? = null
    private var callToActionView: TextView? = null
    private var mediaView: MediaView? = null
    private var title: TextView? = null
    private var body: TextView? = null
    private var nativeAdSponsoredLabel: TextView? = null
    private var store: TextView? = null
    private var ratingBar: RatingBar? = null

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
     * Runs once, from whichever constructor is used. Inflating with this as the root attaches the
     * layout's views as children, so the lookups below search them.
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
        ratingBar = findViewById(R.id.rating_bar)
    }

    /**
     * Call with each loaded ad after construction. The asset views are assigned first, then filled
     * with the ad's content, and the ad is passed to the NativeAdView last.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        nativeAdView?.callToActionView = callToActionView
        nativeAdView?.mediaView = mediaView
        nativeAdView?.headlineView = title
        nativeAdView?.bodyView = body
        nativeAdView?.iconView = iconView
        nativeAdView?.advertiserView = nativeAdSponsoredLabel
        nativeAdView?.storeView = store
        nativeAdView?.starRatingView = ratingBar
        callToActionView?.text = nativeAd.callToAction
        title?.text = nativeAd.headline
        body?.text = nativeAd.body
        // Falls back to "PR" when no advertiser is given
        nativeAdSponsoredLabel?.text = nativeAd.advertiser?.takeIf { !it.isNullOrEmpty() } ?: "PR"

        store?.text = nativeAd.store
        iconView?.setImage(nativeAd.icon?.drawable)
        // A missing rating becomes 0.0 and shows no stars, while a rating of 4.5 is shown as 4.5f.
        val nativeAdRating = nativeAd.starRating ?: 0.0
        ratingBar?.rating = nativeAdRating.toFloat()

        // This is called only once the rating, icon and texts are in place, so the NativeAdView
        // receives the ad with its registered views already filled.
        nativeAdView?.setNativeAd(nativeAd)
    }
}
