/*
 * Exercises the BillingInternal JavaScript interface that MainActivity registers on its WebView,
 * calling its methods by name through reflection as the page would. Tests seed purchases into the
 * static BillingClient.ownedPurchases list and toggle the static BillingInternal.enabled switch.
 * Both are shared across test methods and are reset after each one. Results are read back as
 * evaluated scripts, toasts, the interface's log and the JSON it returns.
 */
package sk.selnedor.virtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.selnedor.virtualboyfriend.StartTest.start;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The page calls the `BillingInternal` interface that MainActivity binds; billing is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingInternalTest {

    private final MainActivity activity = start(true);

    @After
    public void sellNothingAndEnableBilling() {
        // Static state outlives a single test in the same JVM, so every test ends with no owned
        // purchases and billing enabled, whatever it changed.
        BillingClient.ownedPurchases.clear();
        BillingInternal.enabled = true;
    }

    /** Calls the interface as the page does, by name. */
    private Object billing(String name, Object... args) {
        // Fetches the object actually registered on the WebView, so tests hit the same instance
        // the page sees.
        Object billing = shadowOf(activity.mWebView).getJavascriptInterface("BillingInternal");
        // Matches by name only and invokes the first method found with that name. A wrong argument
        // count throws IllegalArgumentException, which is not caught here and fails the test
        // directly.
        for (Method method : billing.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    return method.invoke(billing, args);
                } catch (ReflectiveOperationException e) {
                    // InvocationTargetException is a ReflectiveOperationException, so exceptions
                    // thrown by the method itself also surface as assertion failures.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }

    private static void own(String sku) {
        // The token is derived from the sku, so "gold" gets "token-gold", which the JSON test
        // checks.
        BillingClient.ownedPurchases.add(new Purchase(sku, "GPA.1", "token-" + sku, 1700000000000L, "sig", "sk.selnedor.virtualboyfriend"));
    }

    @Test
    public void presenceAndTheSharedLog() {
        // Before internalInit the interface is present but reports billing as unavailable.
        assertEquals(true, billing("internalIsReal"));
        assertEquals(false, billing("internalIsAvailable"));
        billing("internalLog", "hello");
        billing("internalError", "oops");
        String log = (String) billing("internalLogData");
        // The log opens with a version line, and each entry carries a JV-prefixed token; errors
        // are marked "IAP ERROR".
        assertTrue(log, log.matches("(?s)JV\\S+ Billing v5\\.4\\.3\\.0\\.0\\.java\nJV\\S+ IAP hello\nJV\\S+ IAP ERROR oops"));
        // The billing log is the same text that the Android interface's consoleData returns.
        assertEquals(log, activity.mjsi.consoleData());
        billing("internalLogClear");
        // Clearing leaves a "cleared" entry followed by the version line again.
        assertTrue(((String) billing("internalLogData")).matches("JV\\S+ cleared\nJV\\S+ Billing v5\\.4\\.3\\.0\\.0\\.java"));
    }

    @Test
    public void disabledBillingRefusesEveryCall() {
        // While disabled, every call does nothing: getters return false, an empty string or "{}",
        // and no script is evaluated and no toast is shown.
        BillingInternal.enabled = false;
        assertEquals(false, billing("internalIsReal"));
        billing("internalLog", "hello");
        billing("internalLogClear");
        assertEquals("", billing("internalLogData"));
        billing("internalInit");
        assertEquals(false, billing("internalIsAvailable"));
        assertEquals("{}", billing("internalPurchases"));
        billing("internalPurchase", "gold");
        billing("internalConsume", "gold");
        billing("internalAcknowledge", "gold");
        assertNull(lastJs());
        assertNull(ShadowToast.getTextOfLatestToast());
        BillingInternal.enabled = true;
        // Once billing is re-enabled the log reads normally again and still ends with the version
        // line.
        assertTrue(((String) billing("internalLogData")).endsWith("java"));
    }

    @Test
    public void initConnectsOnceAndCallsBack() {
        billing("internalInit");
        assertEquals(true, billing("internalIsAvailable"));
        assertEquals("BillingInternal.internalInitCallback();", lastJs());
        // Evaluating an empty script overwrites the last evaluated JavaScript, so the next
        // assertion proves the second init fires the callback again while only logging that the
        // connection is skipped.
        activity.mWebView.evaluateJavascript("", null);
        billing("internalInit");
        assertEquals("BillingInternal.internalInitCallback();", lastJs());
        assertTrue(((String) billing("internalLogData")).contains("Second internalInit call ignored"));
    }

    @Test
    public void ownedPurchasesAsJsonKeyedBySku() throws Exception {
        billing("internalInit");
        // Purchases are read on each call, so one added after init shows up keyed by its sku.
        assertEquals("{}", billing("internalPurchases"));
        own("gold");
        JSONObject gold = new JSONObject((String) billing("internalPurchases")).getJSONObject("gold");
        assertEquals("gold", gold.getString("sku"));
        assertEquals("GPA.1", gold.getString("orderId"));
        assertEquals("token-gold", gold.getString("purchaseToken"));
        assertEquals(1700000000000L, gold.getLong("purchaseTime"));
        assertEquals("sig", gold.getString("signature"));
        assertEquals("sk.selnedor.virtualboyfriend", gold.getString("packageName"));
    }

    @Test
    public void purchaseNeverBuysButKnowsWhatIsOwned() {
        // Before init a purchase is refused with a toast.
        billing("internalPurchase", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing not available at the moment", ShadowToast.getTextOfLatestToast());

        billing("internalInit");
        // The callback reports whether the sku is already owned, false and then true. startsWith
        // allows more script to follow the call.
        billing("internalPurchase", "gold");
        assertTrue(lastJs().startsWith("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(false, \"gold\"); }"));
        own("gold");
        billing("internalPurchase", "gold");
        assertTrue(lastJs().startsWith("if (BillingInternal.internalPurchaseCallback) { BillingInternal.internalPurchaseCallback(true, \"gold\"); }"));
    }

    @Test
    public void acknowledgeAnOwnedPurchase() {
        billing("internalInit");
        // Acknowledging needs the purchase token, which is found only among owned purchases; a
        // missing one is both toasted and logged as an IAP error.
        billing("internalAcknowledge", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannot Acknowledge purchase gold, token not found!", ShadowToast.getTextOfLatestToast());
        assertTrue(((String) billing("internalLogData")).contains("IAP ERROR Cannot Acknowledge purchase gold"));
        own("gold");
        billing("internalAcknowledge", "gold");
        // The callback receives BillingClient's numeric response code.
        assertEquals("BillingInternal.internalAcknowledgeCallback(" + BillingClient.BillingResponseCode.OK + ")", lastJs());
    }

    @Test
    public void consumeAnOwnedPurchase() {
        own("gold");
        // Consume is refused before init even when the purchase is owned.
        billing("internalConsume", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Consume not available at the moment", ShadowToast.getTextOfLatestToast());

        billing("internalInit");
        billing("internalConsume", "gold");
        assertEquals("BillingInternal.internalConsumeCallback(true, \"gold\")", lastJs());
        // A successful consume removes the purchase, so the JSON is empty and a repeat consume
        // finds no token.
        assertEquals("{}", billing("internalPurchases"));
        billing("internalConsume", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannot consume previous purchase gold, token not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindAndUnbind() {
        WebView other = new WebView(activity);
        List<String> log = new ArrayList<>();
        // bind registers the interface on any WebView and writes its version line into the given
        // list, which serves as its log.
        BillingInternal.bind(activity, other, log);
        assertTrue(shadowOf(other).getJavascriptInterface("BillingInternal") != null);
        assertTrue(log.get(0), log.get(0).endsWith(" Billing v" + BillingInternal.version));
        BillingInternal.unbind(other);
        assertNull(shadowOf(other).getJavascriptInterface("BillingInternal"));
    }
}
