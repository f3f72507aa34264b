// Stand-in for Google Mobile Ads (AdMob) SDK class com.google.android.gms.ads.FullScreenContentCallback.
// The real SDK is not available here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
