// Stand-in for the vivo Union SDK (not served here): the result of payV2 (0 = paid, -1 = cancelled).
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo);
}
