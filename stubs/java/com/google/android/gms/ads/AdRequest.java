// Stand-in for Google Mobile Ads (AdMob) SDK class com.google.android.gms.ads.AdRequest.
// The real SDK is not available here; this stand-in carries no targeting data.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
