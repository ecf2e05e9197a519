/*
 * Provides a single shared manager that can pop up a long toast naming a deprecated API on the
 * most recent activity. It also defines the SERVER_STATE codes. The toast is posted to the main
 * thread, and it appears only when both an activity and a non-empty API name are present.
 */
package com.daldavel.module.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvivo.HiveActivity;
import com.galvivo.analytics.logger.LoggerImpl;

public class ModuleManager {

    private static final String LOG_TAG = "ModuleManager";

    public enum SERVER_STATE {
        NON_SETTING(-1),
        LIVE_SERVER(0),
        STAGING_SERVER(1),
        SANDBOX_SERVER(2),
        DEV_SERVER(3),;

        /**
         * The -1 initializer is always replaced by the constructor argument, for example 2 for
         * SANDBOX_SERVER.
         */
        int number = -1;
        private SERVER_STATE(int number){
            setValue(number);
        }
        private void setValue(int number){
            this.number = number;
        }
        public int getValue(){
            return number;
        }
        /**
         * Gives the code as text, for example "-1" for NON_SETTING.
         */
        public String getStringValue(){
            return String.valueOf(number);
        }
    }

    /**
     * Created eagerly when the class loads. The field is public and not final, so assigning to it
     * changes what getInstance returns.
     */
    public static ModuleManager manager = new ModuleManager();

    public static ModuleManager getInstance() {
        return manager;
    }

    private ModuleManager() {
    }

    public void showToastMessageAboutDeprecatedApi(final String apiName) {
        if (TextUtils.isEmpty(apiName)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi");
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi, API : " + apiName);
        }

        if (HiveActivity.INSTANCE.getRecentActivity() != null) {
            if (!TextUtils.isEmpty(apiName)) {
                // Toasts must be shown from the UI thread, so the work goes to the main looper and
                // this method can be called from any thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is fetched again when the task runs, so it may be a
                        // different activity than the one checked above.
                        Toast.makeText(HiveActivity.INSTANCE.getRecentActivity(), "[API : " + apiName + "] deprecated.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
