// Stand-in for com.adjust.sdk.AdjustReferrerReceiver (install referrer broadcast, Adjust 4.x).
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) Adjust.record("referrer " + referrer);
    }
}
