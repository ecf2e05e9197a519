package com.daldavel.module.activeuser;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.TermsDialog;
import com.galvivo.permission.CheckPermission;
import com.galvivo.platformhelper.PlatformHelperImpl;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "active user" part of the social module (C2SModuleSocial): start runs the SDK's v1
 * initialize (configuration, permissions, terms, DID) and tells the ActiveUserNotifier how it
 * ended; the terms, notice, permission, log and game-info calls go to the current auth,
 * permission, analytics and configuration parts.
 */
public class ActiveUser {

    /**
     * getValue gives the number handed on. ERROR is -1 in both popup enums, and CLOSE and NOT_SHOW
     * are 0.
     */
    public enum POPUP_STATE {
        ERROR(-1), CLOSE(0), UNSHOWN(1);

        private final int value;

        POPUP_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SHOW_POPUP {
        ERROR(-1), NOT_SHOW(0), SHOW(1);

        private final int value;

        SHOW_POPUP(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum REQUEST_PERMISSION_STATE {
        SUCCESS, ERROR, NOT_SUPPORT_OS_VERSION, WRONG_TYPE_DATA
    }

    public interface NoticeShowPopupCBWithData {
        void noticeShowPopupCBWithData(POPUP_STATE popupState);
    }

    public interface NoticePopupInfoCBWithData {
        void noticePopupInfoCBWithData(SHOW_POPUP showPopup, String jsonParcedData);
    }

    /** grantedList and deniedList are JSON texts: {"grantedList":[...]} and {"deniedList":[...]}. */
    public interface RequestPermissionCBWithData {
        void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String grantedList, String deniedList);
    }

    public interface PermissionViewDataCBWithData {
        void permissionViewDataCBWithData(String jsonParcedData);
    }

    private ActiveUserNotifier activeUserNotifier = null;
    private UserAgreeNotifier userAgreeNotifier = null;

    public ActiveUser(Activity activity) {
    }

    public static String getDID() {
        return AuthImpl.INSTANCE.getDID();
    }

    public void start() {
        // The live server, with the notice allowed.
        start(ModuleManager.SERVER_STATE.LIVE_SERVER, true);
    }

    public void start(ModuleManager.SERVER_STATE serverState) {
        start(serverState, true);
    }

    /**
     * showNotice false keeps the maintenance notice from being shown during the start.
     */
    public void start(ModuleManager.SERVER_STATE serverState, boolean showNotice) {
        com.prilerex.hivecore.Configuration.ZoneType zone;
        // STAGING_SERVER maps to TEST. Any state not listed, LIVE_SERVER included, maps to REAL.
        switch (serverState) {
            case SANDBOX_SERVER: zone = com.prilerex.hivecore.Configuration.ZoneType.SANDBOX; break;
            case STAGING_SERVER: zone = com.prilerex.hivecore.Configuration.ZoneType.TEST; break;
            case DEV_SERVER: zone = com.prilerex.hivecore.Configuration.ZoneType.DEV; break;
            default: zone = com.prilerex.hivecore.Configuration.ZoneType.REAL; break;
        }
        // Set on the shared AuthImpl before initializeV1, so it stays in force after this start as
        // well.
        AuthImpl.INSTANCE.setShowsNoticePopup(showNotice);
        AuthImpl.INSTANCE.initializeV1(zone, (result, initResult) -> {
            // The notifier is read when initialize answers, so one set after start still hears the
            // result. The value is 0 on success, otherwise the result code's value. With no
            // notifier set, the result is dropped.
            if (activeUserNotifier != null) {
                activeUserNotifier.onActiveUserResult(result.isSuccess() ? 0 : result.getCode().getValue());
            }
        }, null);
    }

    public void showUserAgreeTerms() {
        // 0 on success, -1 otherwise.
        AuthImpl.INSTANCE.showTerms(result -> notifyUserAgree(result.isSuccess() ? 0 : -1));
    }

    /** Shows the terms page at redirectURL. */
    public void showUserAgreeTerms(final String redirectURL) {
        // The dialog is built and shown on the UI thread of the most recent activity.
        // runOnUiThread runs at once when already on that thread.
        final Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        activity.runOnUiThread(() -> {
            TermsDialog dialog = new TermsDialog(activity);
            dialog.setUrl(redirectURL);
            // Dismissal is the only outcome reported, always as 0.
            dialog.setOnDismissListener(d -> notifyUserAgree(0));
            dialog.show();
        });
    }

    private void notifyUserAgree(int result) {
        if (userAgreeNotifier != null) {
            userAgreeNotifier.onUserAgreeResult(result);
        }
    }

    /** Shows the maintenance notice if the server has one: CLOSE once it is closed, else UNSHOWN. */
    public void showNoticePopup(final NoticeShowPopupCBWithData callback) {
        // Notice info means a notice was shown and closed, so CLOSE wins over the result.
        // Otherwise success gives UNSHOWN and failure gives ERROR.
        AuthImpl.INSTANCE.checkMaintenance(true, (result, info) -> callback.noticeShowPopupCBWithData(
                info != null ? POPUP_STATE.CLOSE : result.isSuccess() ? POPUP_STATE.UNSHOWN : POPUP_STATE.ERROR));
    }

    /** The maintenance notice the server has, as JSON, without showing it. */
    public void getNoticePopupInfo(final NoticePopupInfoCBWithData callback) {
        AuthImpl.INSTANCE.checkMaintenance(false, (result, info) -> {
            if (info != null) {
                callback.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, info.toJSON().toString());
            } else {
                callback.noticePopupInfoCBWithData(result.isSuccess() ? SHOW_POPUP.NOT_SHOW : SHOW_POPUP.ERROR, null);
            }
        });
    }

    /** requestsJson is {"requests":["android.permission...", ...]}. */
    public void requestUserPermissions(String requestsJson, final RequestPermissionCBWithData callback) {
        List<String> requests = new ArrayList<>();
        // Bad JSON or a missing "requests" array answers WRONG_TYPE_DATA with null lists and
        // requests nothing. An empty array is still passed on.
        try {
            JSONArray array = new JSONObject(requestsJson).getJSONArray("requests");
            for (int i = 0; i < array.length(); i++) {
                requests.add(array.getString(i));
            }
        } catch (Exception e) {
            callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
            return;
        }
        // Both lists are sent whatever the result, e.g.
        // {"grantedList":["android.permission.CAMERA"]} and {"deniedList":[]}.
        PlatformHelperImpl.INSTANCE.requestUserPermissions(requests, (result, granted, denied) -> callback.requestPermissionCBWithData(
                result.isSuccess() ? REQUEST_PERMISSION_STATE.SUCCESS : REQUEST_PERMISSION_STATE.ERROR,
                new JSONObject(Collections.singletonMap("grantedList", new JSONArray(granted))).toString(),
                new JSONObject(Collections.singletonMap("deniedList", new JSONArray(denied))).toString()));
    }

    /** The permission guide's data as JSON, "" when there is none. */
    public void requestPermissionViewData(final PermissionViewDataCBWithData callback) {
        AuthImpl.INSTANCE.requestPermissionViewData((result, data) -> callback.permissionViewDataCBWithData(data == null ? "" : new Gson().toJson(data)));
    }

    public void sendFunnelsLogs(String funnelsId, String optionTag) {
        // A null or empty funnelsId sends nothing.
        if (!TextUtils.isEmpty(funnelsId)) {
            AnalyticsImpl.INSTANCE.sendUserEntryFunnelsLogs(funnelsId, optionTag);
        }
    }

    /** logData is a JSON object; 1 when the log was queued, 0 when it was not. */
    public int sendAnalyticsLog(String logData) {
        try {
            // Malformed JSON also gives 0, the same as a log that was not queued.
            return AnalyticsImpl.INSTANCE.sendAnalyticsLog(new JSONObject(logData)) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public void setServerId(String serverId) {
        Configuration.INSTANCE.setServerId(serverId);
    }

    public void updateServerId(String serverId) {
        Configuration.INSTANCE.updateServerId(serverId);
    }

    public void setGameLanguage(String gameLanguage) {
        Configuration.INSTANCE.setGameLanguage(gameLanguage);
    }

    public void updateGameLanguage(String gameLanguage) {
        Configuration.INSTANCE.updateGameLanguage(gameLanguage);
    }

    /** 0 all, 1 portrait, 2 landscape. */
    public void setModuleOrientation(int orientation) {
        // Any value other than 1 or 2, such as 0 or 5, gives "all".
        Configuration.INSTANCE.setHiveOrientation(orientation == 1 ? "portrait" : orientation == 2 ? "landscape" : "all");
    }

    public void setLogged(boolean show) {
        Configuration.INSTANCE.setUseLog(show);
    }

    public void setActiveUserNotifier(ActiveUserNotifier notifier) {
        activeUserNotifier = notifier;
    }

    public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
        userAgreeNotifier = notifier;
    }

    public void setEnableRequestStoragePermission() {
        CheckPermission.INSTANCE.setEnableRequestStoragePermission();
    }

    /** Values of 0 or less keep the current setting. */
    public void setAnalyticsLogSettings(int sendCycleSeconds, int sendLimit, int queueLimit) {
        if (sendCycleSeconds > 0) {
            Configuration.INSTANCE.setAnalyticsSendCycleSeconds(sendCycleSeconds);
        }
        if (sendLimit > 0) {
            Configuration.INSTANCE.setAnalyticsSendLimit(sendLimit);
        }
        if (queueLimit > 0) {
            Configuration.INSTANCE.setAnalyticsQueueLimit(queueLimit);
        }
    }

    public void setIsShowPermissionView(boolean isShow) {
        Configuration.INSTANCE.setHivePermissionViewOn(isShow);
    }
}
