// Stand-in for the VK SDK's com.vk.sdk.VKSdk. With no VK account on the device the login screen closes
// cancelled; a test may sign a user in with setTestUser.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;

public class VKSdk {
    public enum LoginState { Unknown, LoggedOut, Pending, LoggedIn }

    /** The stand-in's own request code for its login screen. */
    private static final int REQUEST_LOGIN = 0x5d0c;
    private static String testUserId, testToken;

    private VKSdk() {}

    /** Test hook: the account the user signs in with on the next logins; null for none (signed out). */
    public static void setTestUser(String userId, String token) {
        testUserId = userId;
        testToken = token;
    }

    public static VKSdk customInitialize(Context context, int appId, String apiVersion) {
        if (appId <= 0) throw new IllegalArgumentException("VK app id must be positive");
        return new VKSdk();
    }

    public static void wakeUpSession(Context context, final VKCallback<LoginState> callback) {
        final LoginState state = isLoggedIn() ? LoginState.LoggedIn : LoginState.LoggedOut;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(state));
    }

    /** The login screen closes and its result goes back to the activity, which hands it to onActivityResult. */
    public static void login(final Activity activity, String... scope) {
        // The scope is ignored here, while the VK SDK asks the user for those permissions.
        final Intent data = testUserId == null ? null
                : new Intent().putExtra("user_id", testUserId).putExtra("access_token", testToken);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, REQUEST_LOGIN, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            VKAccessToken token = new VKAccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
            VKAccessToken.replaceToken(token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static boolean isLoggedIn() { return VKAccessToken.currentToken() != null; }

    public static void logout() { VKAccessToken.replaceToken(null); }
}
