// Stand-in for the Huawei HMS IAP SDK (not served here): the AppGallery purchase client. The environment is ready
// and nothing is on sale or owned; a purchase ends cancelled by the user (60000), unless a test sets products
// (setTestProducts) and payments (setTestPays): a paid product is then owned until it is consumed, and buying an
// owned one fails with 60051. Status 0 is success. Answers come on the main looper.
package com.huawei.hms.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapClient {
    public interface Callback<T> { void onResult(int status, T value); }

    public static final int ORDER_STATE_SUCCESS = 0, ORDER_STATE_CANCEL = 60000, ORDER_STATE_FAILED = -1,
            ORDER_PRODUCT_OWNED = 60051, ORDER_PRODUCT_NOT_OWNED = 60052;

    private static final List<ProductInfo> products = new ArrayList<>();
    private static final List<PurchaseResultInfo> owned = new ArrayList<>();
    private static boolean pays = false;

    public static synchronized void setTestProducts(List<ProductInfo> list) { products.clear(); products.addAll(list); }

    public static synchronized void setTestPays(boolean value) { pays = value; }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapClient() {}

    public static IapClient getInstance(Context context) { return new IapClient(); }

    private <T> void answer(Callback<T> callback, int status, T value) { handler.post(() -> callback.onResult(status, value)); }

    /**
     * Always ready here; the real check fails when nobody is signed in to a Huawei ID.
     */
    public void isEnvReady(Callback<Void> callback) { answer(callback, ORDER_STATE_SUCCESS, null); }

    /** priceType: 0 consumable, 1 non-consumable, 2 subscription. */
    public void obtainProductInfo(int priceType, List<String> productIds, Callback<List<ProductInfo>> callback) {
        List<ProductInfo> list = new ArrayList<>();
        synchronized (IapClient.class) {
            for (ProductInfo p : products) if (p.getPriceType() == priceType && productIds.contains(p.getProductId())) list.add(p);
        }
        answer(callback, ORDER_STATE_SUCCESS, list);
    }

    public void createPurchase(int priceType, String productId, String developerPayload, Callback<PurchaseResultInfo> callback) {
        synchronized (IapClient.class) {
            for (PurchaseResultInfo o : owned) {
                if (o.getInAppPurchaseData().contains("\"productId\":\"" + productId + "\"")) {
                    answer(callback, ORDER_PRODUCT_OWNED, new PurchaseResultInfo(ORDER_PRODUCT_OWNED, null, null));
                    return;
                }
            }
            if (!pays) {
                answer(callback, ORDER_STATE_CANCEL, new PurchaseResultInfo(ORDER_STATE_CANCEL, null, null));
                return;
            }
            try {
                String data = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("productId", productId)
                        .put("purchaseToken", UUID.randomUUID().toString()).put("kind", priceType)
                        .put("developerPayload", developerPayload == null ? "" : developerPayload)
                        .put("purchaseTime", System.currentTimeMillis()).toString();
                // The signature is the hex hashCode of the data, not a store signature, so
                // checking it against the store's public key fails.
                PurchaseResultInfo purchase = new PurchaseResultInfo(ORDER_STATE_SUCCESS, data, Integer.toHexString(data.hashCode()));
                owned.add(purchase);
                answer(callback, ORDER_STATE_SUCCESS, purchase);
            } catch (JSONException e) {
                answer(callback, ORDER_STATE_FAILED, new PurchaseResultInfo(ORDER_STATE_FAILED, null, null));
            }
        }
    }

    public void obtainOwnedPurchases(int priceType, Callback<List<PurchaseResultInfo>> callback) {
        List<PurchaseResultInfo> list = new ArrayList<>();
        synchronized (IapClient.class) {
            for (PurchaseResultInfo o : owned) if (o.getInAppPurchaseData().contains("\"kind\":" + priceType)) list.add(o);
        }
        answer(callback, ORDER_STATE_SUCCESS, list);
    }

    public void consumeOwnedPurchase(String purchaseToken, Callback<Void> callback) {
        boolean removed;
        synchronized (IapClient.class) {
            removed = owned.removeIf(o -> o.getInAppPurchaseData().contains("\"purchaseToken\":\"" + purchaseToken + "\""));
        }
        answer(callback, removed ? ORDER_STATE_SUCCESS : ORDER_PRODUCT_NOT_OWNED, null);
    }
}
