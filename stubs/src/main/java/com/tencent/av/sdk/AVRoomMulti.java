// Stand-in for the Tencent AV SDK's com.tencent.av.sdk.AVRoomMulti: room events and the enter parameters.
package com.tencent.av.sdk;

public final class AVRoomMulti {
    private AVRoomMulti() {}

    public interface EventListener {
        void onEnterRoomComplete(int result, String reason);
        void onExitRoomComplete();
        void onRoomDisconnect(int errCode, String errMsg);
        void onEndpointsUpdateInfo(int eventId, String[] endpoints);
        void onPrivilegeDiffNotify(int privilege);
        void onSemiAutoRecvCameraVideo(String[] identifiers);
        void onRoomEvent(int type, int subType, Object data);
        void onDisableAudioIssue();
        void onHwStateChangeNotify(boolean isEncoder, boolean isVideo, boolean isFallback, String identifier);
    }

    public static final class EnterParam {
        final int roomId;
        final byte[] auth;

        private EnterParam(Builder b) {
            roomId = b.roomId;
            auth = b.auth;
        }

        public static final class Builder {
            private final int roomId;
            private byte[] auth;

            public Builder(int roomId) { this.roomId = roomId; }

            public Builder auth(long authBits, byte[] authBuffer) { auth = authBuffer; return this; }
            public Builder avControlRole(String role) { return this; }
            public Builder autoCreateRoom(boolean b) { return this; }
            public Builder videoRecvMode(int mode) { return this; }
            public Builder screenRecvMode(int mode) { return this; }
            public Builder isEnableMic(boolean b) { return this; }
            public Builder isEnableSpeaker(boolean b) { return this; }
            public Builder isEnableHwEnc(boolean b) { return this; }
            public Builder isEnableHwDec(boolean b) { return this; }
            public EnterParam build() { return new EnterParam(this); }
        }
    }
}
