// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): an Appstore whose user has paid for nothing.
// User data is answered for this device's user; product queries echo the skus asked for (or answer from a list a
// test set); a purchase ends FAILED (as when the user cancels) unless a test's own call set another result for the
// next purchase. Receipts made that way stay in purchase updates until a consumable is fulfilled. Answers come on
// the main Looper to the registered listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static List<Product> testProducts;
    private static PurchaseResponse.RequestStatus nextPurchaseResult;
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static final UserData user = new UserData("standin-" + UUID.randomUUID(), Locale.getDefault().getCountry());

    private PurchasingService() {}

    /** Test hook: the catalogue; product queries then answer only from it (null: echo the skus asked for). */
    public static synchronized void setTestProducts(List<Product> products) {
        testProducts = products == null ? null : new ArrayList<>(products);
    }

    /** Test hook: the status of the NEXT purchase only; SUCCESSFUL makes the user pay. */
    public static synchronized void setTestPurchaseResult(PurchaseResponse.RequestStatus status) {
        nextPurchaseResult = status;
    }

    public static synchronized void registerListener(Context context, PurchasingListener l) { listener = l; }

    private static void answer(Consumer<PurchasingListener> call) {
        PurchasingListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(l));
    }

    public static synchronized RequestId getUserData() {
        RequestId id = new RequestId();
        answer(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> data = new HashMap<>();
        for (String sku : skus) {
            Product p = find(sku);
            if (p != null) data.put(sku, p);
        }
        answer(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, data)));
        return id;
    }

    private static Product find(String sku) {
        if (testProducts == null) {
            ProductBuilder b = new ProductBuilder();
            b.setSku(sku);
            b.setProductType(ProductType.CONSUMABLE);
            b.setPrice("0");
            b.setTitle(sku);
            b.setDescription("");
            b.setSmallIconUrl("");
            return b.build();
        }
        for (Product p : testProducts) if (p.getSku().equals(sku)) return p;
        return null;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse.RequestStatus status = nextPurchaseResult == null ? PurchaseResponse.RequestStatus.FAILED : nextPurchaseResult;
        nextPurchaseResult = null;
        Product product = find(sku);
        Receipt receipt = null;
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            if (product == null) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else if (owned.values().stream().anyMatch(r -> r.getSku().equals(sku))) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            } else {
                receipt = new Receipt("standin-" + UUID.randomUUID(), sku, product.getProductType(), new Date(), null);
                owned.put(receipt.getReceiptId(), receipt);
            }
        }
        PurchaseResponse response = new PurchaseResponseBuilder().setRequestId(id).setRequestStatus(status)
                .setUserData(user).setReceipt(receipt).build();
        answer(l -> l.onPurchaseResponse(response));
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        // reset is ignored: every unfulfilled receipt is always returned, with no further pages.
        // The Amazon SDK returns only changes since the last call when reset is false.
        List<Receipt> receipts = new ArrayList<>(owned.values());
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, receipts, false)));
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt r = owned.get(receiptId);
        if (r != null && result == FulfillmentResult.FULFILLED && r.getProductType() == ProductType.CONSUMABLE) {
            owned.remove(receiptId);
        }
    }
}
