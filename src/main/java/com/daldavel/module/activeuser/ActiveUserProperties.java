package com.daldavel.module.activeuser;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The older SDK's ActiveUser stores (app-private files activeUser.props and activeUserDID.props),
 * read once by ConfigurationImpl.migrateSdkv1PropData. A missing file reads as empty.
 */
public class ActiveUserProperties {
    private static final String ACTIVE_USER_PROPS = "activeUser.props";
    private static final String ACTIVE_USER_DID_PROPS = "activeUserDID.props";

    /**
     * Shared and static: getProperty gives null for every key until loadProperties has run, and
     * also when the file is missing. Loading again adds keys and overwrites those already read.
     */
    private static final Properties activeUserProp = new Properties();

    public static void loadProperties(Context context) {
        load(context, ACTIVE_USER_PROPS, activeUserProp);
    }

    public static String getProperty(String key) {
        return activeUserProp.getProperty(key);
    }

    /**
     * Unlike activeUser.props, this file is not kept: every call opens and reads it again.
     */
    public static String getDIDProperty(Context context, String key) {
        Properties didProp = new Properties();
        load(context, ACTIVE_USER_DID_PROPS, didProp);
        return didProp.getProperty(key);
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, so properties are left as they
     * were.
     */
    private static void load(Context context, String fileName, Properties properties) {
        try (FileInputStream fis = context.openFileInput(fileName)) {
            properties.load(fis);
        } catch (IOException e) {
            // no file: nothing stored by the older SDK
        }
    }
}
