package com.galvivo.impl.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galvivo.Configuration;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.LinkedHashMap;

public class DeviceStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "Intent ACTION: " + intent.getAction());

        /* 시스템이 부팅되면 발생되는 intent로 local push 등록을 해야 하므로 호출된다. */
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // If the loaded map is empty, no alarm is set and the empty map is saved back.
            LinkedHashMap<String, PushResource> localNotiArray = PushResourceHandler.load(context.getApplicationContext());
            /* 재부팅 후의 시간으로 트리거시간을 계산한다. */
            for (PushResource notiInfo : localNotiArray.values()) {
                /* 지연된 시간을 반영한다.
                  * triggerAtTime(트리거 시간) -= 현재의 시간(System.currentTimeMillis()) -
                  * (예약시점)의 시간(savedCurrentTime). */
                notiInfo.triggerAtTime -= (System.currentTimeMillis() - notiInfo.savedCurrentTime);
                notiInfo.elapsedRealtime = SystemClock.elapsedRealtime();    // 부팅되어 깨어난 후 경과되었던 시간

                /* LocalPushReceiver로 보낼 intent를 구성하여 알람을 등록한다. */
                Intent localpushIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);

                localpushIntent = PushResourceHandler.putIntentExtra(localpushIntent, notiInfo.noticeID, localNotiArray);
                // The request code comes from noticeID, so noticeID must parse as an int or the
                // loop throws; one ID maps to one PendingIntent, and FLAG_UPDATE_CURRENT replaces
                // its extras.
                PendingIntent pIntentRightNow = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(notiInfo.noticeID), localpushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                android.app.AlarmManager am = (android.app.AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The alarm uses the elapsed-realtime clock, so the target is the boot-relative
                // time at reload plus the already shortened triggerAtTime; a wall-clock change
                // after boot does not move it.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, notiInfo.elapsedRealtime + notiInfo.triggerAtTime, pIntentRightNow);
            }
            // 갱신된 정보를 기록
            PushResourceHandler.save(context, localNotiArray);

        } else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            LinkedHashMap<String, PushResource> localNotiArray = PushResourceHandler.load(context.getApplicationContext());

            /* 변경된 시간을 기준으로 예약시점의 시간을 다시 계산한다. */
            for (PushResource notiInfo : localNotiArray.values()) {
                // After a clock change, savedCurrentTime becomes the new wall time minus the time
                // elapsed since elapsedRealtime was stored, e.g. now 10,000 with
                // 3,000 ms elapsed gives 7,000.
                notiInfo.savedCurrentTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - notiInfo.elapsedRealtime);
            }
            // 갱신된 정보를 기록
            PushResourceHandler.save(context, localNotiArray);

            // Properties are loaded first so writeProperties does not overwrite stored values with
            // an empty set.
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            try {
                String reservedDelayElapsedTime = Property.getInstance().getValue("push.saved_delay_elapsed_time");
                /* 임시 저장한 데이터가 있다면 지연 시간을 계산하여 업데이트 한다. */
                if (reservedDelayElapsedTime != null) {
                    // This shifts the saved delay by the elapsed time since it was recorded; a
                    // non-numeric stored value lands in the catch and leaves the key unchanged.
                    long delayTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Long.valueOf(reservedDelayElapsedTime));
                    Property.getInstance().setValue("push.saved_delay_current_time", String.valueOf(delayTime));
                } else {
                    Property.getInstance().setValue("push.saved_delay_current_time", "0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Property.getInstance().writeProperties(Configuration.getContext());
        }
    }
}
