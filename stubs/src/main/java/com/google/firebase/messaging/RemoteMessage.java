// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage, read from the
// message intent's extras ("from", data keys, "gcm.notification.*").
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) { this.extras = extras != null ? extras : new Bundle(); }

    public String getFrom() { return extras.getString("from"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Unlike real FCM, collapse_key and message_type stay in the data.
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body") ? new Notification(extras) : null;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) { this.extras = extras; }

        public String getBody() { return extras.getString("gcm.notification.body"); }
    }
}
