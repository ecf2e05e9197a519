// Stand-in for the VK SDK's com.vk.sdk.VKAccessToken: the signed-in user's token; none while signed out.
package com.vk.sdk;

import java.util.ArrayList;
import java.util.List;

public class VKAccessToken {
    /**
     * Kept in memory only here; the VK SDK also stores the token in shared preferences.
     */
    private static VKAccessToken current;
    static final List<VKAccessTokenTracker> trackers = new ArrayList<>();

    public final String accessToken;
    public final String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken currentToken() { return current; }

    static void replaceToken(VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        for (VKAccessTokenTracker t : new ArrayList<>(trackers)) t.onVKAccessTokenChanged(old, token);
    }
}
