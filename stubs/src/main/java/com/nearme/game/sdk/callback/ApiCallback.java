// Stand-in for the OPPO game SDK (not served here): the answer to a GameCenterSDK call.
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
