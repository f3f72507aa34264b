// Stand-in for Unity Ads SDK interface com.unity3d.ads.IUnityAdsShowListener (the type of
// UnityAds.show's listener). The real SDK is not available here; the app only passes null, so it
// has no members.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
}
