// Stand-in for Google Mobile Ads (AdMob) SDK class com.google.android.gms.ads.AdLoader.
// The real SDK is not available here. No ad fills unless a test calls setFillForTest: then loadAd
// hands that native ad to the loader's listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private static NativeAd fillForTest;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener listener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** Test hook: every later load delivers this ad; null turns filling off again. */
    public static void setFillForTest(NativeAd ad) {
        fillForTest = ad;
    }

    public void loadAd(AdRequest adRequest) {
        NativeAd ad = fillForTest;
        if (ad == null || listener == null) {
            Log.d("AdLoader", "no fill for native ad unit " + adUnitId);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(ad));
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, listener);
        }
    }
}
