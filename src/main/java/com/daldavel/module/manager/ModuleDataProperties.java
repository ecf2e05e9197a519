/*
 * Keeps module-wide key/value settings in one static Properties object that mirrors a private app
 * file named moduleData.props. setContext must run first: getProperty, loadProperties and
 * storeProperties all do nothing, or return null, while no context is set. loadProperties reads
 * the file into memory and creates an empty file if none exists yet. storeProperties writes the
 * whole in-memory set back. removeProperties changes only memory until the next store.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ModuleDataProperties {

    public static final String MODULE_DATA_WHITE_LIST_DOMAIN = "whitelist_domain";

    public static final String MODULE_DATA_REFERRER = "referrerData";

    public static final String MODULE_DATA_PUSH_SCHEME_DATA = "pushSchemeData_";

    public static final String MODULE_DATA_TIMEZONE = "timezone";

    public static final String MODULE_DATA_HIVE_COUNTRY = "hive_country";

    public static final String MODULE_DATA_COOKIE_TYPE_PROP_DATA = "cookieTypePropData";

    public static final String MODULE_DATA_COOKIE_TYPE_PROP_DATA_FOR_PEPPERMINT = "cookieTypePropDataForPeppermint";

    private static Properties moduleDataProp = new Properties();

    private static String moduleDataPropName = "moduleData.props";

    private static Context context = null;

    /**
     * Only the first call has any effect, and it keeps the application context rather than the
     * given one. Later calls are ignored, and the argument must not be null on that first call.
     */
    public static void setContext(Context context) {
        if (ModuleDataProperties.context == null) {
            ModuleDataProperties.context = context.getApplicationContext();
        }
    }

    public static String getProperty(String key) {
        // With no context this returns null even for keys already held in memory.
        if (context == null) {
            return null;
        }

        return moduleDataProp.getProperty(key);
    }

    public static void loadProperties() {
        if (context == null) {
            return;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = context.openFileInput(moduleDataPropName);
            // Properties.load adds the file's entries to the existing map without clearing it, so
            // keys removed only in memory stay absent, while file entries replace in-memory values
            // of the same key.
            moduleDataProp.load(fis);
        } catch (FileNotFoundException e) {
            try {
                // Opening for output creates an empty file, so the next load finds a file instead
                // of landing here again.
                fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void storeProperties() {
        if (context == null) {
            return;
        }
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE replaces the file's contents with the full current set, so any key
            // dropped from memory is gone from the file after this.
            fos = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
            moduleDataProp.store(fos, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Unlike the other methods, this does not check for a context.
     */
    public static void removeProperties(String key) {
        moduleDataProp.remove(key);
    }
}
