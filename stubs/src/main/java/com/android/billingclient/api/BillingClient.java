// Stand-in for Google Play Billing Library 5.x (not served here): a Play store whose user has paid for nothing.
// Connecting works; product queries echo the ids asked for (or answer from a list a test set); a billing flow
// ends in USER_CANCELED unless a test's own call set another result for the next flow. Purchases made that way
// are kept for this process (owned until consumed) and show in queries and history. Callbacks come on the main
// Looper, as from the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /**
     * The real class also defines FEATURE_NOT_SUPPORTED and SERVICE_TIMEOUT, which this stub
     * lacks.
     */
    public static final class BillingResponseCode {
        private BillingResponseCode() {}

        public static final int SERVICE_DISCONNECTED = -1;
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

    public static final class ConnectionState {
        private ConnectionState() {}

        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        private ProductType() {}

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        private FeatureType() {}

        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        public static final String IN_APP_MESSAGING = "inAppMessaging";
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    // The store's side, shared by every client of the process.
    private static List<ProductDetails> testProducts;
    private static Integer nextPurchaseResult;
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final List<Purchase> history = new ArrayList<>();

    /** Test hook: the store's catalogue; queries then answer only from it (null: echo the ids asked for). */
    public static synchronized void setTestProductDetails(List<ProductDetails> products) {
        testProducts = products == null ? null : new ArrayList<>(products);
    }

    /** Test hook: the result of the NEXT billing flow only; OK makes the user pay (state PURCHASED). */
    public static synchronized void setTestPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    private final PurchasesUpdatedListener listener;
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {}

        /**
         * The real 5.x builder throws from build() unless this was called; this stub never checks.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static BillingResult result(int code, String message) { return BillingResult.of(code, message); }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready (state " + state + ")");
    }

    public int getConnectionState() { return state; }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    /**
     * This stub never calls onBillingServiceDisconnected; the real client does when its link to
     * Play drops.
     */
    public void startConnection(BillingClientStateListener l) {
        if (state == ConnectionState.CLOSED) {
            post(() -> l.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed")));
            return;
        }
        state = ConnectionState.CONNECTING;
        post(() -> {
            if (state == ConnectionState.CONNECTING) state = ConnectionState.CONNECTED;
            l.onBillingSetupFinished(isReady() ? result(BillingResponseCode.OK, "") : notReady());
        });
    }

    public void endConnection() { state = ConnectionState.CLOSED; }

    /**
     * Every feature counts as supported once connected; the real client answers per feature and
     * device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return isReady() ? result(BillingResponseCode.OK, "") : notReady();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        if (!isReady()) {
            BillingResult r = notReady();
            post(() -> l.onProductDetailsResponse(r, new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.productList) {
                if (testProducts == null) {
                    found.add(new ProductDetails(p.productId, p.productType, p.productId, "", "0", 0, localCurrency()));
                } else {
                    for (ProductDetails d : testProducts) {
                        if (d.getProductId().equals(p.productId) && d.getProductType().equals(p.productType)) found.add(d);
                    }
                }
            }
        }
        post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    private static String localCurrency() {
        try {
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (RuntimeException e) {
            return "USD";
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return notReady();
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        int code;
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            code = nextPurchaseResult == null ? BillingResponseCode.USER_CANCELED : nextPurchaseResult;
            nextPurchaseResult = null;
            if (code == BillingResponseCode.OK && ownedBy(details.getProductId(), details.getProductType()) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
            if (code == BillingResponseCode.OK) {
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", "GPA.standin-" + UUID.randomUUID())
                            .put("packageName", activity.getPackageName())
                            .put("productId", details.getProductId())
                            .put("productType", details.getProductType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("acknowledged", false)
                            .put("obfuscatedAccountId", params.obfuscatedAccountId);
                    // Purchases here carry an empty signature; Play signs each one.
                    Purchase purchase = new Purchase(json.toString(), "");
                    if (params.subscriptionUpdateParams != null) owned.remove(params.subscriptionUpdateParams.oldPurchaseToken);
                    owned.put(purchase.getPurchaseToken(), purchase);
                    // Every purchase stays in history, newest first; Play's history keeps only the
                    // latest one per product.
                    history.add(0, purchase);
                    bought = new ArrayList<>();
                    bought.add(purchase);
                } catch (JSONException e) {
                    code = BillingResponseCode.ERROR;
                }
            }
        }
        BillingResult r = result(code, code == BillingResponseCode.USER_CANCELED ? "User canceled" : "");
        List<Purchase> purchases = bought;
        post(() -> listener.onPurchasesUpdated(r, purchases));
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase ownedBy(String productId, String type) {
        for (Purchase p : owned.values()) {
            if (p.getProducts().get(0).equals(productId) && type.equals(p.json.optString("productType"))) return p;
        }
        return null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        BillingResult r = isReady() ? result(BillingResponseCode.OK, "") : notReady();
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (isReady()) {
                for (Purchase p : owned.values()) {
                    if (params.productType.equals(p.json.optString("productType"))) list.add(p);
                }
            }
        }
        post(() -> l.onQueryPurchasesResponse(r, list));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        if (!isReady()) {
            BillingResult r = notReady();
            post(() -> l.onPurchaseHistoryResponse(r, null));
            return;
        }
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (Purchase p : history) {
                    if (params.productType.equals(p.json.optString("productType"))) {
                        list.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.getSignature()));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult r;
        synchronized (BillingClient.class) {
            r = !isReady() ? notReady() : owned.remove(params.purchaseToken) != null
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = acknowledge(params.purchaseToken);
        post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    private BillingResult acknowledge(String token) {
        synchronized (BillingClient.class) {
            Purchase p = owned.get(token);
            if (!isReady()) return notReady();
            if (p == null) return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            try {
                owned.put(token, new Purchase(new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString(), p.getSignature()));
                return result(BillingResponseCode.OK, "");
            } catch (JSONException e) {
                return result(BillingResponseCode.ERROR, e.toString());
            }
        }
    }
}
