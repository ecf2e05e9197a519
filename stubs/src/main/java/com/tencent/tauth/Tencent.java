// Stand-in for the Tencent QQ SDK's com.tencent.tauth.Tencent. With no QQ account on the device the login
// screen closes cancelled; a test may sign a user in with setTestUser.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class Tencent {
    private static final int REQUEST_LOGIN = 11101;
    private static final String EXTRA_RESPONSE = "key_response";

    private static String testOpenId, testAccessToken;
    private static String openId, accessToken;

    private final String appId;

    private Tencent(String appId) { this.appId = appId; }

    /** Test hook: the account the user signs in with on the next logins; null for none (signed out). */
    public static void setTestUser(String openId, String accessToken) {
        testOpenId = openId;
        testAccessToken = accessToken;
    }

    public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

    /** The login screen closes and its result goes back to the activity, which hands it to onActivityResultData. */
    public void login(final Activity activity, String scope, final IUiListener listener) {
        // The scope is ignored here, while the QQ SDK requests those permissions at login.
        final Handler main = new Handler(Looper.getMainLooper());
        if (activity == null) {
            main.post(() -> listener.onError(new UiError(-1, "activity is null", null)));
            return;
        }
        final Intent data = new Intent();
        try {
            if (testOpenId != null) {
                data.putExtra(EXTRA_RESPONSE, new JSONObject().put("ret", 0).put("openid", testOpenId)
                        .put("access_token", testAccessToken).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final int resultCode = testOpenId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        main.post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, REQUEST_LOGIN, resultCode, resultCode == Activity.RESULT_OK ? data : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            openId = json.getString("openid");
            accessToken = json.getString("access_token");
            listener.onComplete(json);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad login response", e.getMessage()));
        }
        return true;
    }

    /**
     * Only the token's presence counts here; the QQ SDK also treats an expired token as not valid.
     */
    public boolean isSessionValid() { return accessToken != null; }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public QQToken getQQToken() { return new QQToken(appId, openId, accessToken); }
}
