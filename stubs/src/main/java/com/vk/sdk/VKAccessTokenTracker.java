// Stand-in for the VK SDK's com.vk.sdk.VKAccessTokenTracker.
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    /**
     * There is no stopTracking here, unlike the VK SDK, so a tracker stays registered.
     */
    public void startTracking() { VKAccessToken.trackers.add(this); }
}
