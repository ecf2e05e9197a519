// Stand-in for the ONE store IAP SDK v6+ (com.gaa.sdk.iap; not served here): a store whose user has paid for
// nothing. Connecting works; product queries echo the ids asked for (or answer from a list a test set); a purchase
// flow ends with code 1 (user canceled) unless a test's own call set another code for the next flow. Purchases made
// that way are kept for this process (owned until consumed). The login flow is cancelled (the user stays signed
// out); there is nothing to update. Answers come on the main Looper.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {
    private static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    private static final String STORE_CODE = "standin";

    private static List<ProductDetail> testProducts;
    private static Integer nextPurchaseResult;
    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();

    /** Test hook: the store's catalogue; queries then answer only from it (null: echo the ids asked for). */
    public static synchronized void setTestProductDetails(List<ProductDetail> products) {
        testProducts = products == null ? null : new ArrayList<>(products);
    }

    /** Test hook: the response code of the NEXT purchase flow only; 0 makes the user pay. */
    public static synchronized void setTestPurchaseResult(int responseCode) {
        nextPurchaseResult = responseCode;
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private PurchaseClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setBase64PublicKey(String key) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public PurchaseClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new PurchaseClient(listener);
        }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static IapResult result(int code, String message) {
        return IapResult.newBuilder().setResponseCode(code).setMessage(message).build();
    }

    private IapResult state() {
        return connected ? result(OK, "") : result(SERVICE_UNAVAILABLE, "Client is not connected");
    }

    public void startConnection(PurchaseClientStateListener l) {
        post(() -> {
            connected = true;
            l.onSetupFinished(result(OK, ""));
        });
    }

    public void endConnection() { connected = false; }

    /**
     * The store code is fixed here; the real client asks ONE store's service for it.
     */
    public void getStoreInfoAsync(StoreInfoListener l) { post(() -> l.onStoreInfoResponse(result(OK, ""), STORE_CODE)); }

    public void launchLoginFlowAsync(Activity activity, IapResultListener l) {
        post(() -> l.onResponse(result(USER_CANCELED, "User canceled")));
    }

    /**
     * Always succeeds without showing anything; the real flow installs or updates the ONE store
     * service when needed.
     */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener l) { post(() -> l.onResponse(result(OK, ""))); }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener l) {
        IapResult r = state();
        List<ProductDetail> found = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (String id : params.productIdList) {
                if (!connected) break;
                if (testProducts == null) {
                    try {
                        found.add(new ProductDetail(new JSONObject().put("productId", id).put("type", params.productType)
                                .put("title", id).put("price", "0").put("priceCurrencyCode", "KRW")
                                .put("priceAmountMicros", "0").toString()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    for (ProductDetail d : testProducts) {
                        if (d.getProductId().equals(id) && d.getType().equals(params.productType)) found.add(d);
                    }
                }
            }
        }
        post(() -> l.onProductDetailsResponse(r, found));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        if (!connected) return state();
        int code;
        List<PurchaseData> bought = null;
        synchronized (PurchaseClient.class) {
            code = nextPurchaseResult == null ? USER_CANCELED : nextPurchaseResult;
            nextPurchaseResult = null;
            for (PurchaseData p : owned.values()) {
                if (code == OK && p.getProductId().equals(params.productId)) code = ITEM_ALREADY_OWNED;
            }
            if (code == OK) {
                try {
                    PurchaseData p = new PurchaseData(new JSONObject()
                            .put("orderId", "ONESTORE.standin-" + UUID.randomUUID())
                            .put("packageName", activity.getPackageName())
                            .put("productId", params.productId)
                            .put("productType", params.productType)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("developerPayload", params.developerPayload)
                            .put("purchaseState", 0)
                            .put("acknowledgeState", 0).toString(), "");
                    if (params.oldProductId != null) owned.values().removeIf(o -> o.getProductId().equals(params.oldProductId));
                    owned.put(p.getPurchaseToken(), p);
                    bought = new ArrayList<>();
                    bought.add(p);
                } catch (JSONException e) {
                    code = ERROR;
                }
            }
        }
        IapResult r = result(code, code == USER_CANCELED ? "User canceled" : "");
        List<PurchaseData> purchases = bought;
        post(() -> listener.onPurchasesUpdated(r, purchases));
        return result(OK, "");
    }

    public void queryPurchasesAsync(String productType, PurchasesListener l) {
        IapResult r = state();
        List<PurchaseData> list = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData p : owned.values()) {
                if (connected && productType.equals(p.json.optString("productType"))) list.add(p);
            }
        }
        post(() -> l.onPurchasesResponse(r, list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener l) {
        IapResult r;
        synchronized (PurchaseClient.class) {
            r = !connected ? state() : owned.remove(params.purchaseData.getPurchaseToken()) != null
                    ? result(OK, "") : result(ITEM_NOT_OWNED, "Item not owned");
        }
        post(() -> l.onConsumeResponse(r, params.purchaseData));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener l) {
        PurchaseData[] acked = {params.purchaseData};
        IapResult r = acknowledge(params.purchaseData.getPurchaseToken(), acked);
        post(() -> l.onAcknowledgeResponse(r, acked[0]));
    }

    private IapResult acknowledge(String token, PurchaseData[] out) {
        synchronized (PurchaseClient.class) {
            PurchaseData p = owned.get(token);
            if (!connected) return state();
            if (p == null) return result(ITEM_NOT_OWNED, "Item not owned");
            try {
                out[0] = new PurchaseData(new JSONObject(p.getOriginalJson()).put("acknowledgeState", 1).toString(), p.getSignature());
                owned.put(token, out[0]);
                return result(OK, "");
            } catch (JSONException e) {
                return result(ERROR, e.toString());
            }
        }
    }
}
