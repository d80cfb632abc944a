// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

/** Its own builder: newBuilder(), then the setter, then build(). */
public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
