// Stand-in for the Xiaomi game center SDK (not served here): nobody is signed in to Xiaomi unless a test's own
// call sets an account, and a payment ends with -12 (cancelled) unless a test's own call set another result code
// for the next payment (0 = paid); without an account a payment ends with -102 (not signed in). Results come on
// the main Looper.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public final class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private static MiAccountInfo account;
    private static Integer nextPayResult;

    private MiCommplatform() {}

    /** Test hook: the signed-in Xiaomi user (null: signed out). */
    public static synchronized void setTestAccount(String uid) { account = uid == null ? null : new MiAccountInfo(uid); }

    /** Test hook: the result code of the NEXT payment only; 0 makes the user pay. */
    public static synchronized void setTestPurchaseResult(int resultCode) { nextPayResult = resultCode; }

    public static MiCommplatform getInstance() { return INSTANCE; }

    public static synchronized boolean isIsLoggedIn() { return account != null; }

    public synchronized MiAccountInfo getMiAccountInfo() { return account; }

    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        int code;
        synchronized (MiCommplatform.class) {
            code = account == null ? -102 : nextPayResult == null ? -12 : nextPayResult;
            if (account != null) nextPayResult = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.finishPayProcess(code));
    }
}
