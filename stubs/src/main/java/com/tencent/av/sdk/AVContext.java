// Stand-in for the Tencent AV SDK's com.tencent.av.sdk.AVContext. The context starts locally when its parameters
// are valid; there is no AV server, so entering a room fails as it would with no network.
package com.tencent.av.sdk;

import android.content.Context;

public class AVContext {
    public static final class StartParam {
        public int sdkAppId;
        public String accountType;
        public String appIdAt3rd;
        public String identifier;
        public int engineCtrlType;
    }

    private static final int ERR_INVALID_ARGUMENT = 1004;
    private static final int ERR_NOT_STARTED = 1101;
    private static final int ERR_NETWORK = 1201;

    private final AVAudioCtrl audioCtrl = new AVAudioCtrl();
    private String appVersion;
    private boolean started;

    private AVContext() {}

    public static AVContext createInstance(Context context, boolean isTestEnv) { return new AVContext(); }

    /** The native libraries are not extracted: nothing can fail there. */
    public static int getSoExtractError() { return 0; }

    public void setAppVersion(String version) { appVersion = version; }

    public void start(StartParam param, Object logSetting, AVCallback callback) {
        started = param != null && param.sdkAppId > 0 && param.identifier != null && !param.identifier.isEmpty();
        callback.onComplete(started ? 0 : ERR_INVALID_ARGUMENT, started ? "" : "invalid start parameters");
    }

    public int stop() {
        if (!started) return ERR_NOT_STARTED;
        started = false;
        return 0;
    }

    public AVAudioCtrl getAudioCtrl() { return audioCtrl; }

    public int enterRoom(AVRoomMulti.EventListener listener, AVRoomMulti.EnterParam param) {
        if (!started) {
            listener.onEnterRoomComplete(ERR_NOT_STARTED, "context not started");
        } else if (param.auth == null) {
            listener.onEnterRoomComplete(ERR_INVALID_ARGUMENT, "no auth buffer");
        } else {
            listener.onEnterRoomComplete(ERR_NETWORK, "no AV server reachable");
        }
        return 0;
    }

    /** Not in a room: entering never succeeds here. */
    public int exitRoom() { return ERR_NOT_STARTED; }
}
