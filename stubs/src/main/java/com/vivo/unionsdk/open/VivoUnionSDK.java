// Stand-in for the vivo Union SDK (not served here): a vivo store whose user has paid for nothing. A payment
// ends with -1 (cancelled) unless a test's own call set another result code for the next payment (0 = paid,
// with a new vivo order number). Paid orders stay "missed" until reported complete, and queryMissOrderResult
// hands them to the registered handler. Results come on the main Looper.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VivoUnionSDK {
    private static MissOrderEventHandler missOrderHandler;
    private static Integer nextPayResult;
    private static final Map<String, OrderResultInfo> unreported = new LinkedHashMap<>();

    private VivoUnionSDK() {}

    /** Test hook: the result code of the NEXT payment only; 0 makes the user pay. */
    public static synchronized void setTestPurchaseResult(int resultCode) { nextPayResult = resultCode; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static synchronized void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderHandler = handler;
    }

    public static synchronized void queryMissOrderResult(String openId) {
        MissOrderEventHandler h = missOrderHandler;
        List<OrderResultInfo> orders = new ArrayList<>(unreported.values());
        if (h != null) post(() -> h.process(orders));
    }

    public static synchronized void payV2(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        int code = nextPayResult == null ? -1 : nextPayResult;
        nextPayResult = null;
        OrderResultInfo order = new OrderResultInfo(code == 0 ? "standin-" + UUID.randomUUID() : null, info.cpOrderNo);
        if (code == 0) unreported.put(order.getTransNo(), order);
        post(() -> callback.onVivoPayResult(code, order));
    }

    public static synchronized void reportOrderComplete(List<String> transNos, boolean isSuccess) {
        for (String t : transNos) unreported.remove(t);
    }
}
