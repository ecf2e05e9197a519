package com.daldavel.module.push;

import android.content.Context;
import android.os.Bundle;

import com.galvivo.push.PushImpl;

/**
 * The push part of the engine bridge (C2SModulePush): local pushes, the push settings and the
 * remote push token, kept by the SDK's push (PushImpl). Settings are 1 (on) or 0 (off).
 */
public class Push {
    private static Push instance = null;

    /**
     * context is unused; the instance only forwards to PushImpl.
     */
    public static Push getInstance(Context context) {
        if (instance == null) {
            instance = new Push();
        }
        return instance;
    }

    /**
     * Registers the local push described by the bundle C2SModulePush.Register builds (noticeID,
     * title, msg, after, ...).
     */
    public void registerLocalpush(Bundle extras) {
        // Missing strings become ""; missing noticeID, after, buckettype and bucketsize become 0,
        // the Bundle defaults.
        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush(extras.getInt("noticeID"),
                extras.getString("title", ""), extras.getString("msg", ""), extras.getLong("after"),
                extras.getString("bigmsg", ""), extras.getString("ticker", ""), extras.getString("type", ""),
                extras.getString("icon", ""), extras.getString("sound", ""), extras.getString("active", ""),
                extras.getString("broadcastAction", ""), extras.getInt("buckettype"), extras.getInt("bucketsize"),
                extras.getString("bigpicture", ""), extras.getString("icon_color", ""));
        // No listener is passed, so the outcome of the registration is not heard.
        PushImpl.INSTANCE.registerLocalPush(localPush, null);
    }

    public void unRegisterLocalpush(int noticeID) {
        PushImpl.INSTANCE.unregisterLocalPush(noticeID);
    }

    public int getPush() {
        return PushImpl.INSTANCE.getPush();
    }

    public void setPush(int push) {
        PushImpl.INSTANCE.setPush(push);
    }

    public boolean getOperationRemotePushOnRunning() {
        // PushImpl gives this setting as an int, and only 1 reads as true.
        return PushImpl.INSTANCE.getOperationRemotePushOnRunning() == 1;
    }

    /**
     * Written as a boolean, though getOperationRemotePushOnRunning reads it as an int.
     */
    public void setOperationRemotePushOnRunning(boolean isOn) {
        PushImpl.INSTANCE.setOperationRemotePushOnRunning(isOn);
    }

    public boolean getOperationLocalPushOnRunning() {
        return PushImpl.INSTANCE.getOperationLocalPushOnRunning() == 1;
    }

    public void setOperationLocalPushOnRunning(boolean isOn) {
        PushImpl.INSTANCE.setOperationLocalPushOnRunning(isOn);
    }

    public int getAgreeNotice() {
        // Turns PushImpl's boolean into the 1 or 0 the bridge uses.
        return PushImpl.INSTANCE.getRemotePush(PushImpl.RemotePushInfoType.Notice) ? 1 : 0;
    }

    public int getAgreeNight() {
        return PushImpl.INSTANCE.getRemotePush(PushImpl.RemotePushInfoType.Night) ? 1 : 0;
    }

    public void setAgree(int notice, int night) {
        // Only exactly 1 turns a setting on; any other value, such as 2, turns it off.
        PushImpl.INSTANCE.setRemotePush(new com.galvivo.Push.RemotePush(notice == 1, night == 1), null);
    }

    public String getRegistrationId() {
        return PushImpl.INSTANCE.getRegistrationId();
    }

    public void setExtendsSenderIDs(String[] senderIDs) {
        PushImpl.INSTANCE.setSenderIDs(senderIDs);
    }

    public void registerCallbackHandler(PushCallback callback) {
        PushImpl.INSTANCE.setC2SPushCallback(callback);
    }
}
