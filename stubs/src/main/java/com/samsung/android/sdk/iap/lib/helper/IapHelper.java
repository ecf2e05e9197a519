// Stand-in for the Samsung In-App Purchase SDK (not served here): the Galaxy Store client. Nothing is on sale and
// nothing is owned; a payment ends cancelled by the user (error 1), unless a test sets products
// (setTestProducts) and payments (setTestPays): a paid item is then owned until it is consumed, and buying an
// owned item fails with -1003. Answers come on the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapHelper {
    public interface OnGetProductsDetailsListener { void onGetProducts(ErrorVo error, ArrayList<ProductVo> products); }

    public interface OnPaymentListener { void onPayment(ErrorVo error, PurchaseVo purchase); }

    public interface OnGetOwnedListListener { void onGetOwnedProducts(ErrorVo error, ArrayList<OwnedProductVo> owned); }

    public interface OnConsumePurchasedItemsListener { void onConsumePurchasedItems(ErrorVo error, ArrayList<String> purchaseIds); }

    private static final List<ProductVo> products = new ArrayList<>();
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static boolean pays = false;

    public static synchronized void setTestProducts(List<ProductVo> list) { products.clear(); products.addAll(list); }

    public static synchronized void setTestPays(boolean value) { pays = value; }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapHelper() {}

    /**
     * A new helper comes back on every call, unlike the SDK, which hands out one shared instance.
     * All of this stub's state is static, so every helper sees the same products, owned items and
     * payment switch.
     */
    public static IapHelper getInstance(Context context) { return new IapHelper(); }

    private static ErrorVo ok() { return new ErrorVo(0, "", ""); }

    /** productIds: comma separated; empty for the whole catalogue. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (ProductVo p : products) {
                if (productIds == null || productIds.isEmpty() || (("," + productIds + ",").contains("," + p.getItemId() + ","))) list.add(p);
            }
        }
        handler.post(() -> listener.onGetProducts(ok(), list));
    }

    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = null;
            for (ProductVo p : products) if (p.getItemId().equals(itemId)) product = p;
            boolean isOwned = false;
            for (OwnedProductVo o : owned) if (o.getItemId().equals(itemId)) isOwned = true;
            if (product == null) {
                error = new ErrorVo(-1002, "Item not found", itemId);
            } else if (isOwned) {
                error = new ErrorVo(-1003, "Already purchased", itemId);
            } else if (!pays) {
                error = new ErrorVo(1, "Payment canceled", "");
            } else {
                try {
                    String json = new JSONObject().put("itemId", itemId).put("purchaseId", UUID.randomUUID().toString())
                            .put("type", product.getType()).put("passThroughParam", passThroughParam == null ? "" : passThroughParam)
                            .put("purchaseDate", System.currentTimeMillis()).toString();
                    owned.add(new OwnedProductVo(json));
                    purchase = new PurchaseVo(json);
                    error = ok();
                } catch (JSONException e) {
                    error = new ErrorVo(-1002, e.toString(), "");
                }
            }
        }
        ErrorVo answer = error;
        PurchaseVo answerPurchase = purchase;
        handler.post(() -> listener.onPayment(answer, answerPurchase));
    }

    /** productType: "item", "subscription" or "all". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo o : owned) if ("all".equals(productType) || o.getType().equals(productType)) list.add(o);
        }
        handler.post(() -> listener.onGetOwnedProducts(ok(), list));
    }

    /** purchaseIds: comma separated. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<String> consumed = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo o : new ArrayList<>(owned)) {
                if (("," + purchaseIds + ",").contains("," + o.getPurchaseId() + ",")) {
                    owned.remove(o);
                    consumed.add(o.getPurchaseId());
                }
            }
        }
        ErrorVo error = consumed.isEmpty() ? new ErrorVo(-1002, "Not owned", purchaseIds) : ok();
        handler.post(() -> listener.onConsumePurchasedItems(error, consumed));
    }

    /**
     * Empty in this stub, which binds no store service and so has nothing to release; the SDK's
     * dispose ends its connection to the store.
     */
    public void dispose() {}
}
