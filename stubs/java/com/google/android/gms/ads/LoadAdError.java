// Stand-in for Google Mobile Ads (AdMob) SDK class com.google.android.gms.ads.LoadAdError.
// The real SDK is not available here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
