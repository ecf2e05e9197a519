// Stand-in for Amazon Device Messaging (not served here). A device without Amazon's messaging service: not
// supported, unless a test's own call says otherwise. When supported, registering gives this device an id and
// tells the app through the REGISTRATION broadcast that its ADMMessageReceiver passes on to its handler.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static boolean supported;
    private static String registrationId;

    private final Context context;

    public ADM(Context context) { this.context = context.getApplicationContext(); }

    /** Test hook: whether this device has the messaging service (default false). */
    public static synchronized void setTestSupported(boolean isSupported) { supported = isSupported; }

    public boolean isSupported() { synchronized (ADM.class) { return supported; } }

    public String getRegistrationId() { synchronized (ADM.class) { return registrationId; } }

    public void startRegister() {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        synchronized (ADM.class) {
            if (!supported) {
                intent.putExtra(EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
            } else {
                if (registrationId == null) registrationId = "standin-" + UUID.randomUUID();
                intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
            }
        }
        context.sendBroadcast(intent);
    }

    public void startUnregister() {
        String old;
        synchronized (ADM.class) {
            old = registrationId;
            registrationId = null;
        }
        if (old != null) {
            context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                    .putExtra(EXTRA_UNREGISTERED, old));
        }
    }
}
