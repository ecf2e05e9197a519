// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. With no Facebook account on the device the
// login screen closes cancelled; a test may sign a user in with setTestUser.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.HashSet;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    private static String testUserId;
    private static String testToken;

    private AccessToken pending;

    public static LoginManager getInstance() { return INSTANCE; }

    /** Test hook: the account the user signs in with on the next logins; null for none (signed out). */
    public static void setTestUser(String userId, String token) {
        testUserId = userId;
        testToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            AccessToken token = pending;
            pending = null;
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pending = testUserId == null ? null
                : new AccessToken(testToken, FacebookSdk.getApplicationId(), testUserId, new HashSet<>(permissions));
        CallbackManagerImpl.returnResult(activity, REQUEST_CODE,
                pending != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /**
     * Clears only the access token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
