// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

/** Its own builder: newBuilder(), then the setter, then build(). */
public final class BillingFlowParams {
    private SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
