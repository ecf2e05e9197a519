// Stand-in for the web YouTube player's IFramePlayerOptions (android-youtube-player, renamed): the
// player variables for the IFrame player, as JSON.
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONException;
import org.json.JSONObject;

public class IFramePlayerOptions {
    private final JSONObject playerVars;

    private IFramePlayerOptions(JSONObject playerVars) { this.playerVars = playerVars; }

    @Override public String toString() { return playerVars.toString(); }

    public static class Builder {
        /**
         * Starts empty; the real builder fills in defaults such as controls and enablejsapi.
         */
        private final JSONObject playerVars = new JSONObject();

        public Builder addString(String key, String value) {
            try { playerVars.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
            return this;
        }

        public IFramePlayerOptions build() { return new IFramePlayerOptions(playerVars); }
    }
}
