// Stand-in for the Xiaomi game center SDK (not served here): the result of miUniPay (0 = paid).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int resultCode);
}
