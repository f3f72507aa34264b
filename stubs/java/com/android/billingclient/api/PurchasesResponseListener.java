// Stand-in for Google Play Billing Library interface com.android.billingclient.api.PurchasesResponseListener.
// The real library is not available here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
