// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: SDK set-up state and settings.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    public interface InitializeCallback { void onInitialized(); }

    private static volatile boolean initialized;
    private static String applicationId;
    private static Executor executor;
    /**
     * Both flags start false; the SDK's defaults are true.
     */
    private static boolean autoLogAppEvents;
    private static boolean advertiserIdCollection;

    private FacebookSdk() {}

    /** Reads the app id from the app's manifest meta-data, as the SDK does. */
    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        if (!initialized) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) applicationId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            initialized = true;
        }
        if (callback != null) callback.onInitialized();
    }

    public static boolean isInitialized() { return initialized; }
    /**
     * Gives null before initialization; the SDK throws FacebookSdkNotInitializedException.
     */
    public static String getApplicationId() { return applicationId; }
    public static String getSdkVersion() { return "stand-in"; }
    public static void setExecutor(Executor e) { executor = e; }
    public static boolean getAutoLogAppEventsEnabled() { return autoLogAppEvents; }
    public static void setAutoLogAppEventsEnabled(boolean b) { autoLogAppEvents = b; }
    public static boolean getAdvertiserIDCollectionEnabled() { return advertiserIdCollection; }
    public static void setAdvertiserIDCollectionEnabled(boolean b) { advertiserIdCollection = b; }
}
