// Stand-in for Unity Ads SDK interface com.unity3d.ads.IUnityAdsLoadListener.
// The real SDK is not available here.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
