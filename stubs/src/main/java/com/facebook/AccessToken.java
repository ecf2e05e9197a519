// Stand-in for the Facebook SDK's com.facebook.AccessToken: the signed-in user's token; none while signed out.
package com.facebook;

import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    public interface AccessTokenCreationCallback {
        void onSuccess(AccessToken token);
        void onError(FacebookException error);
    }

    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() { return current; }
    /**
     * Only sets the field; the SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    /** The stand-in's tokens do not expire, so there is nothing to refresh. */
    public static void refreshCurrentAccessTokenAsync() {}

    /** No Facebook app hands a token over in an intent here, so this always reports an error. */
    public static void createFromNativeLinkingIntent(Intent intent, String applicationId, AccessTokenCreationCallback callback) {
        callback.onError(new FacebookException("No access token in the intent"));
    }

    public String getToken() { return token; }
    public String getApplicationId() { return applicationId; }
    public String getUserId() { return userId; }
    public Set<String> getPermissions() { return permissions; }
}
