/*
 * Builds its content in code: a NativeAdView holding a single centred TextView. setStyles only
 * sets the frame's background colour.
 */
package com.torravel.snaptik.ui.template

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Shows a native ad's headline and body in a NativeAdView; hidden while there is no ad.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val nativeAdView = NativeAdView(context)
    private val text = TextView(context)

    init {
        text.gravity = Gravity.CENTER
        nativeAdView.addView(text)
        addView(nativeAdView)
        visibility = GONE
    }

    fun setStyles(styles: NativeTemplateStyle) {
        setBackgroundColor(styles.backgroundColor)
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        visibility = if (nativeAd == null) GONE else VISIBLE
        nativeAd ?: return
        text.text = "${nativeAd.headline}\n${nativeAd.body}"
        // The text is registered as the click view before setNativeAd, which binds the ad to the
        // asset views assigned so far.
        nativeAdView.callToActionView = text
        nativeAdView.setNativeAd(nativeAd)
    }
}
