// Stand-in for Google Play Billing Library class com.android.billingclient.api.Purchase.
// The real library is not available here. Only BillingClient.addPurchaseForTest creates one.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    @Override
    public String toString() {
        return "Purchase{sku='" + sku + "', purchaseToken='" + purchaseToken + "'}";
    }
}
