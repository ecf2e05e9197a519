// Stand-in for the Alipay SDK (not served here): the result of a payment Alipay took over from a web page.
package com.alipay.sdk.app;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
