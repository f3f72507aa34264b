// Stand-in for Google Mobile Ads (AdMob) SDK interface com.google.android.gms.ads.MediaContent.
// The real SDK is not available here.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();
}
