// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(" + responseCode + ")";
    }
}
