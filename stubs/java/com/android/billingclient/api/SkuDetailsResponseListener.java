// Stand-in for Google Play Billing Library interface com.android.billingclient.api.SkuDetailsResponseListener.
// The real library is not available here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
