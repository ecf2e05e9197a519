// Stand-in for the VK SDK's com.vk.sdk.api.VKRequest. There is no VK server: answers are built from the current
// token (none: an authorization error; users.get: the token's user id; friends.get: no friends).
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    public enum VKProgressType {}

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {}
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
        public void onError(VKError error) {}
        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {}
    }

    private final String method;

    /**
     * The parameters are dropped here; the VK SDK sends them with the request.
     */
    public VKRequest(String method, VKParameters parameters) { this.method = method; }

    public void executeWithListener(final VKRequestListener listener) {
        final VKAccessToken token = VKAccessToken.currentToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                VKError error = new VKError(VKError.VK_API_ERROR);
                error.errorMessage = "User authorization failed: no access_token passed.";
                listener.onError(error);
                return;
            }
            try {
                Object body = "users.get".equals(method)
                        ? new JSONArray().put(new JSONObject().put("id", token.userId))
                        : new JSONObject().put("count", 0).put("items", new JSONArray());
                listener.onComplete(new VKResponse(new JSONObject().put("response", body)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
