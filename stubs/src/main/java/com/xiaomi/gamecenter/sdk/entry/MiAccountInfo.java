// Stand-in for the Xiaomi game center SDK (not served here): the signed-in Xiaomi account.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private final String uid;

    public MiAccountInfo(String uid) { this.uid = uid; }

    public String getUid() { return uid; }
}
