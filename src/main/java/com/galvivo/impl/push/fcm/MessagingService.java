package com.galvivo.impl.push.fcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvivo.Configuration;
import com.galvivo.base.Logger;
import com.galvivo.impl.push.PushConfig;

import java.util.Map;

/**
 * Firebase Messaging Service class
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // Falls back to the application context when no configured context is available.
        Context context = Configuration.getContext();
        if (context == null) {
            context = getApplicationContext();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> receivedData = remoteMessage.getData();
            Intent intent = new Intent();

            for (String key : receivedData.keySet()) {
                Logger.i(TAG, key + " = " + receivedData.get(key));
                intent.putExtra(key, receivedData.get(key));
            }

            intent.putExtra("isRemotePush", true);

            // Remote notice IDs are offset so they do not collide with local ones
            int noticeID = 1100001;
            try {
                // A numeric noticeID becomes that value plus 1000000, e.g. "5" gives 1000005; a
                // missing or non-numeric value keeps the default 1100001.
                noticeID = Integer.parseInt(intent.getStringExtra("noticeID")) + 1000000;
            } catch (Exception e) {
            }
            intent.putExtra("noticeID", noticeID);

            // The intent is replaced by the returned one; a null result skips display and
            // broadcast entirely.
            intent = PushConfig.setReceiveData(context, intent);

            if (intent != null) {
                // The operation flag defaults to true when absent, so only an explicit false stops
                // processing here.
                if (intent.getBooleanExtra("isRemotePushOperation", true) == false) {
                    return;
                }

                // Exactly one display path runs: the wake-lock path when the screen-lock flag is
                // true, otherwise the normal push-type path.
                if (intent.getBooleanExtra("bScreenLock", false) == true) {
                    Logger.i(TAG, "startPushWakeLock");
                    PushConfig.startPushWakeLock(context, intent);
                } else {
                    Logger.i(TAG, "setPushType");
                    PushConfig.setPushType(context, intent);
                }

                if (!TextUtils.isEmpty(intent.getStringExtra("broadcastAction")))
                {
                    Logger.i(TAG, "start broadcasting");

                    // The re-broadcast is limited to this app's package and carries every extra of
                    // the processed intent, including the adjusted noticeID and isRemotePush.
                    Intent sendIntent = new Intent(intent.getStringExtra("broadcastAction"));
                    sendIntent.setPackage(context.getPackageName());
                    sendIntent.putExtras(intent);
                    Logger.i(TAG, "context.getPackageName() : " + context.getPackageName());
                    context.sendBroadcast(sendIntent);

                }
            }
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }
    }
}
