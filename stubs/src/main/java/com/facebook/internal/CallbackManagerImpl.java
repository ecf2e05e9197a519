// Stand-in for the Facebook SDK's com.facebook.internal.CallbackManagerImpl: request codes and result routing.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback { boolean onActivityResult(int resultCode, Intent data); }

    public enum RequestCodeOffset {
        Login, Share, GameRequest;

        /**
         * The base here is fixed; the SDK adds the ordinal to FacebookSdk's callback request code
         * offset, which an app can change.
         */
        public int toRequestCode() { return 0xface + ordinal(); }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) { callbacks.put(requestCode, callback); }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /**
     * The SDK's own screen (login, share, game request) has closed: its result goes back to the activity
     * that opened it, on the main thread, as Android delivers it; the app then passes it to its CallbackManager.
     */
    public static void returnResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) throw new FacebookException("Cannot open the screen: activity is null");
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
