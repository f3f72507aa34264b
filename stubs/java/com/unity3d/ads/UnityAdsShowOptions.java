// Stand-in for Unity Ads SDK class com.unity3d.ads.UnityAdsShowOptions.
// The real SDK is not available here; it carries no options.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
