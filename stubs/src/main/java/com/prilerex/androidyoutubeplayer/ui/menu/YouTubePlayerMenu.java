// Stand-in for the web YouTube player's YouTubePlayerMenu (android-youtube-player, renamed).
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {
    YouTubePlayerMenu addItem(MenuItem menuItem);
    YouTubePlayerMenu removeItem(MenuItem menuItem);
    YouTubePlayerMenu removeItem(int index);
    void show(View anchorView);
    void dismiss();
}
