// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity (YouTube Android Player API):
// pauses the players of its views when it stops.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {
    final List<YouTubePlayerView> playerViews = new ArrayList<>();

    @Override protected void onStop() {
        for (YouTubePlayerView view : playerViews) view.pausePlayer();
        super.onStop();
    }
}
