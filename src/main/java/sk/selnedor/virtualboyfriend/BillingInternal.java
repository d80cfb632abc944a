/*
 * Connects Google Play Billing to JavaScript running in a WebView. bind registers an inner object
 * under the JavaScript name "BillingInternal", and the page calls its annotated methods to start
 * billing, list purchases, buy, acknowledge and consume in-app products. Results come back
 * asynchronously: Java evaluates script that calls the page's
 * BillingInternal.internalInitCallback, internalPurchaseCallback, internalAcknowledgeCallback or
 * internalConsumeCallback. internalInit must run first, because it builds the BillingClient and
 * connects it; billingAvailableValue becomes true only after setup reports OK, and purchase and
 * consume check that flag. Every JavaScript-callable method first checks the static enabled flag,
 * and log lines go into a list that the caller owns.
 */
package sk.selnedor.virtualboyfriend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The real work happens in the static bind and unbind methods and in the inner interface object;
 * the singleton from getInstance has no instance fields of its own.
 */
public class BillingInternal {

    private final static BillingInternal ourInstance = new BillingInternal();
    /**
     * Static, so every interface object created by bind shares it. A fresh object from a later
     * bind still builds a client, because the guard in internalInit also requires that object's
     * own mBillingClient to be non-null.
     */
    private static boolean initCalled = false;
    /**
     * When false, every JavaScript-callable method logs to logcat and returns a neutral value ("",
     * "{}" or false) without touching billing or the shared log.
     */
    public static boolean enabled = true;
    /**
     * Written into the shared log on bind and after each internalLogClear, so a dumped log shows
     * which bridge produced it.
     */
    public static String version = "5.4.3.0.0.java";

    public static BillingInternal getInstance() {
        return ourInstance;
    }

    private BillingInternal() {
    }

    /**
     * The object handed to the WebView. Its annotated methods are called from JavaScript on a
     * WebView background thread rather than the main thread, which is why toasts and
     * evaluateJavascript are posted through runOnUiThread.
     */
    private static class myJsInterface {

        private Activity thisActivity;
        private List<String> externalLog;
        /**
         * Product id of the purchase waiting for a result. internalPurchase sets it, and
         * onPurchasesUpdated reads it and resets it to "". An empty string means no purchase from
         * JavaScript is pending.
         */
        private String currentPurchaseProduct = "";
        /**
         * Stays false until onBillingSetupFinished receives OK. internalPurchases sets it back to
         * false if its query throws, and internalPurchase and internalConsume refuse to run while
         * it is false.
         */
        private boolean billingAvailableValue = false;
        private BillingClient mBillingClient ;
        /**
         * Static, so the WebView from the most recent bind is the one that eval writes to, for
         * every interface object.
         */
        private static WebView webView;
        /**
         * Math.floor returns a double, so the tag reads like "JV1234.0". It prefixes each log
         * entry so lines from different runs can be told apart.
         */
        private static String BillingSession = "JV" + Math.floor(Math.random() *9999);


        /**
         * Toasts have to be made on the UI thread, so the work is posted there. Both layers catch
         * and log their own failures, which means a failed toast never reaches the caller.
         */
        private void showToast(String message) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Context context = thisActivity;
                            CharSequence text = message;
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        } catch (Exception e) {
                            Log.e("DVH", "IAP showToast 1 " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("DVH", "IAP showToast 2 " + e.getMessage());
            }
        }

        // just for Javascript to confirm presence of BillingInternal
        @JavascriptInterface
        public boolean internalIsReal() {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalIsReal, BillingInternal disabled!");
                return false;
            }
            return true;
        }

        // just for Javascript to know if billing is available
        @JavascriptInterface
        public boolean internalIsAvailable() {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalIsAvailable, BillingInternal disabled!");
                return false;
            }
            return billingAvailableValue;
        }


        /**
         * Appends a session-tagged line to the caller's list and also writes it to logcat. Java
         * code in this class calls it too, so internalLogData returns both Java and JavaScript
         * messages in the order they were added.
         */
        @JavascriptInterface
        public void internalLog(String message) {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalLog, BillingInternal disabled!");
                return;
            }
            try {
                externalLog.add(BillingSession + " IAP " + message);
                Log.d("DVH", "IAP " + message);
            } catch (Exception e) {
                Log.e("DVH", "IAP internalLog " + e.getMessage());
            }
        }

        /**
         * Same as internalLog, but the entry carries an "ERROR" marker and goes to logcat at error
         * level. If appending fails, only logcat records the failure.
         */
        @JavascriptInterface
        public void internalError(String message) {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalError, BillingInternal disabled!");
                return;
            }
            try {
                externalLog.add(BillingSession + " IAP ERROR " + message);
                Log.e("DVH", "IAP ERROR " + message);
            } catch (Exception e) {
                Log.e("DVH", "IAP internalError " + e.getMessage());
            }
        }

        @JavascriptInterface
        public String internalLogData() {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalLogData, BillingInternal disabled!");
                return "";
            }
            try {
                // Joins the entries with newlines while holding the list's monitor. An empty list
                // gives "".
                synchronized (externalLog) {
                    return TextUtils.join("\n", externalLog);
                }
            } catch (Exception e) {
                Log.e("DVH", "IAP internalLogData " + e.getMessage());
                return "IAP internalLogData " + e.getMessage();
            }
        }

        @JavascriptInterface
        public void internalLogClear() {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalLogClear, BillingInternal disabled!");
                return;
            }
            // The clear is followed at once by a session marker and a version line, so after a
            // clear the log holds two entries, for example "JV42.0 cleared" and "JV42.0 Billing
            // v5.4.3.0.0.java".
            externalLog.clear();
            externalLog.add(BillingSession + " cleared");
            externalLog.add(BillingSession + " Billing v" + version);
        }

        /**
         * Scans in list order and returns the token of the first purchase whose getSku equals
         * product. A null list, no match, or an exception during the scan gives "", which callers
         * treat as "not owned".
         */
        private String purchasesToken(List<Purchase> purchases, String product) {
            if(purchases != null)
                try {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);

                        if (purchase.getSku().equals(product)) {
                            return purchase.getPurchaseToken();
                        }
                    }
                } catch (Exception e) {
                    internalError("purchasesToken " + e.getMessage());
                }
            return "";
        }

        /**
         * True only when purchasesToken found a non-empty token for the product.
         */
        private boolean purchasesContains(List<Purchase> purchases, String product) {
            return ! purchasesToken(purchases, product).isEmpty();
        }

        /**
         * JSONObject.quote turns the value into one double-quoted, escaped string literal, so a
         * product id can be pasted into generated script without ending the string early. A null
         * value becomes the literal "".
         */
        private static String jsString(String value) {
            return JSONObject.quote(value == null ? "" : value);
        }

        /**
         * evaluateJavascript must be called on the UI thread, so the call is posted there, and its
         * result is discarded. Callbacks therefore run later than the Java code that requests
         * them.
         */
        private void eval(String js) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.evaluateJavascript(js, null);
                        } catch (Exception e) {
                            internalError("eval 1 " + e.getMessage() + " js=" + js.substring(0,20) + "... ");
                        }
                    }
                });
            } catch (Exception e) {
                internalError("eval 2 " + e.getMessage() + " js=" + js.substring(0,20) + "... ");
            }
        }

        /**
         * Builds one JSON object keyed by sku, such as {"coins":{"sku":"coins","orderId":...}}. If
         * two purchases share a sku, the later one replaces the earlier. A null list gives "{}",
         * and an unexpected failure also returns "{}".
         */
        private String purchasesToJson(List<Purchase> all) {
            try {
                JSONObject purchases_json = new JSONObject();

                if (all != null)
                    for (int i = 0; i < all.size(); i++) {
                        Purchase purchase = all.get(i);
                        JSONObject p = new JSONObject();
                        try {
                            p.put("sku", purchase.getSku());
                            p.put("orderId", purchase.getOrderId());
                            p.put("purchaseToken", purchase.getPurchaseToken());
                            p.put("purchaseTime", purchase.getPurchaseTime());
                            p.put("signature", purchase.getSignature());
                            p.put("packageName", purchase.getPackageName());
                            purchases_json.put(purchase.getSku(), p);
                        } catch (JSONException e) {
                            internalError("purchasesToJson 1 " + e.getMessage());
                        }
                    }

                return purchases_json.toString();
            } catch (Exception e) {
                internalError("purchasesToJson 2 " + e.getMessage());
                return "{}";
            }
        }

        /**
         * Runs a synchronous query of INAPP purchases on the calling JavaScript thread and returns
         * purchasesToJson's text. An exception also marks billing as unavailable, so later
         * purchase and consume calls stop until billing is set up again.
         */
        @JavascriptInterface
        public String internalPurchases() {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalPurchases, BillingInternal disabled!");
                return "{}";
            }
            try {
                List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                if(purchases == null) {
                    internalLog("billingPurchasesList() getPurchasesList returned null, returning {}");
                    return "{}";
                }

                String result = purchasesToJson(purchases);
                internalLog("billingPurchasesList() will return " + purchases.size() + " items " + result);
                return result;
            } catch (Exception e5) {
                internalError("internalPurchases " + e5.getMessage());
                billingAvailableValue = false;
                return "{}";
            }
        }

        @JavascriptInterface
        public void internalInit() {
            // Records how far init got, so the error log shows where it failed: "1" after the
            // first log line and "12" after the client is built.
            String step = "";
            if(!enabled) {
                Log.e("DVH", "Cannot call internalInit, BillingInternal disabled!");
                return;
            }

            // A repeat call on an object that already has a client does not rebuild anything; it
            // only fires internalInitCallback again. This path does not check
            // billingAvailableValue.
            if(initCalled && mBillingClient != null) {
                try {
                    internalLog("Second internalInit call ignored");
                    eval("BillingInternal.internalInitCallback();");
                } catch (Exception e) {
                    internalError("Second internalInit call error: " + e.getMessage());
                }
                return;
            }

            // Set before the client is built, so a later call on the same object takes the early
            // return once mBillingClient is assigned.
            initCalled = true;

            try {


                internalLog("internalInit");
                step = "1";

                /* INIT BEGIN */

                //noinspection deprecation

                mBillingClient = BillingClient.newBuilder(thisActivity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

                        try {
                            int code = result.getResponseCode();
                            String codestr = responseCodeToString(code);
                            // ITEM_ALREADY_OWNED counts as success as well as OK. This matters
                            // below, when a pending product is missing from the list.
                            boolean isOk = (code == BillingClient.BillingResponseCode.OK) || (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);

                            internalLog(".onPurchasesUpdated() code " + codestr + " cpp=" + currentPurchaseProduct);

                            // The already-owned code arrives with no purchase list. The pending
                            // product is reported to JavaScript as bought, and cleared, without
                            // looking at any purchase data.
                            if ((code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && (purchases == null) && (!currentPurchaseProduct.isEmpty())) {
                                internalLog("Item already owned");
                                String q0 = jsString(currentPurchaseProduct);
                                eval("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(true, " + q0 + "); } else { console.error('BillingInternal.internalPurchaseCallback 0 not set for ' + " + q0 + "); }");
                                currentPurchaseProduct = "";
                                return;
                            } else {
                                if (purchases != null) {
                                    String json = purchasesToJson(purchases);
                                    internalLog("purchases json=" + json);
                                } else internalLog("purchases are null");

                                // Only an update that answers a purchase started from JavaScript
                                // reaches a callback. Updates with nothing pending are only
                                // logged.
                                if (!currentPurchaseProduct.isEmpty()) {
                                    // update after purchase
                                    if (purchasesContains(purchases, currentPurchaseProduct)) {
                                        // The pending product appears in the delivered list, so
                                        // JavaScript is told it succeeded. If the page has not
                                        // defined the callback, the generated script logs
                                        // console.error instead.
                                        internalLog("OPU1a");
                                        internalLog("calling internalPurchaseCallback for " + currentPurchaseProduct);
                                        String q1 = jsString(currentPurchaseProduct);
                                        String cr = "if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(true, " + q1 + "); } else { console.error('BillingInternal.internalPurchaseCallback 1 not set for ' + " + q1 + "); }";
                                        eval(cr);
                                    } else {
                                        // A success code arrived but the pending product is not in
                                        // the list. Only error logging happens, and
                                        // internalPurchaseCallback is not called.
                                        if (isOk) {
                                            internalLog("OPU1b");
                                            internalError("OK purchase but cpp " + currentPurchaseProduct + " not in list!");
                                            Log.e("DVH", "This is impossible: OK purchase but not in the list!");
                                            eval("console.error('cpp is ' + " + jsString(currentPurchaseProduct) + " + ' and not in the list but received OK!');");
                                        } else {
                                            // Any other code, such as USER_CANCELED or ERROR,
                                            // reports false for the pending product. The
                                            // console.error fallback also includes the whole
                                            // shared log.
                                            internalLog("OPU1c - user probably cancelled");
                                            String q3 = jsString(currentPurchaseProduct);
                                            eval("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(false, " + q3 + "); } else { console.error('BillingInternal.internalPurchaseCallback 3 not set for ' + " + q3 + " + ' - ' + BillingInternal.internalLogData()); }");
                                        }
                                    }

                                    // Cleared after each of the three outcomes, so a later update
                                    // cannot be matched to this product again.
                                    currentPurchaseProduct = "";

                                    internalLog("OPU1d");
                                }
                            }
                            internalLog("OPU1");
                        } catch (Exception e5) {
                            internalError("onPurchasesUpdated " + e5.getMessage());
                        }
                        internalLog("OPU3");
                    }
                }).build();

                /* INIT END */


                step += "2";


                /* START CONNECTION BEGIN */

                mBillingClient.startConnection(new BillingClientStateListener() {
                    // Runs once the connection attempt finishes. On OK it logs the current
                    // purchases, marks billing available and calls the page's init callback.
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        try {
                            int code = billingResult.getResponseCode();

                            internalLog("BillingClient.onBillingSetupFinished() code=" + responseCodeToString(code));

                            if (code == BillingClient.BillingResponseCode.OK) {
                                List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

                                String purchases_json = purchasesToJson(purchases);
                                internalLog("BillingClient.onBillingSetupFinished() purchases: " + purchases_json);
                                internalLog("BillingClient.onBillingSetupFinished() calling BillingInternal.internalInitCallback()");
                                // The flag is set before the callback is posted, so
                                // internalIsAvailable already returns true when the page's
                                // internalInitCallback runs.
                                billingAvailableValue = true;
                                eval("BillingInternal.internalInitCallback();");
                            } else {
                                // Any code other than OK only logs. JavaScript gets no init
                                // callback, and billingAvailableValue keeps its previous value.
                                internalLog("BillingInternal code: " + responseCodeToString(code));
                            }
                        } catch (Exception e) {
                            internalError("onBillingSetupFinished " + e.getMessage());
                        }
                    }

                    // A disconnect is only logged. billingAvailableValue is not changed here and
                    // no reconnect is started.
                    @Override
                    public void onBillingServiceDisconnected() {
                        internalLog("Billing service disconnected!");
                    }
                });

                /* START CONNECTION END */

            } catch (Exception outErr) {
                internalError("internalInit " + outErr.getMessage() + ", place=" + step);
            }
        }

        /**
         * Starts a purchase in three steps: it queries SkuDetails for the id, takes the first
         * result and launches the Play purchase flow. The outcome reaches JavaScript later,
         * through onPurchasesUpdated, not from this method.
         */
        @JavascriptInterface
        public void internalPurchase(String productId) {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalPurchase, Billing disabled!");
                return;
            }

            internalLog("internalPurchase(" + productId + ")");
            try {
                // Stored before the UI-thread work is posted, so onPurchasesUpdated can match the
                // purchase result to this product.
                currentPurchaseProduct = productId;
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            if (!billingAvailableValue) {
                                internalLog("Billing not available at the moment");
                                showToast("Billing not available at the moment");
                                return;
                            }
                            List<String> skuList = new ArrayList<>();
                            skuList.add(productId);

                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

                                    try {
                                        internalLog("billingPurchase details " + result.getResponseCode());
                                        internalLog("skuDetailsList.size()=" + skuDetailsList.size());

                                        // Only the first entry is used. An empty or null list
                                        // makes this line throw, and the catch below only logs it.
                                        SkuDetails item = skuDetailsList.get(0);

                                        internalLog("productId was " + productId);
                                        internalLog("item[0].sku = " + item.getSku());
                                        internalLog("item[0].title = " + item.getTitle());
                                        internalLog("item[0].price = " + item.getPrice());
                                        internalLog("item[0].description = " + item.getDescription());

                                        internalLog("will start purchase of " + item.getSku());

                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(item)
                                                .build();
                                        // The returned result only says whether the flow could be
                                        // launched. It is logged here, and the actual purchase
                                        // outcome arrives in onPurchasesUpdated.
                                        BillingResult flowResult = mBillingClient.launchBillingFlow(thisActivity, flowParams);
                                        String rsText = responseCodeToString(flowResult.getResponseCode());
                                        internalLog("billingPurchase(" + productId + ") flow returns " + flowResult + " (" + rsText + ")");
                                    }
                                    catch (Exception e3) {
                                        internalError("bullingPurchase details error " + e3.getMessage());
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // On failure the pending product is cleared, so a later update is not
                            // reported as this purchase.
                            currentPurchaseProduct = "";
                            internalError("billingPurchase " + e.getMessage());
                            showToast("Billing error: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e2) {
                currentPurchaseProduct = "";
                internalError("internalPurchase " + e2.getMessage());
            }
        }

        /**
         * Finds the purchase token for the product among the INAPP purchases and acknowledges it.
         * The raw response code is passed to internalAcknowledgeCallback. Unlike consume, this
         * method runs on the calling thread and does not check billingAvailableValue.
         */
        @JavascriptInterface
        public void internalAcknowledge(String product) {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalAcknowledge, Billing disabled!");
                return;
            }
            try {
                internalLog("internalAcknowledge product=" + product);
                Purchase.PurchasesResult qr = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> ps = qr.getPurchasesList();

                String purchaseToken = purchasesToken(ps, product);
                internalLog("internalAcknowledge token=" + purchaseToken);

                // If no token is found, there is no acknowledge call, so JavaScript gets no
                // internalAcknowledgeCallback, only the log entry and a toast.
                if (purchaseToken.isEmpty()) {
                    internalError("Cannot Acknowledge purchase " + product + ", token not found!");
                    showToast("Cannot Acknowledge purchase " + product + ", token not found!");
                } else {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                      AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                    internalLog("internalAcknowledgePurchase params built");

                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            internalLog("onAcknowledgePurchaseResponse(...)");

                            int responseCode = billingResult.getResponseCode();

                            String message = "onAcknowledgePurchaseResponse " + responseCode + " = " + responseCodeToString(responseCode);
                            internalLog(message);
                            // The response code is an int, so it goes into the script without
                            // quoting. For example, OK produces
                            // BillingInternal.internalAcknowledgeCallback(0).
                            eval("BillingInternal.internalAcknowledgeCallback(" + responseCode + ")");
                        }
                    });

                }
            } catch (Exception e) {
                internalError("internalAcknowledgePurchase " + e.getMessage());
            }
        }

        /**
         * Looks up the product's purchase token on the UI thread and consumes it asynchronously.
         * The result reaches JavaScript as internalConsumeCallback(success, product).
         */
        @JavascriptInterface
        public void internalConsume(String product) {
            if(!enabled) {
                Log.e("DVH", "Cannot call internalConsume, Billing disabled!");
                return;
            }
            try {
                internalLog("billingConsume(" + product + ")");
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            // Refused until setup has succeeded. In that case, and when no token
                            // is found, JavaScript gets no consume callback.
                            if (!billingAvailableValue) {
                                internalError("Consume not available at the moment");
                                showToast("Consume not available at the moment");
                                return;
                            }
                            Purchase.PurchasesResult qr = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            List<Purchase> ps = qr.getPurchasesList();

                            String purchaseToken = purchasesToken(ps, product);
                            internalLog("internalConsume token=" + purchaseToken);

                            if (purchaseToken.isEmpty()) {
                                internalError("Cannot consume previous purchase " + product + ", token not found!");
                                showToast("Cannot consume previous purchase " + product + ", token not found!");
                            } else {

                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                  .setPurchaseToken(purchaseToken)
                                  .build();

                                ConsumeResponseListener listener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        try {
                                            int responseCode = billingResult.getResponseCode();
                                            internalLog("onConsumeResponse code=" + responseCode + "=" + responseCodeToString(responseCode) + ", pt=???");
                                            // ITEM_NOT_OWNED also counts as success, so consuming
                                            // a product that is no longer owned still reports true
                                            // to JavaScript.
                                            if ((responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)) {
                                                internalLog("eval BillingInternal.internalConsumeCallback(true, '" + product + "')");
                                                eval("BillingInternal.internalConsumeCallback(true, " + jsString(product) + ")");
                                            } else {
                                                internalLog("eval BillingInternal.internalConsumeCallback(false, '" + product + "')");
                                                eval("BillingInternal.internalConsumeCallback(false, " + jsString(product) + ")");
                                            }
                                        }
                                        catch (Exception e4) {
                                            internalError("onConsumeResponse " + e4.getMessage());
                                        }
                                    }
                                };

                                mBillingClient.consumeAsync(consumeParams, listener);
                            }
                        }
                        catch (Exception e) {
                            internalError("internalConsume 1 " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e2) {
                internalError("internalConsume 2 " + e2.getMessage());
            }
        }

    }

    /**
     * Each call creates a new interface object with its own client and log list but replaces the
     * static webView. It must run before the page calls any BillingInternal method. If setup
     * fails, the error is reported to the page's console when possible.
     */
    public static void bind(Activity thisActivity, WebView webView, List<String> externalLog) {
        try {
            final myJsInterface jsInterface = new myJsInterface();
            jsInterface.thisActivity = thisActivity;
            myJsInterface.webView = webView;
            jsInterface.externalLog = externalLog;
            webView.addJavascriptInterface(jsInterface, "BillingInternal");
            Log.d("DVH", "BillingInternal bind " + webView.getId());
            try {
                // The version line goes into the caller's list, prefixed with the static session
                // tag, so a log dump starts with the session and version.
                externalLog.add(myJsInterface.BillingSession + " Billing v" + version);
            } catch (Exception e) {
                Log.e("DVH", e.getMessage());
            }

        } catch (Exception e) {
            Log.e("DVH", "Failed to bind webview JS interface: " + e.getMessage());
            try {
                webView.evaluateJavascript("console.error('BillingInternal bind failed, ex=?');", null);
            } catch (Exception e2) {
                Log.e("DVH", "Failed to report BillingInternal bind error via console.error");
            }
        }
    }

    /**
     * Removes only the JavaScript name from the WebView. The interface object, its client, the
     * static webView and initCalled are left as they are.
     */
    public static void unbind(WebView webView) {
        try {
            Log.d("DVH", "BillingInternal.unbind");
            webView.removeJavascriptInterface("BillingInternal");
        } catch (Exception e) {
            Log.e("DVH", "Failed to unbind webview JS interface: " + e.getMessage());
            try {
                webView.evaluateJavascript("console.error('BillingInternal unbind failed, ex=?');", null);
            } catch (Exception e2) {
                Log.e("DVH", "Failed to report BillingInternal unbind error via console.error");
            }
        }

    }

    /**
     * Turns billing response codes into their constant names for log messages. Any code not listed
     * here, including future ones, becomes "UNDEFINED".
     */
    private static String responseCodeToString(int code) {
        switch(code) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return  "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return  "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return  "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return  "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return  "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return  "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return  "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK: return  "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return  "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return  "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED: return  "USER_CANCELED";
            default: return "UNDEFINED";
        }
    }


}
