// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

/** The details of a product; the stand-in has no catalogue, so they carry the sku alone. */
public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return "";
    }

    public String getDescription() {
        return "";
    }
}
