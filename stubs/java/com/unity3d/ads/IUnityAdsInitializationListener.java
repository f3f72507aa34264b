// Stand-in for Unity Ads SDK interface com.unity3d.ads.IUnityAdsInitializationListener.
// The real SDK is not available here.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
