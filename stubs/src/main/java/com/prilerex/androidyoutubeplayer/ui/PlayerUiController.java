// Stand-in for the web YouTube player's PlayerUiController (android-youtube-player, renamed).
package com.prilerex.androidyoutubeplayer.ui;

public interface PlayerUiController {
    PlayerUiController showUi(boolean show);
}
