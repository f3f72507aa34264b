// Stand-in for Google Play Billing Library interface
// com.android.billingclient.api.BillingClientStateListener. The real library is not available here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
