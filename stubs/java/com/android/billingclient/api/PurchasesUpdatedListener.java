// Stand-in for Google Play Billing Library interface com.android.billingclient.api.PurchasesUpdatedListener.
// The real library is not available here. purchases is null when nothing was bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
