// Stand-in for Google Mobile Ads (AdMob) SDK class
// com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback.
// The real SDK is not available here.
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAdLoadCallback {
    public void onAdLoaded(RewardedInterstitialAd rewardedInterstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
