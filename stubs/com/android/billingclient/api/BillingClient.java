// Stand-in for the Google Play billing library (not served at the version the app calls): a plain replacement
// that only lets the app run. It never charges and answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, sells nothing: the billing flow always ends cancelled, or "already owned" for an owned sku.
 * What the user owns is {@link #ownedPurchases}; nothing in the app adds to it.
 */
public final class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The purchases the user owns, as the store would list them. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /** The flow is shown (OK); the user never pays, so the listener hears "already owned" or "cancelled". */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean owned = owned(params.getSkuDetails().getSku(), null) != null;
        listener.onPurchasesUpdated(new BillingResult(owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(owned(null, params.getPurchaseToken()) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = owned(null, params.getPurchaseToken());
        ownedPurchases.remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    /** The owned purchase of this sku, or with this token. */
    private static Purchase owned(String sku, String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
