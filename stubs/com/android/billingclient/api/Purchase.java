// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String signature;
    private final String packageName;

    public Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, String signature, String packageName) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.signature = signature;
        this.packageName = packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSignature() {
        return signature;
    }

    public String getPackageName() {
        return packageName;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
