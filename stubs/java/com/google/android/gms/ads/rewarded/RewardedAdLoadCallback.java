// Stand-in for Google Mobile Ads (AdMob) SDK class
// com.google.android.gms.ads.rewarded.RewardedAdLoadCallback. The real SDK is not available here.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
