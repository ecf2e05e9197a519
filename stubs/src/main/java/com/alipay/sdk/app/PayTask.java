// Stand-in for the Alipay SDK (not served here): takes over only Alipay's own pages (host alipay.com or a
// subdomain); such a payment ends "6001" (cancelled, no page to go back to) unless a test's own call set the
// result of the next one. The callback comes off the UI thread.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

public class PayTask {
    private static H5PayResultModel nextResult;

    /** Test hook: the result of the NEXT taken-over payment only, e.g. ("9000", return page). */
    public static synchronized void setTestPurchaseResult(String resultCode, String returnUrl) {
        nextResult = new H5PayResultModel(resultCode, returnUrl);
    }

    public PayTask(Activity activity) {}

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) return false;
        H5PayResultModel result;
        synchronized (PayTask.class) {
            result = nextResult == null ? new H5PayResultModel("6001", "") : nextResult;
            nextResult = null;
        }
        new Thread(() -> callback.onPayResult(result), "alipay-standin").start();
        return true;
    }
}
