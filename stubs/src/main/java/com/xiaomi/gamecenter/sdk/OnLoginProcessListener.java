// Stand-in for the Xiaomi game center SDK (not served here): the result of a Xiaomi sign-in.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int resultCode, MiAccountInfo accountInfo);
}
