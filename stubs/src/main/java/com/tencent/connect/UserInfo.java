// Stand-in for the Tencent QQ SDK's com.tencent.connect.UserInfo. There is no QQ server: without a session the
// call fails; with one it answers the profile it knows (the user's open id, no nickname or picture).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) { this.token = token; }

    public void getUserInfo(final IUiListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (token == null || token.getAccessToken() == null) {
            main.post(() -> listener.onError(new UiError(-1, "not logged in", null)));
            return;
        }
        try {
            final JSONObject json = new JSONObject().put("ret", 0).put("msg", "").put("openid", token.getOpenId())
                    .put("nickname", "").put("figureurl", "").put("figureurl_qq_2", "");
            main.post(() -> listener.onComplete(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
