// Stand-in for the ONE store IAP SDK v4 (com.skplanet.dodo; not served here): a store whose user has paid for
// nothing. The product query answers "0000" with the products a test set (none by default); a payment answers
// "9100" (user canceled) unless a test's own call set another result code for the next payment. A "0000" payment
// carries an empty receipt (the stand-in can sign nothing). Answers come on the main Looper.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class IapPlugin {
    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    private static List<Response.Product> testProducts = new ArrayList<>();
    private static String nextPaymentResult;

    /** Test hook: the products of the app in the store (default none). */
    public static synchronized void setTestProducts(List<Response.Product> products) {
        testProducts = products == null ? new ArrayList<>() : new ArrayList<>(products);
    }

    /** Test hook: the result code of the NEXT payment only; "0000" makes the user pay. */
    public static synchronized void setTestPurchaseResult(String resultCode) {
        nextPaymentResult = resultCode;
    }

    private IapPlugin() {}

    public static IapPlugin getPlugin(Context context, String mode) { return new IapPlugin(); }

    public void exit() {}

    public String sendCommandProductInfo(RequestCallback callback, ProcessType type, String appId) {
        String requestId = UUID.randomUUID().toString();
        synchronized (IapPlugin.class) {
            answer(callback, requestId, "request_product_info", "0000", "", new ArrayList<>(testProducts), null);
        }
        return requestId;
    }

    public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
        String requestId = UUID.randomUUID().toString();
        synchronized (IapPlugin.class) {
            String code = nextPaymentResult == null ? "9100" : nextPaymentResult;
            nextPaymentResult = null;
            if (!"0000".equals(code)) {
                answer(callback, requestId, "purchase", code, "9100".equals(code) ? "User canceled" : "", new ArrayList<>(), null);
                return requestId;
            }
            List<Response.Product> bought = new ArrayList<>();
            for (Response.Product p : testProducts) if (p.id.equals(params.productId)) bought.add(p);
            if (bought.isEmpty()) {
                Response.Product p = new Response.Product();
                p.appid = params.appId;
                p.id = params.productId;
                p.name = params.productId;
                p.price = 0.0;
                bought.add(p);
            }
            answer(callback, requestId, "purchase", code, "", bought, "TSTORE" + UUID.randomUUID());
        }
        return requestId;
    }

    private static void answer(RequestCallback callback, String requestId, String method, String code, String message,
                               List<Response.Product> products, String txid) {
        String content;
        try {
            JSONArray list = new JSONArray();
            for (Response.Product p : products) list.put(ConverterFactory.getConverter().toJson(p));
            JSONObject result = new JSONObject().put("code", code).put("message", message).put("product", list);
            if (txid != null) result.put("txid", txid).put("receipt", "").put("count", 1);
            content = new JSONObject().put("api_version", "4").put("identifier", requestId).put("method", method)
                    .put("result", result).toString();
        } catch (JSONException e) {
            String error = e.toString();
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(requestId, "-1", error));
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(new IapResponse(content)));
    }
}
