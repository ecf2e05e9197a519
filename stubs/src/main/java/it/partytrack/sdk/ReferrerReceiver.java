// Stand-in for it.partytrack.sdk.ReferrerReceiver (install referrer broadcast).
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) Track.record("referrer " + referrer);
    }
}
