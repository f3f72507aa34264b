// Stand-in for Google Mobile Ads (AdMob) SDK interface com.google.android.gms.ads.OnUserEarnedRewardListener.
// The real SDK is not available here.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
