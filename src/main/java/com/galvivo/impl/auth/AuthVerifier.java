/*
 * Decides at launch whether the device must be provisioned again, keeps a stored snapshot of
 * device and locale attributes, and tracks foreground usage sessions for periodic upload. verifier
 * sends a download request when the app version changed since the last successful download.
 * Otherwise it sends a DID update when any snapshot attribute differs. On success it writes the
 * new values into Property. Every path then calls startSession and posts the listener to the main
 * thread. Session state lives in the singleton's fields, is mirrored into Property keys so it
 * survives restarts, and onActivityStarted and onActivityStoped only act once startSession has
 * run.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthVerifier {

    /**
     * Gap in seconds between a stop and the next start. A longer gap closes the session in
     * progress and begins a new one; a shorter gap continues the same session.
     */
    protected final static int SESSION_DEFAULT_ONE_LIMIT_TIME = 10;

    // static
    private static AuthVerifier authVerifer = new AuthVerifier();
    /**
     * Closed sessions waiting to be sent, each a {start, length} object in seconds; null until
     * loadSessions fills it from auth.session_data.
     */
    private JSONArray sessions = null;
    /**
     * Session in progress; saveSessions rewrites its length on each stop, measured from its
     * original start.
     */
    private JSONObject lastSession = null;
    /**
     * Epoch seconds of the last stop; -1 means not yet loaded, and loadSessions then reads it from
     * Property or uses the current time.
     */
    private long lastStopTime = -1;
    /**
     * Epoch seconds of the last upload; -1 is the same not-yet-loaded marker as for lastStopTime.
     */
    private long lastSendTime = -1;
    /**
     * Upload once at least this many closed sessions are stored; startSession falls back to 1 when
     * the stored value is missing or unparsable.
     */
    private int session_max_num = 1;
    /**
     * Seconds that must pass since lastSendTime before an upload is due; the fallback 0 makes any
     * later second qualify.
     */
    private int session_max_time = 0;
    /**
     * Stays false until startSession runs, so activity start and stop callbacks before that are
     * only logged.
     */
    private boolean isSessionExecuted = false;
    /**
     * Chooses the upload path in sendSessions and which DID key lastSendSessionTimeCheck requires.
     */
    private boolean isAuthV4 = false;

    /**
     * Private so the single instance from getInstance holds all session state.
     */
    private AuthVerifier() {
    }

    /**
     * Returns the eagerly created instance, so every caller shares the same session fields.
     */
    public static AuthVerifier getInstance() {
        return AuthVerifier.authVerifer;
    }

    /**
     * At most one request is sent: checkDID is only evaluated when checkDownload returns false, so
     * a version change takes precedence over attribute changes. In all three paths the listener is
     * posted after startSession returns, including when the request fails, because both callbacks
     * call startSession outside the success check.
     */
    public void verifier(final OnAuthVerifiedListener listener) {
        Logger.i(Auth.TAG, "[AuthVerifier] verifier()");

        if (checkDownload()) {
            Provision.getInstance().download(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                    // Nothing is stored on failure, so auth.download_check_app_ver stays unchanged
                    // and the next verifier call sends the download again.
                    if (result.isSuccess()) {
                        Logger.w(Auth.TAG, "[AuthVerifier] [checkDownload] request success : " + result.toString());
                        final Context context = Configuration.getContext();

                        final Provision.ResponseDownload responseDownloadData = new Provision.ResponseDownload(
                                response.content);
                        Logger.i(Auth.TAG, "[AuthVerifier] [Response download] " + responseDownloadData.toString());

                        // Only errno 0 stores anything; any other value leaves Property untouched
                        // but still starts sessions and notifies the listener below.
                        if (responseDownloadData.errno == 0) {
                            if (!Property.getInstance().isLoaded()) {
                                Property.getInstance().loadProperties(context);
                            }
                            // Recording the current version makes checkDownload return false on
                            // later launches until the installed version changes.
                            Property.getInstance().setValue("auth.download_check_app_ver",
                                    Android.getAppVersion(context));

                            // Gathers the same fifteen attributes that checkDID compares, so the
                            // stored snapshot matches what the next check reads.
                            String mdn = Android.getMobileDeviceNumber(context);
                            String deviceId = Android.getDeviceID(context);
                            String androidId = Android.getAndroidId(context);
                            String osVersion = Android.getOSVersion();
                            String isRooting = String.valueOf(Android.isRooting());

                            // Read before the response's did is stored further down, so
                            // auth.didcheck_did keeps this earlier value; if the server returns a
                            // different did, the next checkDID sees a mismatch on that attribute.
                            String did = Property.getInstance().getValue("auth.did");
                            String zone = Configuration.getZone().name();
                            String country = Android.getCountry();
                            String language = Android.getLanguage();
                            String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
                            String deviceModel = Android.getDeviceModel();
                            String osApiLevel = String.valueOf(Android.getOSVersionCode());
                            // The context is cast to Activity, so Configuration.getContext must
                            // return an Activity here or a ClassCastException is thrown.
                            String emulator = Android.isEmulator((Activity) context);
                            String advertisingId = Android.getSyncAdvertisingID(context);
                            String appVersion = Android.getAppVersion(Configuration.getContext());

                            // In this branch empty values are skipped and any earlier stored value
                            // stays. For example, if the stored mdn is "X" and the current one is
                            // empty, checkDID later compares "" with "X" and returns true.
                            if (!TextUtils.isEmpty(mdn)) {
                                Property.getInstance().setValue("auth.didcheck_mdn", mdn);
                            }
                            if (!TextUtils.isEmpty(deviceId)) {
                                Property.getInstance().setValue("auth.didcheck_device_id",
                                        deviceId);
                            }
                            if (!TextUtils.isEmpty(androidId)) {
                                Property.getInstance().setValue("auth.didcheck_android_id",
                                        androidId);
                            }
                            if (!TextUtils.isEmpty(osVersion)) {
                                Property.getInstance().setValue("auth.didcheck_os_version",
                                        osVersion);
                            }
                            // String.valueOf on a boolean yields "true" or "false", so this value,
                            // like osApiLevel, is never empty and is always written.
                            if (!TextUtils.isEmpty(isRooting)) {
                                Property.getInstance().setValue("auth.didcheck_is_rooting",
                                        isRooting);
                            }
                            if (!TextUtils.isEmpty(did)) {
                                Property.getInstance().setValue("auth.didcheck_did",
                                        did);
                            }
                            if (!TextUtils.isEmpty(zone)) {
                                Property.getInstance().setValue("auth.didcheck_zone",
                                        zone);
                            }
                            if (!TextUtils.isEmpty(country)) {
                                Property.getInstance().setValue("auth.didcheck_country",
                                        country);
                            }
                            if (!TextUtils.isEmpty(language)) {
                                Property.getInstance().setValue("auth.didcheck_language",
                                        language);
                            }
                            if (!TextUtils.isEmpty(gameLanguage)) {
                                Property.getInstance().setValue("auth.didcheck_game_language",
                                        gameLanguage);
                            }
                            if (!TextUtils.isEmpty(deviceModel)) {
                                Property.getInstance().setValue("auth.didcheck_device_model",
                                        deviceModel);
                            }
                            if (!TextUtils.isEmpty(osApiLevel)) {
                                Property.getInstance().setValue("auth.didcheck_os_api_level",
                                        osApiLevel);
                            }
                            if (!TextUtils.isEmpty(emulator)) {
                                Property.getInstance().setValue("auth.didcheck_emulator",
                                        emulator);
                            }
                            if (!TextUtils.isEmpty(advertisingId)) {
                                Property.getInstance().setValue("auth.didcheck_advertising_id",
                                        advertisingId);
                            }
                            if (!TextUtils.isEmpty(appVersion)) {
                                Property.getInstance().setValue("auth.didcheck_app_version",
                                        appVersion);
                            }
                            // The server-issued DID replaces auth.did only when it is non-empty,
                            // so an empty did keeps the current one.
                            if (!TextUtils.isEmpty(responseDownloadData.did)) {
                                Property.getInstance().setValue("auth.did",
                                        responseDownloadData.did);
                            }
                            // Limits are kept as strings; startSession parses them back, picking
                            // them up in the call just below.
                            Property.getInstance().setValue("auth.session_limit_num", String.valueOf(responseDownloadData.session_max_num));
                            Property.getInstance().setValue("auth.session_limit_time", String.valueOf(responseDownloadData.session_max_time));

                            // Without autosave, values set above only reach storage through
                            // writeProperties. The same step follows every batch of writes in this
                            // class.
                            if (!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(context);
                            }
                        }
                    }

                    // Runs whether or not the request succeeded, so session tracking starts even
                    // when the network call fails.
                    startSession();

                    // Posting to the main looper makes the listener run on the UI thread, after
                    // startSession has already loaded and possibly sent sessions.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthVerifiedListener();
                        }
                    });
                }
            });
        } else if (checkDID()) {
            // Reached only when the app version is unchanged but at least one snapshot attribute
            // differs.
            Provision.getInstance().updateDid(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if (result.isSuccess()) {
                        Logger.w(Auth.TAG, "[AuthVerifier] [updateDid] request success : " + result.toString());
                        final Context context = Configuration.getContext();

                        final Provision.ResponseUpdataDid responseUpdataDidData = new Provision.ResponseUpdataDid(
                                response.content);
                        Logger.i(Auth.TAG, "[AuthVerifier] [Response UpdataDid] " + responseUpdataDidData.toString());

                        // Unlike the download branch, success here stores only the snapshot;
                        // auth.did and the session limits are left as they are.
                        if (responseUpdataDidData.errno == 0) {

                            String mdn = Android.getMobileDeviceNumber(context);
                            String deviceId = Android.getDeviceID(context);
                            String androidId = Android.getAndroidId(context);
                            String osVersion = Android.getOSVersion();
                            String isRooting = String.valueOf(Android.isRooting());
                            String zone = Configuration.getZone().name();

                            String did = Property.getInstance().getValue("auth.did");
                            String country = Android.getCountry();
                            String language = Android.getLanguage();
                            String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
                            String deviceModel = Android.getDeviceModel();
                            String osApiLevel = String.valueOf(Android.getOSVersionCode());
                            String emulator = Android.isEmulator((Activity) context);
                            String advertisingId = Android.getSyncAdvertisingID(context);
                            String appVersion = Android.getAppVersion(Configuration.getContext());

                            if (!Property.getInstance().isLoaded()) {
                                Property.getInstance().loadProperties(context);
                            }
                            // Every key is written, with empty values stored as "", so unchanged
                            // attributes compare equal on the next checkDID call.
                            Property.getInstance().setValue("auth.didcheck_mdn", TextUtils.isEmpty(mdn) ? "" : mdn);
                            Property.getInstance().setValue("auth.didcheck_device_id", TextUtils.isEmpty(deviceId) ? "" : deviceId);
                            Property.getInstance().setValue("auth.didcheck_android_id", TextUtils.isEmpty(androidId) ? "" : androidId);
                            Property.getInstance().setValue("auth.didcheck_os_version", TextUtils.isEmpty(osVersion) ? "" : osVersion);
                            Property.getInstance().setValue("auth.didcheck_is_rooting", TextUtils.isEmpty(isRooting) ? "" : isRooting);
                            Property.getInstance().setValue("auth.didcheck_zone", TextUtils.isEmpty(zone) ? "" : zone);
                            Property.getInstance().setValue("auth.didcheck_did", TextUtils.isEmpty(did) ? "" : did);
                            Property.getInstance().setValue("auth.didcheck_country", TextUtils.isEmpty(country) ? "" : country);
                            Property.getInstance().setValue("auth.didcheck_language", TextUtils.isEmpty(language) ? "" : language);
                            Property.getInstance().setValue("auth.didcheck_game_language", TextUtils.isEmpty(gameLanguage) ? "" : gameLanguage);
                            Property.getInstance().setValue("auth.didcheck_device_model", TextUtils.isEmpty(deviceModel) ? "" : deviceModel);
                            Property.getInstance().setValue("auth.didcheck_os_api_level", TextUtils.isEmpty(osApiLevel) ? "" : osApiLevel);
                            Property.getInstance().setValue("auth.didcheck_emulator", TextUtils.isEmpty(emulator) ? "" : emulator);
                            Property.getInstance().setValue("auth.didcheck_advertising_id", TextUtils.isEmpty(advertisingId) ? "" : advertisingId);
                            Property.getInstance().setValue("auth.didcheck_app_version", TextUtils.isEmpty(appVersion) ? "" : appVersion);

                            if (!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(context);
                            }
                        }
                    }

                    startSession();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthVerifiedListener();
                        }
                    });
                }
            });
        } else {
            // Nothing changed, so no request is sent and the listener is posted at once.
            startSession();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthVerifiedListener();
                }
            });
        }
    }

    public interface OnAuthVerifiedListener {

        void onAuthVerifiedListener();
    }

    /**
     * Returns true when no version was recorded, as on a first run, or when the recorded and
     * current versions differ after trimming. For example, stored "1.2.0 " against current "1.2.0"
     * gives false.
     */
    private boolean checkDownload() {

        Logger.i(Auth.TAG, "[AuthVerifier] checkDownload()");
        boolean isUpdatedVersion = false;

        // Properties must be loaded before getValue, or the stored version would read as missing
        // and force a download.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String propVersion = Property.getInstance().getValue("auth.download_check_app_ver");
        String curVersion = Android.getAppVersion(Configuration.getContext());
        try {
            // A null stored version means no successful download has been recorded yet.
            if (propVersion != null) {
                if (!TextUtils.equals(propVersion.trim(), curVersion.trim())) {
                    isUpdatedVersion = true;
                } else {
                    isUpdatedVersion = false;
                }
            } else {
                isUpdatedVersion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isUpdatedVersion) {
            Logger.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed");
        } else {
            Logger.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion false : current version is "
                    + curVersion);
        }
        return isUpdatedVersion;
    }

    /**
     * Returns true if any of the fifteen current attributes differs from its stored snapshot
     * value. Every comparison runs and only the overall result is logged.
     */
    private Boolean checkDID() {
        Logger.i(Auth.TAG, "[AuthVerifier] checkDID()");

        Boolean ret = false;

        Context context = Configuration.getContext();

        String mdn = Android.getMobileDeviceNumber(context);
        String deviceId = Android.getDeviceID(context);
        String androidId = Android.getAndroidId(context);
        String osVersion = Android.getOSVersion();
        String isRooting = String.valueOf(Android.isRooting());
        String zone = Configuration.getZone().name();

        String did = Property.getInstance().getValue("auth.did");
        String country = Android.getCountry();
        String language = Android.getLanguage();
        String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
        String deviceModel = Android.getDeviceModel();
        String osApiLevel = String.valueOf(Android.getOSVersionCode());
        // Same Activity cast as in verifier; a non-Activity context throws here before any
        // comparison.
        String emulator = Android.isEmulator((Activity) context);
        String advertisingId = Android.getSyncAdvertisingID(context);
        String appVersion = Android.getAppVersion(Configuration.getContext());

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // Keys missing from Property compare as empty through isEquals, so a device without a
        // snapshot differs on every non-empty attribute.
        String storedMdn = Property.getInstance().getValue("auth.didcheck_mdn");
        String storedDeviceId = Property.getInstance().getValue("auth.didcheck_device_id");
        String storedAndroidId = Property.getInstance().getValue("auth.didcheck_android_id");
        String storedOsVersion = Property.getInstance().getValue("auth.didcheck_os_version");

        String storedDid = Property.getInstance().getValue("auth.didcheck_did");
        String storedIsRooting = Property.getInstance().getValue("auth.didcheck_is_rooting");
        String storedZone = Property.getInstance().getValue("auth.didcheck_zone");
        String storedCountry = Property.getInstance().getValue("auth.didcheck_country");
        String storedLanguage = Property.getInstance().getValue("auth.didcheck_language");
        String storedGameLanguage = Property.getInstance().getValue("auth.didcheck_game_language");
        String storedDeviceModel = Property.getInstance().getValue("auth.didcheck_device_model");
        String storedOSApiLevel = Property.getInstance().getValue("auth.didcheck_os_api_level");
        String storedEmulator = Property.getInstance().getValue("auth.didcheck_emulator");
        String storedAdvertisingId = Property.getInstance().getValue("auth.didcheck_advertising_id");
        String storedAppVersion = Property.getInstance().getValue("auth.didcheck_app_version");

        // Each check can only set ret to true, so the order of comparisons does not affect the
        // result.
        if (!isEquals(mdn, storedMdn)) {
            ret = true;
        }
        if (!isEquals(deviceId, storedDeviceId)) {
            ret = true;
        }
        if (!isEquals(androidId, storedAndroidId)) {
            ret = true;
        }
        if (!isEquals(osVersion, storedOsVersion)) {
            ret = true;
        }
        if (!isEquals(isRooting, storedIsRooting)) {
            ret = true;
        }
        if (!isEquals(zone, storedZone)) {
            ret = true;
        }
        if (!isEquals(did, storedDid)) {
            ret = true;
        }
        if (!isEquals(country, storedCountry)) {
            ret = true;
        }
        if (!isEquals(language, storedLanguage)) {
            ret = true;
        }
        if (!isEquals(gameLanguage, storedGameLanguage)) {
            ret = true;
        }
        if (!isEquals(deviceModel, storedDeviceModel)) {
            ret = true;
        }
        if (!isEquals(osApiLevel, storedOSApiLevel)) {
            ret = true;
        }
        if (!isEquals(emulator, storedEmulator)) {
            ret = true;
        }
        if (!isEquals(advertisingId, storedAdvertisingId)) {
            ret = true;
        }
        if (!isEquals(appVersion, storedAppVersion)) {
            ret = true;
        }

        Logger.i(Auth.TAG, "[AuthVerifier] checkDID() : " + ret);

        return ret;
    }

    /**
     * Treats null and "" as equal before a case-sensitive comparison: isEquals(null, "") is true,
     * and isEquals("a", "A") is false.
     */
    private boolean isEquals(String a, String b) {
        return TextUtils.equals(TextUtils.isEmpty(a) ? "":a, TextUtils.isEmpty(b) ? "":b);
    }

    // session code

    /*
     * auth.session_data : JSON array of { start, length } entries, in seconds
     * auth.session_last_session : the session in progress, { start, length }
     * auth.session_last_stop_time : time of the last stop, in seconds
     */

    public Boolean startSession() {
    	// Entry used by verifier; it selects the non-V4 upload path through Provision.
    	return startSession(false);
    }

    /**
     * Records the mode, reloads the limits from Property, enables the activity callbacks and
     * counts the current foreground period at once. A repeated call keeps the in-memory sessions,
     * because loadSessions only fills fields that are still unloaded.
     */
    public Boolean startSession(boolean isAuthV4) {

        this.isAuthV4 = isAuthV4;
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        try{
            // A missing key reaches Integer.valueOf as null and throws, so the catch also covers
            // the first run.
            session_max_num = Integer.valueOf(Property.getInstance().getValue("auth.session_limit_num"));
        }catch(Exception e){
            session_max_num = 1;
        }
        try{
            session_max_time = Integer.valueOf(Property.getInstance().getValue("auth.session_limit_time"));
        }catch(Exception e){
            session_max_time = 0;
        }

        Logger.d(Auth.TAG, "SessionCheck initialize");

        // Must be set before onActivityStarted, which does nothing while it is false.
        isSessionExecuted = true;
        onActivityStarted();

        return true;
    }

    /**
     * Call when the app comes to the foreground: it loads persisted state if needed, may roll over
     * the previous session, and sends when the limits are reached.
     */
    public void onActivityStarted() {

        if (isSessionExecuted) {
            Logger.d(Auth.TAG, "SessionCheck Started");

            loadSessions();

            if (lastSendSessionTimeCheck()) {
                sendSessions();
            }
        } else {
            Logger.d(Auth.TAG, "SessionCheck not Started : isExecuted false");
        }
    }

    /**
     * Call when the app leaves the foreground: it extends the session in progress and persists it
     * together with the stop time.
     */
    public void onActivityStoped() {

        if (isSessionExecuted) {
            Logger.d(Auth.TAG, "SessionCheck Stoped");
            saveSessions();
        } else {
            Logger.d(Auth.TAG, "SessionCheck not Stoped : isExecuted false");
        }
    }

    /**
     * Closes the previous session if the app was away longer than SESSION_DEFAULT_ONE_LIMIT_TIME,
     * then returns true when the send interval has passed or enough sessions are stored, and false
     * when no DID is stored. For example, a stop at 1000 and a start at 1015 close the old
     * session; a start at 1008 continues it, and the 8-second gap is counted in its length.
     */
    private boolean lastSendSessionTimeCheck() {

        Logger.d(Auth.TAG, "lastSendSessionTimeCheck");

        boolean ret = false;

        if (lastSession != null && sessions != null) {
            if (getCurrentTime() - lastStopTime > SESSION_DEFAULT_ONE_LIMIT_TIME) {
                Logger.d(Auth.TAG, "after one session limit time (" + SESSION_DEFAULT_ONE_LIMIT_TIME + "sec)");

                // 이전 진행 중이던 세션 데이터를 세션 데이터 스택에 추가한다.
                sessions.put(lastSession);

                //새로운 세션 데이터 생성
                lastSession = new JSONObject();
                try {
                    lastSession.put("start", getCurrentTime());
                    lastSession.put("length", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reset to the unloaded marker so the next loadSessions falls back to the cleared
                // Property key and starts from the current time.
                lastStopTime = -1;

                //수정된 정보 저장
                Property.getInstance().setValue("auth.session_data", sessions.toString());
                // The persisted session in progress is cleared; the new one exists only in memory
                // until the next saveSessions stores it.
                Property.getInstance().setValue("auth.session_last_session", "");
                Property.getInstance().setValue("auth.session_last_stop_time", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            } else {
                Logger.d(Auth.TAG, "before one session limit time (" + SESSION_DEFAULT_ONE_LIMIT_TIME + "sec)");
            }
        }

        // With session_max_time 0 and lastSendTime 1000, a check at 1001 passes (1 > 0), but a
        // check in the same second does not.
        if (getCurrentTime() - lastSendTime > session_max_time) {

            Logger.d(Auth.TAG, "after interval time (" + session_max_time + "sec)");

            ret = true;
        } else {
            Logger.d(Auth.TAG, "before interval time (" + session_max_time + "sec)");
        }

        // sessions is non-null here because loadSessions always assigns it before this method is
        // called from onActivityStarted.
        if (sessions.length() >= session_max_num) {
            Logger.d(Auth.TAG, "sessions over : " + sessions.length() + " / " + session_max_num);

            ret = true;
        } else {
            Logger.d(Auth.TAG, "sessions not over : " + sessions.length() + " / " + session_max_num);
        }

        // Without a stored DID for the current mode nothing is sent, and closed sessions keep
        // accumulating in auth.session_data.
        if(TextUtils.isEmpty(Property.getInstance().getValue(isAuthV4 ? "authv4.did" : "auth.did"))){
            Logger.d(Auth.TAG, "DID is Empty");
            ret = false;
        }

        return ret;
    }

    /**
     * Sends only when closed sessions exist. The non-V4 path uploads through Provision and clears
     * them on a successful response; the V4 path forwards each entry to analytics and clears them
     * at once.
     */
    private void sendSessions() {

        Logger.d(Auth.TAG, "sendSessions");
        if (sessions != null && sessions.length() > 0) {
        	if(isAuthV4 == false){
	            Provision.getInstance().sessionLog(new HttpClient.HttpRequestListener() {
	                @Override
	                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
	                    // The stored list is cleared only after a success with errno 0, so on a
	                    // failure the sessions stay for the next attempt.
	                    if (result.isSuccess()) {
	                        Logger.w(Auth.TAG, "[AuthVerifier] [sendSessions] request success : " + result.toString());

	                        Provision.ResponseSessionLog responseSessionLogData = new Provision.ResponseSessionLog(response.content);

	                        Logger.i(Auth.TAG, "[AuthVerifier] [sendSessions UpdataDid Data]" + responseSessionLogData.toString());
	                        if (responseSessionLogData.errno == 0) {
	                            sessions = new JSONArray();
	                            lastSendTime = getCurrentTime();
	                            // Server-provided limits take effect immediately in memory and are
	                            // also persisted for startSession to read on the next launch.
	                            session_max_num = responseSessionLogData.session_max_num;
	                            session_max_time = responseSessionLogData.session_max_time;

	                            Property.getInstance().setValue("auth.session_data", "");
	                            Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(lastSendTime));
	                            Property.getInstance().setValue("auth.session_limit_num", String.valueOf(responseSessionLogData.session_max_num));
	                            Property.getInstance().setValue("auth.session_limit_time", String.valueOf(responseSessionLogData.session_max_time));
	                            if (!Property.getInstance().isAutosave()) {
	                                Property.getInstance().writeProperties(Configuration.getContext());
	                            }

	                        }
	                    }
	                }
	            });
        	}
        	else{
        		// A JSONException stops the loop at the first malformed entry; the list is cleared
        		// afterwards either way.
        		if(sessions != null){
                    try {
                        for (int i = 0; i < sessions.length(); i++) {
                            JSONObject data = sessions.getJSONObject(i);
                            AnalyticsImpl.getInstance().sendSessionTimespan(data.getLong("start"), data.getLong("length"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This path does not update the limits, so the V4 mode keeps whatever
                // auth.session_limit_num and auth.session_limit_time already hold.
                sessions = new JSONArray();
                lastSendTime = getCurrentTime();

                Property.getInstance().setValue("auth.session_data", "");
                Property.getInstance().setValue("auth.session_last_send_time", String.valueOf(lastSendTime));
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
        	}
        } else {
            Logger.d(Auth.TAG, "non-exist session data");
        }
    }

    /**
     * Each of the four fields is read from Property only while it is still unloaded (null or -1),
     * so after the first load the in-memory values win. Every parse failure falls back to a fresh
     * value.
     */
    private void loadSessions() {

        Logger.d(Auth.TAG, "loadSessions");

        try {
            if (sessions == null) {
                String session_data = Property.getInstance().getValue("auth.session_data");
                // An absent or empty stored list yields an empty array rather than a parse error.
                if (TextUtils.isEmpty(session_data)) {
                    sessions = new JSONArray();
                } else {
                    sessions = new JSONArray(session_data);
                }
            }
            Logger.d(Auth.TAG, "loaded Sessions : " + sessions.toString());
        } catch (Exception e) {
            Logger.d(Auth.TAG, e.toString());
            Logger.d(Auth.TAG, "load Sessions failed");

            // Stored data that cannot be parsed is replaced by an empty list, which overwrites
            // auth.session_data on the next write of that key.
            sessions = new JSONArray();
        }

        try {
            if (lastSession == null) {
                String session_lastSession = Property.getInstance().getValue("auth.session_last_session");

                // No stored session in progress means a new one starts now with length 0.
                if (TextUtils.isEmpty(session_lastSession)) {
                    lastSession = new JSONObject();
                    lastSession.put("start", getCurrentTime());
                    lastSession.put("length", 0);
                } else {
                    lastSession = new JSONObject(session_lastSession);
                }
            }
            Logger.d(Auth.TAG, "loaded lastSession : " + lastSession.toString());
        } catch (Exception e) {
            try {
                Logger.d(Auth.TAG, "load lastSession create");
                lastSession = new JSONObject();
                lastSession.put("start", getCurrentTime());
                lastSession.put("length", 0);
            } catch (Exception e1) {
                e1.printStackTrace();
                Logger.d(Auth.TAG, "load lastSession failed");
            }
        }

        try {
            if (lastStopTime == -1) {
                String session_lastStopTime = Property.getInstance().getValue(
                        "auth.session_last_stop_time");
                // On a first run the stop time is set to now, so the rollover check in
                // lastSendSessionTimeCheck sees a gap of 0 and keeps the new session.
                if (TextUtils.isEmpty(session_lastStopTime)) {
                    lastStopTime = getCurrentTime();
                    Property.getInstance().setValue("auth.session_last_stop_time",
                            String.valueOf(getCurrentTime()));
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                } else {
                    // A non-numeric stored value throws NumberFormatException and is handled by
                    // the catch below.
                    lastStopTime = Long.parseLong(session_lastStopTime);
                }
            }
            Logger.d(Auth.TAG, "loaded lastStopTime : " + lastStopTime);
        } catch (Exception e) {
            Logger.d(Auth.TAG, "load lastStopTime failed : " + e.toString());

            lastStopTime = getCurrentTime();
            Property.getInstance().setValue("auth.session_last_stop_time",
                    String.valueOf(getCurrentTime()));
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }

        try {

            if (lastSendTime == -1) {
                String session_lastSendTime = Property.getInstance().getValue(
                        "auth.session_last_send_time");
                // On a first run the send time is set to now, so with the default limit of 0 the
                // interval check fails in the same second and only the session count can trigger a
                // send.
                if (TextUtils.isEmpty(session_lastSendTime)) {
                    lastSendTime = getCurrentTime();
                    Property.getInstance().setValue("auth.session_last_send_time",
                            String.valueOf(getCurrentTime()));
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                } else {
                    lastSendTime = Long.parseLong(session_lastSendTime);
                }
            }

            Logger.d(Auth.TAG, "loaded lastSendTime : " + lastSendTime);
        } catch (Exception e) {
            Logger.d(Auth.TAG, "load lastSendTime failed : " + e.toString());
            lastSendTime = getCurrentTime();
            Property.getInstance().setValue("auth.session_last_send_time",
                    String.valueOf(getCurrentTime()));
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }
    }

    /**
     * Sets the session length to stop time minus start. For example, start 1000 and stop 1300 give
     * length 300, and a later stop at 1400 rewrites it to 400, not adding 100.
     */
    private void saveSessions() {

        Logger.d(Auth.TAG, "saveSessions");

        lastStopTime = getCurrentTime();

        try {
            if (lastSession != null) {
                lastSession.put("length", lastStopTime - lastSession.getLong("start"));
            }
            Logger.d(Auth.TAG, "saved last session : " + lastSession.toString());
            // Persisting the session in progress lets loadSessions resume it after the process
            // restarts.
            Property.getInstance().setValue("auth.session_last_session", lastSession.toString());

            Property.getInstance().setValue("auth.session_last_stop_time",
                    String.valueOf(lastStopTime));
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        } catch (Exception e) {
            Logger.d(Auth.TAG, "save Sessions failed : " + e.toString());

            e.printStackTrace();
        }
    }

    /**
     * Epoch seconds, the unit used by every stored time, the session lengths and the limits in
     * this class.
     */
    private long getCurrentTime() {
        return System.currentTimeMillis() / (long) 1000;
    }
}
