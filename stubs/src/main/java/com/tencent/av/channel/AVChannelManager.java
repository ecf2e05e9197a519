// Stand-in for the Tencent AV SDK's com.tencent.av.channel.AVChannelManager.
package com.tencent.av.channel;

public final class AVChannelManager {
    private static int imChannelType;

    private AVChannelManager() {}

    public static void setIMChannelType(int type) { imChannelType = type; }
}
