// Stand-in for the OPPO game SDK (not served here): nobody is signed in to OPPO (the token query fails) unless a
// test's own call sets an account, and a payment fails with 1004 (cancelled) unless a test's own call set
// another result code for the next payment (0 = paid). Answers come on the main Looper.
package com.nearme.game.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class GameCenterSDK {
    private static final GameCenterSDK INSTANCE = new GameCenterSDK();
    private static String ssoid;
    private static Integer nextPayResult;

    private GameCenterSDK() {}

    /** Test hook: the signed-in OPPO account id (null: signed out). */
    public static synchronized void setTestAccount(String accountId) { ssoid = accountId; }

    /** Test hook: the result code of the NEXT payment only; 0 makes the user pay. */
    public static synchronized void setTestPurchaseResult(int resultCode) { nextPayResult = resultCode; }

    public static GameCenterSDK getInstance() { return INSTANCE; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        String id;
        synchronized (GameCenterSDK.class) { id = ssoid; }
        if (id == null) {
            post(() -> callback.onFailure("not signed in", -1));
            return;
        }
        try {
            String msg = new JSONObject().put("token", UUID.randomUUID().toString()).put("ssoid", id).toString();
            post(() -> callback.onSuccess(msg));
        } catch (JSONException e) {
            post(() -> callback.onFailure(e.toString(), -1));
        }
    }

    /**
     * Ignores the context and opens no payment screen; the real SDK shows its own payment UI.
     */
    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        int code;
        synchronized (GameCenterSDK.class) {
            code = nextPayResult == null ? 1004 : nextPayResult;
            nextPayResult = null;
        }
        if (code == 0) post(() -> callback.onSuccess("paid " + payInfo.getOrder()));
        else post(() -> callback.onFailure(code == 1004 ? "user cancelled" : "payment failed", code));
    }
}
