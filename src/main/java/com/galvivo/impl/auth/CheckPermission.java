/*
 * Tracks which runtime permissions the auth flow asks for, reports which are denied, and turns
 * that state into a case number that picks a message. One shared instance holds an ordered list
 * that starts with READ_PHONE_STATE and may gain WRITE_EXTERNAL_STORAGE, plus a listener slot. A
 * caller checks the list with getDeniedPermissionList, starts UserAgreeDialog through
 * requestPermission, and uses getToastMsg and getFlipperText for its text. Whether the check has
 * been done is kept in the Property store under IS_CHECKED_PERMISSION, which isChecked reads and
 * checked sets.
 */
package com.galvivo.impl.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.util.ArrayList;

/**
 * Context.checkSelfPermission, used throughout, exists from API level 23, which is why the class
 * is tied to that level.
 */
@TargetApi(value = Build.VERSION_CODES.M)
public class CheckPermission {

    /**
     * This is the action requestPermission sets on its UserAgreeDialog intent; any code that tells
     * launches apart must compare against this exact text.
     */
    public static final String CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION";

    public static final int CHECK_PERMISSION_REQUEST_CODE = 29512;
    public static final int SETTING_ACTION_REQUEST_CODE = 31112;

    /**
     * Created by the first getInstance call and then reused, so PERMISSIONS, the storage flag and
     * the listener are shared: a change made through one caller is seen by all.
     */
    private static CheckPermission mInstance = null;
    /**
     * Order matters: index 0 is always READ_PHONE_STATE from the constructor, and
     * WRITE_EXTERNAL_STORAGE, once enabled, is index 1. getCheckPermissionCase maps the denied
     * index to a case.
     */
    private ArrayList<String> PERMISSIONS;
    private boolean isEnableRequestStoragePermission;
    OnAuthCheckPermissionListener listener = null;
    private CheckPermission() {
        Logger.d(Auth.TAG, "[AuthCheckPermission] create");
        PERMISSIONS = new ArrayList<>();
        PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
        isEnableRequestStoragePermission = false;
    }

    public static CheckPermission getInstance(){
        if(mInstance == null){
            synchronized (CheckPermission.class){
                mInstance = new CheckPermission();
            }
        }
        return mInstance;
    }

    /**
     * The flag guards the add, so a second call adds nothing and the list stays at two entries.
     */
    public void setEnableRequestStoragePermission() {
        Logger.d(Auth.TAG, "[AuthCheckPermission] setEnableRequestStoragePermission");
        if(!isEnableRequestStoragePermission) {
            PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        isEnableRequestStoragePermission = true;
    }

    /**
     * Replaces any earlier listener; because the instance is shared, the last caller to set one
     * wins.
     */
    public void setListener(OnAuthCheckPermissionListener listener) {
        Logger.d(Auth.TAG, "[AuthCheckPermission] setParam");
        this.listener = listener;
    }

    public OnAuthCheckPermissionListener getListener() {
        return this.listener;
    }

    /**
     * Returns the denied permissions in list order, and an empty array when all are granted.
     * Example: phone granted, storage enabled and denied gives [WRITE_EXTERNAL_STORAGE].
     */
    public String[] getDeniedPermissionList(Context context) {
        Logger.d(Auth.TAG, "[AuthCheckPermission] checkPermission");
        ArrayList<String> deniedPerm = new ArrayList<>();
        for (String target : PERMISSIONS) {
            if (context.checkSelfPermission(target) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(Auth.TAG, "[AuthCheckPermission] " + target + " permission denied.");
                deniedPerm.add(target);
            } else {
                Logger.d(Auth.TAG, "[AuthCheckPermission] " + target + " permission granted.");
            }
        }
        return deniedPerm.toArray(new String[deniedPerm.size()]);
    }

    public void requestPermission(Context context) {
        Logger.d(Auth.TAG, "[AuthCheckPermission] requestPermission.");
        // Posting to the context's main looper runs the activity start on the main thread whatever
        // thread calls this; the method returns before the activity is started.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, UserAgreeDialog.class);
                intent.setAction(CHECK_PERMISSION_ACTION);
                context.startActivity(intent);
            }
        });
    }

    public boolean isChecked(Context context) {
        // Loads the store on first use so the lookup reads saved values.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // TextUtils.equals treats a null value as unequal to "true", so an entry that was never
        // set reads as not checked.
        boolean isChecked = TextUtils.equals("true", Property.getInstance().getValue(AuthKeys.IS_CHECKED_PERMISSION));
        Logger.d(Auth.TAG, "[AuthCheckPermission] isChecked: " + isChecked);
        return isChecked;
    }

    public void checked(Context context) {
        Logger.d(Auth.TAG, "[AuthCheckPermission] checked");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        Property.getInstance().setValue(AuthKeys.IS_CHECKED_PERMISSION, "true");
        // With autosave off, the value would live only in memory, so it is written out here; with
        // autosave on, the write is left to the store.
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(context);
        }
    }

    /**
     * Returns a case value for the current permission state, based on how many
     * permissions are denied and which one was denied last.
     */
    public int getCheckPermissionCase(Activity activity) {
        // permissionPosition drops by one for each denied permission, so it ends at minus the
        // denied count; deniedIndex keeps the index of the last denied one.
        int permissionPosition = 0;
        int deniedIndex = 0;
        boolean isSetting = false;
        for (String permission : PERMISSIONS){
            Logger.d(Auth.TAG, "[AuthCheckPermission] getCheckPermissionCase PERMISSIONS: " + permission);
        }
        // -1 을 통한 state값 도출
        for (int i = 0; i < PERMISSIONS.size(); i++) {
            if (activity.checkSelfPermission(PERMISSIONS.get(i)) == PackageManager.PERMISSION_GRANTED) {
                permissionPosition += 0;
            } else {
                permissionPosition -= 1;
                deniedIndex = i;
            }
        }

        int selectCase;
        // Worked cases through the !isSetting branches: none denied gives 0, so case 0. Only phone
        // denied gives -1 with index 0, so case 3. Storage enabled and only it denied gives -1
        // with index 1, so case 5. Both denied gives -2, which falls to the default, so case 1.
        switch (permissionPosition) {
            case 0:
                selectCase = 0;
                break;
            case -1:
                switch (deniedIndex) {
                    case 0:
                        if (!isSetting) {
                            selectCase = 3;
                        } else {
                            selectCase = 4;
                        }
                        break;
                    case 1:
                        if (!isSetting) {
                            selectCase = 5;
                        } else {
                            selectCase = 6;
                        }
                        break;
                    // Taken when the single denied permission sits at index 2 or later.
                    default:
                        if (!isSetting) {
                            selectCase = 1;
                        } else {
                            selectCase = 2;
                        }
                        break;
                }
                break;
            default:
                if (!isSetting) {
                    selectCase = 1;
                } else {
                    selectCase = 2;
                }
                break;
        }

        Logger.d(Auth.TAG, "[AuthCheckPermission] selectCheckPermissionCase : " + selectCase);
        return selectCase;
    }

    public String getToastMsg(Activity activity) {
        String msg;
        // Cases 0, 1 and 2 all fall to the default, so the all-granted state and the
        // several-denied state get the same request1 text.
        switch (getCheckPermissionCase(activity)) {
            case 3:
            case 4:
                msg = Resource.getString(activity, "hive_permission_request4");
                break;
            case 5:
            case 6:
                msg = Resource.getString(activity, "hive_permission_request7");
                break;
            default:
                msg = Resource.getString(activity, "hive_permission_request1");
                break;
        }

        Logger.d(Auth.TAG, "[AuthCheckPermission] getToastMsg : " + msg);
        return msg;
    }

    public String[] getFlipperText(Context context) {
        Logger.d(Auth.TAG, "[AuthCheckPermission] getFlipperText");
        // Always three pages: the phone text, the storage text, then the skip text. Each of the
        // first two ends with the caution line after a blank line. The storage page is built even
        // when storage is not in PERMISSIONS.
        String[] flipperData = new String[3];
        String hiveInfo = Resource.getString(context, "hive_permission_request13");
        String hivePhone = Resource.getString(context, "hive_permission_request14");
        String hiveStorage = Resource.getString(context, "hive_permission_request15");
        String hiveStorage2 = Resource.getString(context, "hive_permission_request16");
        String hiveCaution = Resource.getString(context, "hive_permission_request17");
        flipperData[0] = hiveInfo + "\n" + hivePhone + "\n\n" + hiveCaution;
        flipperData[1] = hiveStorage + "\n" + hiveStorage2 + "\n\n" + hiveCaution;
        flipperData[2] = Resource.getString(context, "hive_permission_skip");
        return flipperData;
    }

    /**
     * A single callback with no arguments; the instance keeps at most one, held in the listener
     * field.
     */
    public interface OnAuthCheckPermissionListener {
        void onAuthCheckPermissionListener();
    }
}
