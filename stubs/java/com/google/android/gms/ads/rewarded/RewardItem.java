// Stand-in for Google Mobile Ads (AdMob) SDK interface com.google.android.gms.ads.rewarded.RewardItem.
// The real SDK is not available here; no reward is ever earned, so it has no members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
