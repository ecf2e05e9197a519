package com.daldavel.module.push;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The older SDK's push store (app-private file push.props), read once by
 * ConfigurationImpl.migrateSdkv1PropData. A missing file reads as empty.
 */
public class PropertyUtil {
    private static final String PUSH_PROPS = "push.props";

    /**
     * Created by getInstance; loadProperty does nothing until then.
     */
    private static PropertyUtil instance = null;
    /**
     * Static, so a second load adds keys and overwrites those already read.
     */
    private static final Properties pushProp = new Properties();

    private final Context context;

    private PropertyUtil(Context context) {
        // The application context is kept so that the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls ignore context and return the first instance.
     */
    public static PropertyUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PropertyUtil(context);
        }
        return instance;
    }

    public static void loadProperty() {
        if (instance == null) {
            return;
        }
        try (FileInputStream fis = instance.context.openFileInput(PUSH_PROPS)) {
            pushProp.load(fis);
        } catch (IOException e) {
            // no file: nothing stored by the older SDK
        }
    }

    public static String getProperty(String key) {
        return pushProp.getProperty(key);
    }
}
