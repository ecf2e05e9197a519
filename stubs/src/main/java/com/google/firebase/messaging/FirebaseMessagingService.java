// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.FirebaseMessagingService.
// A started intent with the messaging RECEIVE action is handed to onMessageReceived as a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread; real FCM calls this on a background thread.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
