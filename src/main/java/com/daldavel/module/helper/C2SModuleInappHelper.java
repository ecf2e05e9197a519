/*
 * Resolves a one-based in-app billing target number from the construction arguments and checks
 * whether that target has saved purchase data waiting to be restored. Target n reads slot n-1 of
 * inappTargetFiles. That slot holds either a class name ending in .BillingDatabase, which is
 * loaded by reflection, or a .properties file name, which is read from the recent activity's files
 * directory. setInappTarget can replace the number resolved at construction.
 */
package com.daldavel.module.helper;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.galvivo.HiveActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class C2SModuleInappHelper {
    /**
     * Indexed by target minus one, and each entry's suffix decides how it is read. Null slots have
     * no restore source, so isExistRestoreData returns false for them.
     */
    private final String[] inappTargetFiles = new String[] {
            null,
            "com.daldavel.module.inapp.tstore.BillingDatabase",
            "com.daldavel.module.inapp.ollehmarket.BillingDatabase",
            "com.daldavel.module.inapp.ozstore.BillingDatabase",
            "ThirdPartyBilling.properties",
            "com.daldavel.module.inapp.qiip.BillingDatabase",
            "HamiBilling.properties",
            "LebiBilling.properties",
            "com.daldavel.module.inapp.plasma.BillingDatabase",
            "com.daldavel.module.inapp.amazon.BillingDatabase",
            "com.daldavel.module.inapp.kddi.BillingDatabase",
            "com.daldavel.module.inapp.mm.BillingDatabase",
            "com.daldavel.module.inapp.mbiz.BillingDatabase",
            null,
            "com.daldavel.module.inapp.googleplay.BillingDatabase",
            "com.daldavel.module.inapp.galaxystore.BillingDatabase",
    };

    /**
     * Filled by initializeTarget when marketTarget holds a string it does not recognize.
     */
    private final C2SModuleError error = new C2SModuleError();

    private int inappTarget;

    public void setInappTarget(int inappTarget) {
        this.inappTarget = inappTarget;
    }

    public C2SModuleInappHelper(C2SModuleArgument args) {
        inappTarget = this.initializeTarget(args, this.error);
    }

    public boolean isExistRestoreData() {
        // -1 is what initializeTarget returns for an unrecognized marketTarget, and returning here
        // keeps the index below from going negative.
        if (this.inappTarget == -1) {
            return false;
        }
        // For example, a target of 5 reads slot 4, which is ThirdPartyBilling.properties and takes
        // the properties branch.
        String className = this.inappTargetFiles[this.inappTarget - 1];
        if (className == null) {
            return false;
        } else if (className.endsWith(".BillingDatabase")) {
            try {
                // The loaded class needs a constructor taking a Context, plus getPurchaseData and
                // close methods. Any reflection or invocation failure falls to the catch and ends
                // in false.
                Class<?> dbCls = Class.forName(className);
                Object dbObj = dbCls.getConstructor(Context.class).newInstance(HiveActivity.INSTANCE.getRecentActivity());
                String[][] data = (String[][]) dbCls.getMethod("getPurchaseData").invoke(dbObj);
                dbCls.getMethod("close").invoke(dbObj);
                // Any non-empty purchase array counts as restorable data.
                return data != null && data.length > 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (className.endsWith(".properties")) {
            File file = new File(HiveActivity.INSTANCE.getRecentActivity().getFilesDir().getPath() + "/" + className);
            Properties property = new Properties();
            FileInputStream input = null;

            if (!file.exists()) {
                return false;
            }

            try {
                input = new FileInputStream(file);
                property.load(input);
                String billingNum = property.getProperty("billingNum", null);
                // Only a non-empty billingNum entry counts as restorable, so a file without one
                // yields false.
                return !TextUtils.isEmpty(billingNum);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs on every path after the stream was opened, including the return from inside
                // the try.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }
        return false;
    }

    public int getTarget(C2SModuleError error) {
        return this.inappTarget;
    }

    // private methods
    private int initializeTarget(C2SModuleArgument args, C2SModuleError error) {
        // With no marketTarget key the default is 15. Each recognized string maps to a fixed
        // number, and any other string records FailInitialization and yields -1.
        if (args.containsKey("marketTarget")) {
            String inappTarget = args.getString("marketTarget");
            if (TextUtils.equals(inappTarget, "amazon")) {
                return 10;
            } else if (TextUtils.equals(inappTarget, "googleplay")) {
                return 15;
            } else if (TextUtils.equals(inappTarget, "lebi")) {
                return 8;
            } else if (TextUtils.equals(inappTarget, "samsungapps")) {
                return 9;
            } else if (TextUtils.equals(inappTarget, "thirdpartybilling")) {
                return 5;
            } else if (TextUtils.equals(inappTarget, "tstore")) {
                return 2;
            } else if (TextUtils.equals(inappTarget, "googleplay_lebi")) {
                return 99;
            } else if (TextUtils.equals(inappTarget, "galaxystore")) {
                return 16;
            } else {
                error.setError("inapp target count is 0", C2SModuleError.Code.FailInitialization);
                return -1;
            }
        } else {
            return 15;
        }
    }
}
