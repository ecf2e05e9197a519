/*
 * Thin singleton wrapper over the shared Property store that logs each call. It saves a value only
 * when both the key and the value are non-empty, and reads only for a non-empty key.
 */
package com.daldavel.module.modulemanager;

import android.text.TextUtils;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.Property;

public class ModuleUtilManager {

    private static final String LOG_TAG = "ModuleUtilManager";

    public static ModuleUtilManager moduleUtilManager = new ModuleUtilManager();

    public static ModuleUtilManager getInstance() {
        return moduleUtilManager;
    }

    private ModuleUtilManager() {

    }

    public void setProperty(String key, String value){
        LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty");

        // Because empty values stop here, the SaveEmptyString option below never receives an empty
        // string from this method.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty, key or value is empty (not saved)");
            return;
        }

        Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);
    }

    public String getProperty(String key) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getProperty");

        if (TextUtils.isEmpty(key)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getProperty, key is empty (not loaded)");
            // Callers get null both for an empty key and for whatever Property returns for a
            // missing key.
            return null;
        }

        return Property.Companion.getINSTANCE().getValue(key);
    }
}
