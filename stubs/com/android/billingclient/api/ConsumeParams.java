// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

/** Its own builder: newBuilder(), then the setter, then build(). */
public final class ConsumeParams {
    private String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
