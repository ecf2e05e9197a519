/*
 * Runs authentication as a single shared instance: initialize parses configuration, settles
 * runtime permissions, fetches the terms agreement, decides whether a consent screen is needed,
 * runs verification and then picks the login type it reports to the caller. Login, account
 * selection, binding and logout read and rewrite the vids and session keys kept in the Property
 * store, and report through onLoginFinish or onLogoutFinish, which post the caller's callback to
 * the main looper. The instance fields isInitialized, isInProgressInitialize, isLoginInProgress,
 * loginType, currentAccount and recentSelectAccountUrl are the shared state that gates the public
 * calls. initialize must succeed before login, logout, showTerms or showAdultConfirm accept work,
 * and a login that returns SELECT must come before showLoginSelection or bindLogin. Agreement
 * versions per country, and the vids already logged for each, live as one JSON string under a
 * single Property key.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.AuthVerifier;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.auth.Provision;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.installreferrer.ReferrerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all mutable auth state in plain fields with no synchronization, so the HTTP callbacks,
 * posted runnables and public calls that write them do so without any locking.
 */
public class AuthImpl {
    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static final AuthImpl authImpl = new AuthImpl();
    /**
     * Wrapper built inside initialize around the caller's listener; onInitializeFinish invokes it,
     * and it updates the initialization flags before re-posting to the caller.
     */
    private Auth.AuthInitializeListener internalAuthInitializeListener = null;
    /**
     * Agreement version of the consent screen launched by processAgreement; onInitializeFinish
     * writes it into the per-country JSON. Being static it keeps its value across reset() and
     * across later initialize runs in the same process, and it is 0 until a screen has been
     * launched.
     */
    private static int checkedAgreementVersion = 0;
    /**
     * Null until initialize finishes, then taken from AuthInitResult; login paths move it between
     * AUTO, ACCOUNT and SELECT, and requestUpdate accepts work only while it is SELECT.
     */
    private Auth.LoginType loginType = null;
    private boolean isInitialized = false;
    /**
     * Guard against overlapping login, selection and logout; login sets it before dispatching and
     * the login branches clear it just before they report.
     */
    private boolean isLoginInProgress = false;
    /**
     * Account reported by the last login; logout and reset set it back to null, and getAccountV1
     * returns it only when initialized and idle.
     */
    private Auth.Account currentAccount = null;
    /**
     * Selection URL returned by an account login that found a conflicting account;
     * showLoginSelection and bindLogin refuse to run while it is empty.
     */
    private String recentSelectAccountUrl = null;
    /**
     * Set when initialize starts and cleared on parse failure or when the internal listener fires,
     * so a second initialize in between is answered with -3.
     */
    private boolean isInProgressInitialize = false;
    private boolean isEmergencyMode = false;
    /**
     * agreement_show value from the last GetAgreement response; sendAgreementLogWithVid does
     * nothing while it is 0.
     */
    private int agreementShowValue = 0;

    /**
     * Vid whose agreement post is in flight; the request callback reads it to record the vid and
     * then empties it again.
     */
    public static String loginedVid = "";

    private AuthImpl() {
    }


    /**
     * Returns the eagerly created instance; no lazy creation or locking is involved.
     */
    public static AuthImpl getInstance() {
        return authImpl;
    }



    /**
     * Starts the asynchronous initialization chain and returns at once, and the outcome arrives
     * later through initializeListener on the main looper. In order: rejections, configuration
     * parsing, permission check, requestGetAgreement, processAgreement, onAgreementUIFinish,
     * processLoginType and onInitializeFinish. Emulator detection at the end of this method runs
     * on the calling thread whichever permission branch was taken.
     */
    public void initialize(final Auth.AuthInitializeListener initializeListener, Promotion.EngagementListener engagementListener) {
        // The two auth paths exclude each other: once the V4 setup has run, this initialize only
        // reports -2 and changes no state.
        if (AuthV4Impl.getInstance().isSetup()) {
            // Even immediate rejections are posted rather than called directly, so the caller
            // always gets the callback asynchronously on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = "AuthV4 is already setup. Please use AuthV4 class.";
                    Log.e("HIVE", errorMessage);
                    if (initializeListener != null) {
                        initializeListener.onAuthInitialize(new ResultAPI(-2, ResultAPI.Code.AuthOnRunningV4, errorMessage), null);
                    }
                }
            });
            return;
        }

        // Rejects re-entry while an earlier run has not yet reached the internal listener; the
        // flag is cleared there or on a parse failure below.
        if (isInProgressInitialize) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = "AuthV4 Setup is already in progress!";
                    Log.e("HIVE", errorMessage);
                    if (initializeListener != null) {
                        initializeListener.onAuthInitialize(new ResultAPI(-3, ResultAPI.Code.AuthInProgressInitialize, errorMessage), null);
                    }
                }
            });
            return;
        }

        isInProgressInitialize = true;

        // Caller name captured now, on the caller's own stack, because the later callbacks run
        // from other stacks and log under this name.
        final String fApiName = Logger.getCallMethodName(2);

        //Log SDK Version
        StringBuffer sbVersion = new StringBuffer();
        sbVersion.append("\n=== SDK Version ===\n");
        sbVersion.append("HIVE SDK=");
        sbVersion.append(Configuration.getHiveSDKVersion());
        String refSDKVersion = Configuration.getReferenceSDKVersion();
        if (refSDKVersion.length() > 0) {
            sbVersion.append("\n");
            sbVersion.append(refSDKVersion);
        }
        sbVersion.append("\n=== SDK Version ===\n\n\n");
        Logger.i("HIVE", sbVersion.toString());

        // The engagement listener is stored before any validation, so it stays set even when
        // configuration parsing fails below.
        PromotionImpl.getInstance().setEngagementListener(engagementListener);

      /* PARSE CONFIGURATION XML */
        Boolean isSuccess = ConfigurationImpl.getInstance().parseXmlConfigurationFile();
        // The default permission list is applied whenever the configuration gave none, before the
        // parse result is checked, so it is set even after a failed parse.
        if (Configuration.getFacebookPermissions() == null) {
            String[] defPermission = {"user_friends"};
            setFacebookPermission(Arrays.asList(defPermission));
        }
        // On parse failure only the in-progress flag is cleared, so a later initialize can retry;
        // isInitialized stays false and the caller gets -1.
        if (!isSuccess) {
            isInProgressInitialize = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = "parse error - check configuration xml file";
                    Log.e("HIVE", errorMessage);
                    if (initializeListener != null) {
                        initializeListener.onAuthInitialize(new ResultAPI(-1, ResultAPI.Code.AuthInvalidConfigurationXml, errorMessage), null);
                    }
                }
            });
            return;
        } else {
            Logger.log(sbVersion.toString());

            // The advertising ID is only logged; a null value is replaced by an explanatory line.
            String advId = Android.getAdvertisingId();
            StringBuffer ifa = new StringBuffer();
            ifa.append("\n=== Advertising ID in initialize ===\n");
            if (advId != null) {
                ifa.append(advId);
            } else {
                ifa.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
            }
            ifa.append("\n=== Advertising ID ===\n\n");
            Logger.log(ifa.toString());

            Activity activity = HiveActivity.getRecentActivity();
            Android.isEmulator(activity);

            // Analytics is started before the permission and agreement steps, so it is initialized
            // even if the user never gets through them.
            AnalyticsImpl.getInstance().initialize();

            // The permission map may lack the SDWRITE key; null counts as not requested, and only
            // an explicit true enables the storage permission request.
            Boolean isSDWrite = Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
            if (isSDWrite != null) {
                if (isSDWrite.booleanValue()) {
                    CheckPermission.getInstance().setEnableRequestStoragePermission();
                }
            }

            // An empty app id falls back to the package name of the configured context.
            if (TextUtils.isEmpty(Configuration.getAppId())) {
                Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
            }

            // Wraps the caller's listener: sets isInitialized only on success, always clears
            // isInProgressInitialize, then posts the caller's callback with the captured API name.
            // onInitializeFinish calls it on the main looper, so the flags change there and the
            // caller hears of it one message later.
            internalAuthInitializeListener = new Auth.AuthInitializeListener() {
                @Override
                public void onAuthInitialize(ResultAPI result, Auth.AuthInitResult authInitResult) {
                    if (result.isSuccess()) {
                        isInitialized = true;
                    }
                    isInProgressInitialize = false;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                            if (initializeListener != null) {
                                initializeListener.onAuthInitialize(result, authInitResult);
                            }
                        }
                    });
                }
            };

            String msg = String.format("[API_CALL] ===  %s() ===\n" + "listener = %s",
                    "Auth.initialize()", initializeListener);
            Logger.i(Auth.TAG, msg);

            // Properties are loaded lazily; each entry point repeats this check before its first
            // read.
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            // The stored referrer is sent only when one exists and the sent flag is not the exact
            // string "true".
            String isSentReferrer = Property.getInstance().getValue("auth.is_sent_referrer");
            String referrer = Property.getInstance().getValue("auth.referrer");

            if (!TextUtils.equals("true", isSentReferrer) && !TextUtils.isEmpty(referrer)) {
                ReferrerService.SendToReferrer(Configuration.getContext());
            }

            // Below API 23 there are no runtime permissions, so the agreement request starts at
            // once; otherwise it waits until CheckPermission reports an earlier completed check or
            // the permission listener fires.
            if (Build.VERSION.SDK_INT < 23 || CheckPermission.getInstance().isChecked(Configuration.getContext())) {
                Logger.i(Auth.TAG, "[initialize 1. Android 6.0 permission check ...PASS]");
                requestGetAgreement();
            } else {
                Logger.i(Auth.TAG, "[initialize 1. Android 6.0 permission check]");
                // Fired when the permission request completes; it records the check as done before
                // continuing with requestGetAgreement.
                CheckPermission.OnAuthCheckPermissionListener auChkPermListener = new CheckPermission.OnAuthCheckPermissionListener() {
                    @Override
                    public void onAuthCheckPermissionListener() {
                        Logger.d(Auth.TAG, "[Auth] onAuthCheckPermissionListener");
                        CheckPermission.getInstance().checked(Configuration.getContext());
                        requestGetAgreement();
                    }
                };

                CheckPermission auChkPerm = CheckPermission.getInstance();
                auChkPerm.setListener(auChkPermListener);
                String[] deniedPermList = auChkPerm.getDeniedPermissionList(Configuration.getContext());
                // With nothing denied no permission request is made, and the chain goes on
                // directly.
                if (deniedPermList.length > 0) {
                    auChkPerm.requestPermission(Configuration.getContext());
                } else {
                    requestGetAgreement();
                }
            }

            // Detection result persisted by an earlier launch, empty when none was stored; it is
            // compared below so the analytics log is sent only when something changed.
            String emulator1Detector = Property.getInstance().getValue("EmulatorDetector", "");
            String bfEmulator2Cause = Property.getInstance().getValue("EmulatorCause", "");

            // Runs on the calling thread; any exception from detection is caught and only printed,
            // so initialize never fails because of it.
            EmulatorDetector detector = new EmulatorDetector(HiveActivity.getRecentActivity());
            try{
                final EmulatorDetector.Emulator result = detector.checkEmulator();

                // With logging on, a detected emulator's cause is copied to the clipboard and its
                // name shown in a toast, both on the main thread.
                if(result != null){
                    if(Configuration.getUseLog()){
                        Android.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Android.copyToClipboard(HiveActivity.getRecentActivity(),"EmulatorDetector", result.getCause());
                                Toast.makeText(HiveActivity.getRecentActivity(),result.getEmulatorName(),Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }


                // Four cases against the stored name: a first detection stores name and cause and
                // logs; a stored emulator not detected now clears the cause and logs; a different
                // name replaces both and logs; the same name with a new cause replaces the cause
                // and logs. Nothing stored and nothing detected sends nothing. Example: stored
                // "X", detected null, gives cause "" and a log with name "X".
                if(emulator1Detector.isEmpty() && result != null){
                    emulator1Detector = result.getEmulatorName();
                    bfEmulator2Cause = result.getCause();

                    Property.getInstance().setValue("EmulatorDetector", emulator1Detector);
                    Property.getInstance().setValue("EmulatorCause", bfEmulator2Cause);

                    AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulator1Detector, bfEmulator2Cause);
                }else if(!emulator1Detector.isEmpty() && result == null){
                    bfEmulator2Cause = "";
                    Property.getInstance().setValue("EmulatorCause", bfEmulator2Cause);
                    AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulator1Detector, bfEmulator2Cause);
                    Property.getInstance().setValue("EmulatorDetector", emulator1Detector);
                }else if(!emulator1Detector.isEmpty() && result != null){
                    if(!emulator1Detector.equals(result.getEmulatorName())){
                        emulator1Detector = result.getEmulatorName();
                        bfEmulator2Cause = result.getCause();

                        Property.getInstance().setValue("EmulatorDetector", emulator1Detector);
                        Property.getInstance().setValue("EmulatorCause", bfEmulator2Cause);

                        AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulator1Detector, bfEmulator2Cause);
                    }else if(!bfEmulator2Cause.equals(result.getCause())){
                        bfEmulator2Cause = result.getCause();
                        Property.getInstance().setValue("EmulatorCause", bfEmulator2Cause);
                        AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(emulator1Detector, bfEmulator2Cause);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }



    /**
     * Step 2 of initialize: asks the server for the current agreement. The response is parsed and
     * handed to processAgreement even when the request failed; a failure only adds a warning.
     */
    private void requestGetAgreement() {
        Logger.i(Auth.TAG, "[initialize 2. RequestGetAgreement]");
        Provision.getInstance().getAgreement(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Auth.TAG, "[RequestGetAgreement] request failed : " + resultApi.toString());
                }

                final Provision.ResponseGetAgreement responseGetAgreement = new Provision.ResponseGetAgreement(httpClientResponse.content);
                Logger.i(Auth.TAG, "[Response GetAgreement]" + responseGetAgreement.toString());

                // A non-empty review URL is kept for showTerms, and written out explicitly when
                // autosave is off.
                if (!TextUtils.isEmpty(responseGetAgreement.agreement_review_url)) {
                    if (!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    Property.getInstance().setValue("auth.agreement_review_url", responseGetAgreement.agreement_review_url);
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }
                }


                processAgreement(responseGetAgreement);
            }
        });
    }

    /**
     * True only when the stored privacy state is exactly "completed", as written by executeModules
     * or a successful agreement post; a missing key counts as not checked.
     */
    private boolean isCheckedAgreement() {
        Logger.d(Auth.TAG, "isCheckedAgreement");
        boolean ret = false;
        String agreementSavedState = Property.getInstance().getValue("auth.agreement_privacy_state");
        if (agreementSavedState != null && agreementSavedState.equals("completed")) {
            Logger.d(Auth.TAG, "user already saw agreement (agreementSavedState)");
            ret = true;
        }
        return ret;
    }

    /**
     * Launches the consent activity with the version and both URLs from the response, after
     * writing the log marker that makes onAgreementUIFinish post the agreement later. Unlike
     * ignoreAgreementShowing, this path does not call onAgreementUIFinish, so initialization only
     * goes on once that public method is invoked separately.
     */
    private void needAgreementShowing(Provision.ResponseGetAgreement responseGetAgreementData) {
        Property.getInstance().setValue("auth.agreement_log_property", "auth.agreement_log_sending");
        Property.getInstance().writeProperties(Configuration.getContext());

        final Provision.ResponseGetAgreement agreementData = responseGetAgreementData;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Configuration.getContext(), UserAgreeDialog.class);
                intent.putExtra("agreement_version", agreementData.agreement_version);
                intent.putExtra("url", agreementData.agreement_url);
                intent.putExtra("agreement_ex_url",agreementData.agreement_ex_url);
                Configuration.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Shows only the extra agreement: the main URL is blanked on the passed response object itself
     * before delegating, so the activity gets an empty url extra.
     */
    private void needSMSShowing(Provision.ResponseGetAgreement recvGetAgreementData){
        recvGetAgreementData.agreement_url = "";
        needAgreementShowing(recvGetAgreementData);
    }

    /**
     * Looks up the stored version for a country, upper-casing the key as the writers do. Returns
     * -1 when nothing is stored, the JSON will not parse or there is no entry, and
     * processAgreement treats -1 as a new user. Example: stored {"KR":{"version":3,"vid":[]}} with
     * country "kr" gives 3.
     */
    private int getAgreementVersionWithCountry(String country) {
        int version = -1;
        String strData = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        String key = country.toUpperCase();
        if (strData != null) {
            try {
                JSONObject jsData = new JSONObject(strData);
                if (jsData.has(key)) {
                    version = jsData.getJSONObject(key).getInt("version");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Adds or replaces the entry for key with the given version and an empty vid list, then
     * persists the whole object; a null jsonObj starts a fresh object. Returns false only when
     * building or writing throws.
     */
    private boolean createAgreementCountryVersionInfo(JSONObject jsonObj, int version, String key) {
        boolean ret = false;
        JSONObject json = (jsonObj != null) ? jsonObj : new JSONObject();
        JSONObject json_country = new JSONObject();
        try {
            json_country.put("version", version);
            JSONArray version_array = new JSONArray();
            json_country.put("vid", version_array);
            json.put(key, json_country);
            Property.getInstance().setValue("auth.agreement_country_version_with_vid", json.toString());
            Property.getInstance().writeProperties(Configuration.getContext());
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Raises a country's stored version but never lowers it: an existing entry changes only for a
     * greater version, and its vid list is then emptied so every account is logged again. A
     * missing entry is created, and stored JSON that will not parse is left as it is. Example: KR
     * at 2 with vids ["a"] and new version 3 gives 3 with []; a new version of 2 or 1 changes
     * nothing.
     */
    private void setAgreementCountryAndVersionInfo(String country, int version) {
        String strData = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        String key = country.toUpperCase();
        if (strData != null) {
            try {
                JSONObject jsonObject = new JSONObject(strData);
                if (jsonObject != null) {
                    if (jsonObject.has(key)) {
                        if (version > jsonObject.getJSONObject(key).getInt("version")) {

                            jsonObject.getJSONObject(key).remove("version");
                            jsonObject.getJSONObject(key).put("version", version);
                            if (jsonObject.getJSONObject(key).has("vid")) {
                                jsonObject.getJSONObject(key).remove("vid");
                            }
                            JSONArray version_array = new JSONArray();
                            jsonObject.getJSONObject(key).put("vid", version_array);
                            Property.getInstance().setValue("auth.agreement_country_version_with_vid", jsonObject.toString());
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }
                    } else {
                        if (createAgreementCountryVersionInfo(jsonObject, version, key)) {
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (createAgreementCountryVersionInfo(null, version, key)) {
            }
        }
    }


    /**
     * Skips the consent screen and continues initialization directly; with isCreateInfo the
     * country entry is recorded first, using the version now held in the response.
     */
    private void ignoreAgreementShowing(Provision.ResponseGetAgreement responseGetAgreementData, boolean isCreateInfo){
        if(isCreateInfo){
            setAgreementCountryAndVersionInfo(ConfigurationImpl.getInstance().getHiveCountry(), responseGetAgreementData.agreement_version);
        }
        executeModules();
    }

    /**
     * Marks the agreement completed locally and persists it before verification starts, so
     * isCheckedAgreement returns true on the next launch.
     */
    private void executeModules(){
        Property.getInstance().setValue("auth.agreement_privacy_state", "completed");
        Property.getInstance().writeProperties(Configuration.getContext());
        onAgreementUIFinish();
    }


    /**
     * Used when GetAgreement returned an error: the local state is still marked completed, so a
     * failed request does not hold up initialization.
     */
    private void withoutLocalAgreeShow(){
        executeModules();
    }




    /**
     * Step 3 of initialize: local meta data, country and time zone are refreshed, then it picks
     * between the full consent screen, the extra agreement only, or no screen. For errno 0:
     * agreement_show 0 allows only the extra screen. Otherwise a never-completed local state shows
     * the full screen; a stored country version differing from the server's shows it again; an
     * equal version or no stored entry skips it unless the extra agreement is flagged.
     */
    private void processAgreement(Provision.ResponseGetAgreement responseGetAgreementData) {
        Logger.i(Auth.TAG, "[initialize 3. processAgreement]");
        agreementShowValue = responseGetAgreementData.agreement_show;
        setAgreementLocalData();
        if (responseGetAgreementData.errno == 0) {
            ConfigurationImpl.getInstance().setHiveCountry(responseGetAgreementData.hive_country);
            ConfigurationImpl.getInstance().setHiveTimeZone(responseGetAgreementData.timezone);

            // The server says the main agreement needs no showing. The version is forced to 0, so the
            // country entry saved below records version 0.
            if (responseGetAgreementData.agreement_show == 0) {
                responseGetAgreementData.agreement_version = 0;

                // The extra agreement needs agreement_ex_show equal to 1 and a non-empty URL; if
                // either is missing the screen is skipped and the country entry is recorded with
                // version 0.
                if (responseGetAgreementData.agreement_ex_show == 1 && !TextUtils.isEmpty(responseGetAgreementData.agreement_ex_url)) {
                    needSMSShowing(responseGetAgreementData);
                } else {
                    ignoreAgreementShowing(responseGetAgreementData, true);
                }
            } else {
                if (isCheckedAgreement()) {
                    int versionWithCountry = getAgreementVersionWithCountry(ConfigurationImpl.getInstance().getHiveCountry()); //check newCountry && server version
                    if (versionWithCountry != -1) {

                        // A changed server version shows the full screen again although an earlier
                        // one was completed. Example: stored 2 and server 3 set
                        // checkedAgreementVersion to 3; onInitializeFinish later raises the entry
                        // to 3 and empties its vid list.
                        if (versionWithCountry != responseGetAgreementData.agreement_version) {
                            checkedAgreementVersion = responseGetAgreementData.agreement_version;
                            needAgreementShowing(responseGetAgreementData);
                        } else {
                            if (responseGetAgreementData.agreement_ex_show == 1 && !TextUtils.isEmpty(responseGetAgreementData.agreement_ex_url)) {
                                needSMSShowing(responseGetAgreementData);
                            } else {
                                ignoreAgreementShowing(responseGetAgreementData, false);
                            }
                        }
                    } else { //new user , false
                        if (responseGetAgreementData.agreement_ex_show == 1 && !TextUtils.isEmpty(responseGetAgreementData.agreement_ex_url)) {
                            needSMSShowing(responseGetAgreementData);
                        } else {
                            // An empty log marker means onAgreementUIFinish will post the
                            // agreement, because it posts for any marker but the completed one.
                            Property.getInstance().setValue("auth.agreement_log_property", "");
                            ignoreAgreementShowing(responseGetAgreementData, true);
                        }
                    }
                } else { //SDK inState Empty
                    // Nothing completed locally yet, so the full screen is shown and its version
                    // kept for onInitializeFinish.
                    checkedAgreementVersion = responseGetAgreementData.agreement_version;
                    needAgreementShowing(responseGetAgreementData);
                }
            }
        } else {
            withoutLocalAgreeShow();
        }
    }

    /**
     * Step 4 of initialize, public so the consent flow can resume it. AuthVerifier runs first, and
     * only in its callback is the agreement posted, unless the log marker already says it was
     * sent. pgsLoginProc follows either way, so a failed post never blocks the choice of login
     * type.
     */
    public void onAgreementUIFinish() {
        Logger.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]");

        AuthVerifier.getInstance().verifier(new AuthVerifier.OnAuthVerifiedListener() {
            @Override
            public void onAuthVerifiedListener() {
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            String agreementPrivacyState = Property.getInstance().getValue("auth.agreement_log_property");
            // The post happens for any marker other than the completed value, including a missing
            // or empty one and the "sending" value set by needAgreementShowing.
            if (!TextUtils.equals("auth.agreement_log_completed", agreementPrivacyState)) {
                Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                        if (!resultApi.isSuccess()) {
                            Logger.w(Auth.TAG, "[Agreement] request failed : " + resultApi.toString());
                        }
                        Provision.ResponseAgreement responseAgreement = new Provision.ResponseAgreement(httpClientResponse.content);
                        Logger.i(Auth.TAG, "[Response Agreement]" + responseAgreement.toString());

                        // Only errno 0 marks both the privacy state and the log marker completed;
                        // otherwise the marker stays and the post is retried on the next
                        // initialize.
                        if (responseAgreement.errno == 0) {
                            Property.getInstance().setValue("auth.agreement_privacy_state", "completed");
                            Property.getInstance().setValue("auth.agreement_log_property", "auth.agreement_log_completed");
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }
                        pgsLoginProc();
                    }
                });
            } else {
                pgsLoginProc();
            }
            }
        });
    }

    /**
     * Step 5 of initialize: enters processLoginType with no PGS data, so its isPGSLogin branch is
     * never taken from this path.
     */
    private void pgsLoginProc() {
        Logger.i(Auth.TAG, "[initialize 5. pgsLoginProc]");
        processLoginType(false, null, null);
    }

    /**
     * Step 6 of initialize: chooses the login type to report. A stored session key, or a PGS
     * login, gives AUTO; otherwise a stored authorized flag gives ACCOUNT; otherwise GUEST, and
     * only then is the server asked via preLogin whether the device already maps to an account.
     */
    private void processLoginType(boolean isPGSLogin, String pgsId, String pgsName) {
        Logger.i(Auth.TAG, "[initialize 6. processLoginType]");
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        final boolean localIsAuthorized = Boolean.parseBoolean(Property.getInstance().getValue("auth.isAuthorized", "false"));
        final String did = Property.getInstance().getValue("auth.did");

        Auth.LoginType srvLoginType = Auth.LoginType.GUEST;

        String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");
        String sessionkey;
        // Nested ternary: the account key if non-empty, else the guest key if non-empty, else
        // null. Example: account "" and guest "g1" give "g1".
        sessionkey = TextUtils.isEmpty(accountSessionkey) ? TextUtils.isEmpty(guestSessionkey) ? null : guestSessionkey : accountSessionkey;

        if (!TextUtils.isEmpty(sessionkey)) {
            srvLoginType = Auth.LoginType.AUTO;
        } else if (isPGSLogin) {
            srvLoginType = Auth.LoginType.AUTO;
        } else if (localIsAuthorized) {
            srvLoginType = Auth.LoginType.ACCOUNT;
        }

        // Only GUEST needs a network round trip; a failure there finishes with -98 and a null
        // result, which the wrapper reports without setting isInitialized and without starting
        // promotion or push.
        if (srvLoginType == Auth.LoginType.GUEST) {
            Logger.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin");
            LoginCenter.getInstance().preLogin(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isFailure()) {
                        onInitializeFinish(new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType,""), null);
                    } else {
                        boolean isAuthorized = localIsAuthorized;
                        // A new local, since the outer srvLoginType is reassigned and cannot be
                        // captured; here the server's answer alone decides between GUEST and
                        // ACCOUNT.
                        Auth.LoginType srvLoginType = Auth.LoginType.GUEST;
                        LoginCenter.ResponsePreLogin responsePreLogin = new LoginCenter.ResponsePreLogin(httpClientResponse.content);
                        if (responsePreLogin.errno == 0) {
                            // An existing account counts only when vid, platform and uid are all
                            // non-empty; the authorized flag is then persisted, so the next launch
                            // reports ACCOUNT without calling preLogin.
                            if (!TextUtils.isEmpty(responsePreLogin.vid) && !TextUtils.isEmpty(responsePreLogin.platform) && !TextUtils.isEmpty(responsePreLogin.uid)) {
                                isAuthorized = true;
                                srvLoginType = Auth.LoginType.ACCOUNT;
                                Property.getInstance().setValue("auth.isAuthorized", "true");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                }
                            } else {
                                srvLoginType = Auth.LoginType.GUEST;
                            }
                        } else {
                            srvLoginType = Auth.LoginType.GUEST;
                        }

                        Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(isAuthorized, srvLoginType, did, isPGSLogin, pgsName, pgsId);
                        onInitializeFinish(authInitResult);
                    }
                }
            });
        } else {
            // AUTO or ACCOUNT is reported from local state alone, with no server call.
            Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(localIsAuthorized, srvLoginType, did, isPGSLogin, pgsName, pgsId);
            onInitializeFinish(authInitResult);
        }
    }

    /**
     * Picks the bundled terms file for the device: reads the company's meta JSON array from raw
     * resources and, element by element, compares the mobile country code and then the locale
     * country. The first match whose file opens wins and its version and file name are stored. A
     * match whose file will not open stores version 0 and an empty name and the search goes on;
     * any read or parse failure stores the same.
     */
    protected void setAgreementLocalData() {
        Logger.i(Auth.TAG, "[setAgreementLocalData]");

        Context context = Configuration.getContext();
        //locale files
        String strMcc = Android.getMobileCountryCode(context);
        // 0 means unknown when the MCC is empty or not numeric, so an element whose mcc array
        // lists 0 would then match.
        int mcc = 0;

        try {
            if (!TextUtils.isEmpty(strMcc)) {
                mcc = Integer.parseInt(strMcc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mcc = 0;
        }

        String language = ConfigurationImpl.getInstance().getHiveLanguage();
        if (TextUtils.isEmpty(language)) {
        }

        // A missing country becomes an empty string, which matches only an empty entry in a
        // country list.
        String country = Android.getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "";
        }


        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }


        StringBuilder builder = new StringBuilder();
        // The resource name is lower-cased with Locale.US so it does not depend on the device
        // locale.
        String metaFilePath = "hive_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);

        try {
            InputStream page = Resource.openRawResource(Configuration.getContext(), metaFilePath);
            BufferedReader r = new BufferedReader(new InputStreamReader(page));


            String s = null;
            while ((s = r.readLine()) != null) {
                builder.append(s);
            }

            r.close();

            try {
                JSONArray metaData = new JSONArray(builder.toString());

                // If no element matches and nothing throws, nothing is written, so values stored
                // by an earlier launch stay in place.
                for (int i = 0; i < metaData.length(); i++) {
                    JSONObject metaData_element = metaData.getJSONObject(i);

                    // getJSONArray throws when an element lacks "mcc" or "country", which ends the
                    // whole search in the JSONException handler with version 0.
                    JSONArray metaData_element_mccArray = metaData_element.getJSONArray("mcc");
                    JSONArray metaData_element_countryArray = null;

                    //from mcc
                    for (int x = 0; x < metaData_element_mccArray.length(); x++) {
                        if (mcc == metaData_element_mccArray.getInt(x)) {
                            int version = metaData_element.getInt("version");
                            String fileName = metaData_element.getString("file");

                            try {
                                // The file name's last five characters are cut off to get the raw
                                // resource name; a name ending in ".html" loses exactly that
                                // extension.
                                InputStream stream = Resource.openRawResource(Configuration.getContext(),
                                        fileName.substring(0, fileName.length() - 5));
                                if (stream != null) {
                                    Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                    Property.getInstance().setValue("auth.agreement_local_file", fileName);
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(Configuration.getContext());
                                    }
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                                    // Returning here skips all later elements, so element order in
                                    // the meta file sets priority, and within one element an MCC
                                    // match beats a country match.
                                    return;

                                } else {
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }
                            } catch (Exception e) {
                                // A failed open resets the stored values but does not stop the
                                // loops, so a later match can still overwrite them.
                                e.printStackTrace();
                                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                }
                            }
                        }
                    }

                    //from country
                    metaData_element_countryArray = metaData_element.getJSONArray("country");
                    // Country comparison ignores case, upper-casing both sides with Locale.US.
                    for (int y = 0; y < metaData_element_countryArray.length(); y++) {
                        if (TextUtils.equals(country.toUpperCase(Locale.US), metaData_element_countryArray.getString(y).toUpperCase(Locale.US))) {
                            int version = metaData_element.getInt("version");
                            String fileName = metaData_element.getString("file");

                            try {
                                InputStream stream = Resource.openRawResource(Configuration.getContext(),
                                        fileName.substring(0, fileName.length() - 5));
                                if (stream != null) {
                                    Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                    Property.getInstance().setValue("auth.agreement_local_file", fileName);
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(Configuration.getContext());
                                    }
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                                    return;

                                } else {
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                }
                            }
                        }
                    }

                    // Reached for every element that did not return, including matches whose file
                    // failed to open.
                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException e) {
                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + e.toString());
                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            } catch (Exception e) {
                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());
                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            }

        } catch (IOException e) {
            Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + e.toString());
            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());
            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }
    }



    /**
     * Last login type set by initialize or a login path; null before initialize and after reset.
     */
    public Auth.LoginType getLoginType() {
        return loginType;
    }

    /**
     * Checks run in a fixed order: listener, initialization, a login already running, null type; a
     * null listener is only logged, as there is nobody to report to. GUEST is refused once a guest
     * vid exists. AUTO needs some session key and then picks guest login when a guest vid is
     * stored, account login otherwise. ACCOUNT always goes to the account dialog.
     */
    public void login(Auth.LoginType requestLoginType, final Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(Auth.TAG, "[Login] AuthLoginListener is null");

        } else if (!isInitialized) {
            Logger.w(Auth.TAG, "[Login] need initialize first");
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[Login] need initialize first");
            onLoginFinish(result, requestLoginType, null, null, fApiName, listener);

        } else if (isLoginInProgress) {
            Logger.w(Auth.TAG, "[Login] login is already in progress");
            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, "[Login] login is already in progress");
            onLoginFinish(result, requestLoginType, null, null, fApiName, listener);

        } else if (requestLoginType == null) {
            Logger.w(Auth.TAG, "[Login] invalid loginType param (null)");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, "[Login] invalid loginType param (null)");
            onLoginFinish(result, requestLoginType, null, null, fApiName, listener);

        } else {
            // Set before dispatch so an overlapping call is rejected; both internal login paths
            // and the refusals below clear it before reporting.
            isLoginInProgress = true;
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }
            final String guestVid = Property.getInstance().getValue("auth.guest_vid");
            Property.getInstance().getValue("auth.guest_vid_type");
            String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
            String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");

            switch (requestLoginType) {
                case GUEST:
                    if (TextUtils.isEmpty(guestVid)) {
                        internalGuestLogin(fApiName, listener);
                    } else {
                        String msg = "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type.";
                        Logger.w(Auth.TAG, msg);
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, msg);
                        onLoginFinish(result, requestLoginType, null, null, fApiName, listener);
                    }
                    break;
                case ACCOUNT:
                    internalAccountLogin(fApiName, listener);
                    break;
                case AUTO:
                    // Example: guest key "g" and guest vid "v" lead to guest login; account key
                    // "a" with no guest vid leads to account login; both keys empty give -1 with
                    // AuthInvalidParamSessionKey.
                    if (!TextUtils.isEmpty(guestSessionkey) || !TextUtils.isEmpty(accountSessionkey)) {
                        if (!TextUtils.isEmpty(guestVid)) {
                            internalGuestLogin(fApiName, listener);
                        } else {
                            internalAccountLogin(fApiName, listener);
                        }
                    } else {
                        String msg = "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type.";
                        Logger.w(Auth.TAG, msg);
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamSessionKey, msg);
                        onLoginFinish(result, requestLoginType, null, null, fApiName, listener);
                    }
                    break;
                default: {
                    String msg = "[Login] invalid loginType param " + requestLoginType;
                    Logger.w(Auth.TAG, msg);
                    isLoginInProgress = false;
                    ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, msg);
                    onLoginFinish(result, requestLoginType, null, null, fApiName, listener);
                    break;
                }
            }
        }
    }

    /**
     * Guest login through LoginCenter. On errno 0 the guest vid and key are stored and every
     * account field is blanked, leaving the guest as the only stored identity, and loginType
     * becomes AUTO. errno 10 clears the guest fields and moves to ACCOUNT; errno 2000 shows a
     * block dialog and reports -8 only when it is dismissed.
     */
    private void internalGuestLogin(final String fApiName, final Auth.AuthLoginListener listener) {
        Logger.i(Auth.TAG, "[Login] [internalGuestLogin]");

        LoginCenter.getInstance().guestLogin(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (resultApi.isSuccess()) {
                    String did = Property.getInstance().getValue("auth.did");
                    final LoginCenter.ResponseGuestLogin responseGuestLogin = new LoginCenter.ResponseGuestLogin(httpClientResponse.content);
                    if (responseGuestLogin.errno == 0) {
                        Property.getInstance().setValue("auth.guest_vid", responseGuestLogin.guestVid);
                        Property.getInstance().setValue("auth.guest_vid_type", "v1");
                        Property.getInstance().setValue("auth.guest_session_key", responseGuestLogin.guestSessionkey);
                        Property.getInstance().setValue("auth.account_vid", "");
                        Property.getInstance().setValue("auth.account_vid_type", "");
                        Property.getInstance().setValue("auth.account_session_key", "");
                        if (!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }
                        final String logMsg = "[Login] [internalGuestLogin] " + responseGuestLogin.toString();
                        Logger.i(Auth.TAG, logMsg);
                        loginType = Auth.LoginType.AUTO;
                        currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, responseGuestLogin.guestSessionkey);
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);

                    } else if (responseGuestLogin.errno == 10) {
                        // Clearing the guest fields lets a following GUEST login pass the
                        // guest-vid check in login().
                        Property.getInstance().setValue("auth.guest_vid", "");
                        Property.getInstance().setValue("auth.guest_vid_type", "");
                        Property.getInstance().setValue("auth.guest_session_key", "");
                        if (!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(Configuration.getContext());
                        }
                        String logMsg = "[Login] [internalGuestLogin] invalid session";
                        Logger.w(Auth.TAG, logMsg);
                        loginType = Auth.LoginType.ACCOUNT;
                        currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, null);
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthInvalidGuestSession, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);
                    } else if (responseGuestLogin.errno == 2000) {
                        final String logMsg = "[Login] [internalGuestLogin] black list user : " + responseGuestLogin.block_message;
                        Logger.w(Auth.TAG, logMsg);

                        Auth.AuthMaintenanceActionType actionType;
                        // block_action 1 maps to EXIT, any other value to DONE; the URL is passed
                        // as empty and the remaining time as -1.
                        switch (responseGuestLogin.block_action) {
                            case 1:
                                actionType = Auth.AuthMaintenanceActionType.EXIT;
                                break;
                            default:
                                actionType = Auth.AuthMaintenanceActionType.DONE;
                                break;
                        }

                        Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(responseGuestLogin.block_title,
                                responseGuestLogin.block_message,
                                responseGuestLogin.block_button,
                                actionType,
                                "",
                                -1,
                                responseGuestLogin.block_customerButton,
                                responseGuestLogin.block_customerLink);

                        // The result is reported only from onDismiss, so the login stays in
                        // progress until the user closes the dialog; the account from the response
                        // is still stored as current along with the -8 result.
                        MaintenanceDialog maintenanceDialog = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loginType = Auth.LoginType.AUTO;
                                currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, responseGuestLogin.guestSessionkey);
                                isLoginInProgress = false;
                                ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg);
                                onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);
                            }
                        });
                        maintenanceDialog.show();
                    } else {
                        // Any other errno is reported as -8 without an account, and stored
                        // properties are left untouched.
                        String logMsg = "[Login] [internalGuestLogin] guest login developer error : " + responseGuestLogin.toString();
                        Logger.w(Auth.TAG, logMsg);
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                    }
                } else {
                    // A transport failure leaves the stored keys as they were, so AUTO can be
                    // tried again.
                    String logMsg = "[Login] [internalGuestLogin] network error : " + resultApi.toString();
                    Logger.w(Auth.TAG, logMsg);
                    isLoginInProgress = false;
                    ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorGuestLogin, logMsg);
                    onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Account login: the social login dialog is shown on the main thread, and LoginCenter.login is
     * called only when it succeeds. errno 0 with a session key switches to the account; errno 0
     * without one reports SELECT with both accounts and keeps the selection URL. errno 10 or 103
     * clear the account fields and run the social logout dialog before reporting -9; errno 2000
     * shows the block dialog.
     */
    private void internalAccountLogin(final String fApiName, final Auth.AuthLoginListener listener) {
        Logger.i(Auth.TAG, "[Login] [internalAccountLogin]");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SocialHive.ShowHiveDialogListener showHiveDialogListener = new SocialHive.ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(final ResultAPI loginHiveResult) {
                        if (loginHiveResult.isSuccess()) {
                            LoginCenter.getInstance().login(new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                    if (resultApi.isSuccess()) {
                                        String did = Property.getInstance().getValue("auth.did");
                                        String uid = Property.getInstance().getValue("social.uid", "uid");
                                        final LoginCenter.ResponseLogin responseLogin = new LoginCenter.ResponseLogin(httpClientResponse.content);
                                        if (responseLogin.errno == 0) {
                                            // An empty account session key marks the conflict: the
                                            // URL is kept, and the result is Success with type
                                            // SELECT, with the stored guest vid as current and the
                                            // server's vid as used; currentAccount is left
                                            // unchanged.
                                            if (TextUtils.isEmpty(responseLogin.accountSessionkey)) {
                                                recentSelectAccountUrl = responseLogin.url;
                                                String guestVid = Property.getInstance().getValue("auth.guest_vid");
                                                Auth.Account currentVid = new Auth.Account(guestVid, null, did, null);
                                                Auth.Account usedVid = new Auth.Account(responseLogin.accountVid, uid, did, null);
                                                final String logMsg = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = " +
                                                        currentVid.toString() + ", used vid = " + usedVid.toString();
                                                Logger.d(Auth.TAG, logMsg);
                                                loginType = Auth.LoginType.SELECT;
                                                isLoginInProgress = false;
                                                ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                                                onLoginFinish(result, Auth.LoginType.SELECT, currentVid, usedVid, fApiName, listener);
                                            } else {
                                                // Switching to the account drops the guest identity
                                                // so that AUTO later picks account login;
                                                // isAuthorized makes processLoginType report ACCOUNT
                                                // even after logout has cleared the keys.
                                                Property.getInstance().setValue("auth.guest_vid", "");
                                                Property.getInstance().setValue("auth.guest_vid_type", "");
                                                Property.getInstance().setValue("auth.guest_session_key", "");

                                                Property.getInstance().setValue("auth.account_vid", responseLogin.accountVid);
                                                Property.getInstance().setValue("auth.account_vid_type", "v1");
                                                Property.getInstance().setValue("auth.account_session_key", responseLogin.accountSessionkey);
                                                Property.getInstance().setValue("auth.isAuthorized", "true");
                                                if (!Property.getInstance().isAutosave()) {
                                                    Property.getInstance().writeProperties(Configuration.getContext());
                                                }
                                                final String logMsg = "[Login] [internalAccountLogin] " + responseLogin.toString();
                                                Logger.i(Auth.TAG, logMsg);
                                                loginType = Auth.LoginType.AUTO;
                                                currentAccount = new Auth.Account(responseLogin.accountVid, uid, did, responseLogin.accountSessionkey);
                                                isLoginInProgress = false;
                                                ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                                                onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);
                                            }
                                        } else if (responseLogin.errno == 10 || responseLogin.errno == 103) {
                                            Property.getInstance().setValue("auth.account_vid", "");
                                            Property.getInstance().setValue("auth.account_vid_type", "");
                                            Property.getInstance().setValue("auth.account_session_key", "");
                                            if (!Property.getInstance().isAutosave()) {
                                                Property.getInstance().writeProperties(Configuration.getContext());
                                            }
                                            // The social logout dialog is shown on the main
                                            // thread, and -9 is reported only after it closes,
                                            // whatever result it gives.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SocialHive.ShowHiveDialogListener showHiveDialogListener = new SocialHive.ShowHiveDialogListener() {
                                                        @Override
                                                        public void onShowHiveDialog(ResultAPI logoutHiveResult) {
                                                            // The message text tells errno 10 apart from errno
                                                            // 103.
                                                            final String logMsg = "[Login] [internalAccountLogin] invalid " +
                                                                    ((responseLogin.errno == 10) ? "login center" : "hive") +
                                                                    " session : " + responseLogin.toString();
                                                            Logger.w(Auth.TAG, logMsg);
                                                            loginType = Auth.LoginType.ACCOUNT;
                                                            currentAccount = null;
                                                            isLoginInProgress = false;
                                                            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, logMsg);
                                                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                                        }
                                                    };

                                                    SocialDialog.logoutHive(showHiveDialogListener).show();
                                                }
                                            });
                                        } else if (responseLogin.errno == 2000) {
                                            final String logMsg = "[Login] [internalAccountLogin] black list user : " + responseLogin.block_message;
                                            Logger.w(Auth.TAG, logMsg);

                                            Auth.AuthMaintenanceActionType actionType;
                                            switch (responseLogin.block_action) {
                                                case 1:
                                                    actionType = Auth.AuthMaintenanceActionType.EXIT;
                                                    break;
                                                default:
                                                    actionType = Auth.AuthMaintenanceActionType.DONE;
                                                    break;
                                            }

                                            Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(responseLogin.block_title,
                                                    responseLogin.block_message,
                                                    responseLogin.block_button,
                                                    actionType,
                                                    "",
                                                    -1,
                                                    responseLogin.block_customerButton,
                                                    responseLogin.block_customerLink);
                                            // As on the guest path, -8 waits for the dialog to be
                                            // dismissed, and the account from the response is kept
                                            // as current.
                                            MaintenanceDialog maintenanceDialog = new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    loginType = Auth.LoginType.AUTO;
                                                    currentAccount = new Auth.Account(responseLogin.accountVid, uid, did, responseLogin.accountSessionkey);
                                                    isLoginInProgress = false;
                                                    ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg);
                                                    onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);
                                                }
                                            });
                                            maintenanceDialog.show();
                                        } else {
                                            final String logMsg = "[Login] [internalAccountLogin] login developer error : " + responseLogin.toString();
                                            Logger.w(Auth.TAG, logMsg);
                                            isLoginInProgress = false;
                                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg);
                                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                        }

                                    } else {
                                        // LoginCenter.login failed after a successful social
                                        // login; no social logout is done on this path.
                                        String logMsg = "[Login] [internalAccountLogin] network error : " + resultApi.toString();
                                        Logger.w(Auth.TAG, logMsg);
                                        isLoginInProgress = false;
                                        new ResultAPI(-5, resultApi.code, logMsg);
                                        ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, logMsg);
                                        onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                    }
                                }
                            });

                        } else {
                            // Any non-success from the social dialog is reported as a cancellation
                            // (-6), whatever its own code was.
                            String logMsg = "[Login] [internalAccountLogin] Hive Login canceled : " + loginHiveResult.toString();
                            Logger.w(Auth.TAG, logMsg);
                            isLoginInProgress = false;
                            new ResultAPI(-6, loginHiveResult.code, logMsg);
                            ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthHIVESocialLoginCancelled, logMsg);
                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                        }
                    }
                };

                // Created and shown inside the posted runnable because Android dialogs must be
                // shown on the main thread.
                SocialDialog.loginHive(showHiveDialogListener).show();
            }
        });
    }

    /**
     * Shows the web page for choosing between the guest and the conflicting account. Needs the
     * selection URL from a SELECT login plus the stored guest vid and key and the social uid and
     * session token. It fetches the own profile, builds a JSON body with ui_ver 1, appid and both
     * accounts, and opens the web dialog. A non-empty choice goes to requestUpdate; an empty one
     * logs out of social and reports -6 with type GUEST.
     */
    public void showLoginSelection(final Map<String, Object> currentVidData, final Map<String, Object> usedVidData, final Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.e(Auth.TAG, "[selectLogin] AuthLoginListener is null");
        } else if (!isInitialized) {
            Logger.w(Auth.TAG, "[selectLogin] need initialize first");
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[selectLogin] need initialize first");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (isLoginInProgress) {
            Logger.w(Auth.TAG, "[selectLogin] login is already in progress");
            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, "[selectLogin] login is already in progress");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (TextUtils.isEmpty(recentSelectAccountUrl)) {
            Logger.w(Auth.TAG, "[selectLogin] select web url is empty. Please try login first");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, "[selectLogin] select web url is empty. Please try login first");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (currentVidData == null || usedVidData == null) {
            Logger.w(Auth.TAG, "[selectLogin] invalid vid data (null)");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, "[selectLogin] invalid vid data (null)");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else {
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }
            String guestVid = Property.getInstance().getValue("auth.guest_vid");
            Property.getInstance().getValue("auth.guest_vid_type");
            String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
            String uid = Property.getInstance().getValue("social.uid");
            String uidSessionkey = Property.getInstance().getValue("social.session_token");

            // All four stored values must be present; this check comes before isLoginInProgress is
            // set, so failing here leaves no flag to clear.
            if (TextUtils.isEmpty(guestVid) || TextUtils.isEmpty(guestSessionkey) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(uidSessionkey)) {
                Logger.w(Auth.TAG, "[selectLogin] invalid account session");
                ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, "[selectLogin] invalid account session");
                onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

            } else {
                isLoginInProgress = true;
                SocialHiveImpl.getInstance().getMyProfile(new SocialHive.ProfileListener() {
                    @Override
                    public void onProfile(ResultAPI hiveProfileResult, List<SocialHive.ProfileHive> profileList) {
                        if (hiveProfileResult.isFailure()) {
                            new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorShowLoginSelection,"");
                        }

                        // The profile is used even if fetching it failed; uidId stays null when
                        // the list is null or empty.
                        String uidId = null;
                        if (profileList != null && profileList.size() > 0) {
                            SocialHive.ProfileHive profileHive = profileList.get(0);
                            uidId = profileHive.identifier;
                        }

                        JSONObject jsonPostData = new JSONObject();
                        JSONObject jsCurrentVidData;
                        JSONObject jsUsedVidData;
                        try {
                            // mapToJSON's result is cast to JSONObject; a failed conversion or
                            // cast lands in the catch below, which clears the flag and reports -1.
                            jsCurrentVidData = (JSONObject) Android.mapToJSON(currentVidData);
                            jsUsedVidData = (JSONObject) Android.mapToJSON(usedVidData);
                            // JSONObject.put with a null value removes the key, so "userid" is
                            // left out when no profile identifier was found.
                            jsUsedVidData.put("userid", uidId);

                            jsonPostData.put("ui_ver", 1);
                            jsonPostData.put("appid", ConfigurationImpl.getInstance().getAppId());
                            jsonPostData.put("guest_account", jsCurrentVidData);
                            jsonPostData.put("official_account", jsUsedVidData);

                        } catch (Exception e) {
                            isLoginInProgress = false;
                            Logger.w(Auth.TAG, "[selectLogin] invalid post data");
                            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthJsonException, "[selectLogin] invalid post data");
                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                            return;
                        }

                        String postData = jsonPostData.toString();
                        LoginCenterSelectDialog authLoginCenterSelectDialog = new LoginCenterSelectDialog(Configuration.getContext(), recentSelectAccountUrl, postData, new LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener() {
                            @Override
                            public void onWebViewFinish(String select) {
                                // requestUpdate proceeds only while loginType is SELECT, as set by
                                // the conflicting account login.
                                if(!TextUtils.isEmpty(select)) {
                                    requestUpdate(select, listener, fApiName);
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SocialHive.ShowHiveDialogListener showHiveDialogListener = new SocialHive.ShowHiveDialogListener() {
                                                @Override
                                                public void onShowHiveDialog(ResultAPI hiveLogoutResult) {
                                                    Logger.w(Auth.TAG, "[selectLogin] webView select error (canceled)");
                                                    loginType = Auth.LoginType.AUTO;
                                                    isLoginInProgress = false;
                                                    ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthCanceled, "[selectLogin] webView select error (canceled)");
                                                    onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                                                }
                                            };

                                            SocialDialog.logoutHive(showHiveDialogListener).show();
                                        }
                                    });

                                }
                            }
                        });
                        authLoginCenterSelectDialog.show();

                    }
                });
            }
        }
    }

    /**
     * Ends the conflict without the web page: the caller passes the chosen vid, which goes to
     * requestUpdate after the same checks as showLoginSelection, less the stored-key check. Unlike
     * showLoginSelection it does not set isLoginInProgress before the request.
     */
    public void bindLogin(final String selectedVid, final Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.e(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");

        } else if (!isInitialized) {
            String logMsg = "[" + fApiName + "] need initialize first";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (isLoginInProgress) {
            String logMsg = "[" + fApiName + "] login is already in progress";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (TextUtils.isEmpty(recentSelectAccountUrl)) {
            String logMsg = "[" + fApiName + "] select web url is empty. Please try login first";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else if (TextUtils.isEmpty(selectedVid)) {
            String logMsg = "[" + fApiName + "] selected vid is empty or null.";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else {
            requestUpdate(selectedVid, listener, fApiName);
        }
    }

    /**
     * Sends the chosen vid to LoginCenter.update, only while loginType is SELECT. On errno 0
     * storage switches to the returned account just as a direct account login does. Every outcome
     * except the type rejection sets loginType back to AUTO and clears isLoginInProgress.
     */
    private void requestUpdate(String select, final Auth.AuthLoginListener listener, final String fApiName) {
        if (listener == null) {
            Logger.e(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");
        } else if (loginType != Auth.LoginType.SELECT) {
            String logMsg = "[" + fApiName + "] LoginType is not SELECT. current is " + loginType.getValue();
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthInvalidParamLoginType, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

        } else {
            LoginCenter.getInstance().update(select, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        String did = Property.getInstance().getValue("auth.did");
                        String uid = Property.getInstance().getValue("social.uid", "uid");
                        LoginCenter.ResponseUpdate responseUpdate = new LoginCenter.ResponseUpdate(httpClientResponse.content);
                        if (responseUpdate.errno == 0) {
                            Property.getInstance().setValue("auth.guest_vid", "");
                            Property.getInstance().setValue("auth.guest_vid_type", "");
                            Property.getInstance().setValue("auth.guest_session_key", "");

                            Property.getInstance().setValue("auth.account_vid", responseUpdate.accountVid);
                            Property.getInstance().setValue("auth.account_vid_type", "v1");
                            Property.getInstance().setValue("auth.account_session_key", responseUpdate.accountSessionkey);
                            Property.getInstance().setValue("auth.isAuthorized", "true");
                            if (!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(Configuration.getContext());
                            }

                            final String logMsg = "[selectLogin] success : " + responseUpdate.toString();
                            Logger.i(Auth.TAG, logMsg);
                            loginType = Auth.LoginType.AUTO;
                            currentAccount = new Auth.Account(responseUpdate.accountVid, uid, did, responseUpdate.accountSessionkey);
                            isLoginInProgress = false;
                            ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                            onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);

                        } else {
                            final String logMsg = "[selectLogin] UpdateUser error : " + responseUpdate.toString();
                            Logger.i(Auth.TAG, logMsg);
                            loginType = Auth.LoginType.AUTO;
                            isLoginInProgress = false;
                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg);
                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                        }
                    } else {
                        final String logMsg = "[selectLogin] UpdateUser network error : " + resultApi.toString();
                        Logger.i(Auth.TAG, logMsg);
                        loginType = Auth.LoginType.AUTO;
                        isLoginInProgress = false;
                        ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorRequestUpdate, logMsg);
                        onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);

                    }
                }
            });
        }
    }

    /**
     * Asks LoginCenter to log out and, in its callback, clears all stored vids and keys whatever
     * the server answered; isAuthorized is left as it was. When the current account has a social
     * uid, the social logout dialog runs on the main thread before success is reported. Either way
     * the result is success and loginType becomes ACCOUNT.
     */
    public void logout(final Auth.AuthLogoutListener listener) {
        Logger.i(Auth.TAG, "[logout]");
        final String fApiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.e(Auth.TAG, "[logout] AuthLogoutListener is null");

        } else if (!isInitialized) {
            Logger.w(Auth.TAG, "[logout] need initialize first");
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[logout] need initialize first");
            onLogoutFinish(result, fApiName, listener);

        } else if (isLoginInProgress) {
            Logger.w(Auth.TAG, "[logout] login is already in progress");
            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, "[logout] login is already in progress");
            onLogoutFinish(result, fApiName, listener);
        } else {

            LoginCenter.getInstance().logout(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    Property.getInstance().setValue("auth.guest_vid", "");
                    Property.getInstance().setValue("auth.guest_vid_type", "");
                    Property.getInstance().setValue("auth.guest_session_key", "");
                    Property.getInstance().setValue("auth.account_vid", "");
                    Property.getInstance().setValue("auth.account_vid_type", "");
                    Property.getInstance().setValue("auth.account_session_key", "");
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }

                    // Guest accounts are built with a null uid, so a guest logout skips the social
                    // logout dialog.
                    if (currentAccount == null || TextUtils.isEmpty(currentAccount.uid)) {
                        currentAccount = null;
                        loginType = Auth.LoginType.ACCOUNT;

                        ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, "[logout] success");
                        onLogoutFinish(result, fApiName, listener);
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SocialHive.ShowHiveDialogListener showHiveDialogListener = new SocialHive.ShowHiveDialogListener() {
                                    @Override
                                    public void onShowHiveDialog(ResultAPI hiveResult) {
                                        currentAccount = null;
                                        loginType = Auth.LoginType.ACCOUNT;
                                        ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, "[logout] success");
                                        onLogoutFinish(result, fApiName, listener);
                                    }
                                };
                                SocialDialog.logoutHive(showHiveDialogListener).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns the stored account only when initialized, idle and logged in; each failing condition
     * logs and gives null.
     */
    protected Auth.Account getAccountV1() {
        Auth.Account account = null;
        if (!isInitialized) {
            Logger.e(Auth.TAG, "[getAccount] need initialize first");

        } else if (isLoginInProgress) {
            Logger.w(Auth.TAG, "[getAccount] login is already in progress");

        } else if (currentAccount == null) {
            Logger.w(Auth.TAG, "[getAccount] need login first");

        } else {
            Logger.i(Auth.TAG, "[getAccount] : " + currentAccount.toString());
            account = currentAccount;
        }

        return account;
    }

    /**
     * Returns the V4 implementation's account; the currentAccount kept here is read only through
     * getAccountV1.
     */
    public Auth.Account getAccount(){
        return AuthV4Impl.getAccountV4();
    }

    public boolean getIsInitialize(){
        return isInitialized;
    }

    /**
     * Shows the terms web dialog with the review URL saved by requestGetAgreement, or an empty URL
     * if none was saved. The dialog is built on the calling thread but shown on the main one, and
     * on dismissal a default ResultAPI is posted to the caller.
     */
    public void showTerms(final Auth.AuthShowTermsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null");

        } else if (!isInitialized) {
            Logger.w(Auth.TAG, "[showTerms] need initialize first");
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[showTerms] need initialize first");
            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
            listener.onAuthShowTerms(result);

        } else {
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            String reviewUrl = Property.getInstance().getValue("auth.agreement_review_url");

            final TermsDialog dialog = new TermsDialog(Configuration.getContext());
            dialog.setUrl(TextUtils.isEmpty(reviewUrl)?"":reviewUrl);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI();
                            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                            listener.onAuthShowTerms(result);
                        }
                    });

                }
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Shows the adult confirmation dialog on the main thread and relays its result; the relay
     * calls the caller's listener directly, without posting to the main looper.
     */
    public void showAdultConfirm(final Auth.AuthAdultConfirmListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null");

        } else if (!isInitialized) {
            Logger.w(Auth.TAG, "[showAdultConfirm] need initialize first");
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[showAdultConfirm] need initialize first");
            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
            listener.onAuthAdultConfirm(result);

        } else {
            final AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), new Auth.AuthAdultConfirmListener() {
                @Override
                public void onAuthAdultConfirm(ResultAPI result) {
                    // A failed adult confirmation is reported to the caller's listener with -98.
                    if (result.isFailure()) {
                        ResultAPI failResult = new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,"");
                        Logger.apiCallbackLog(Auth.TAG, fApiName, failResult.toString());
                        listener.onAuthAdultConfirm(failResult);
                    } else {
                        Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                        listener.onAuthAdultConfirm(result);
                    }
                }
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adultConfirmDialog.show();
                }
            });

        }
    }

    /**
     * Fetches the maintenance notice and needs no initialization. notice_show 1 builds an
     * AuthMaintenanceInfo (action 1 gives OPEN_URL, 3 gives DONE, anything else EXIT) and, when
     * isShow is set, reports only after the dialog is dismissed; any other notice_show reports
     * success with null info. Server errors give -8 and network errors -98.
     * authMaintenanceListener must not be null, as it is called without a check.
     */
    public void checkMaintenance(final boolean isShow, final Auth.AuthMaintenanceListener authMaintenanceListener){
        final String fApiName = Logger.getCallMethodName(2);
        Provision.getInstance().getNotice(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {
                if(resultApi.isSuccess()){
                    Provision.ResponseGetNotice responseGetNotice = new Provision.ResponseGetNotice(httpClientResponse.content);
                    if(responseGetNotice.errno == 0){
                        if(responseGetNotice.notice_show==1){
                            Auth.AuthMaintenanceActionType actionType;

                            switch (responseGetNotice.notice_action){
                                case 1:
                                    actionType = Auth.AuthMaintenanceActionType.OPEN_URL;
                                    break;
                                case 3:
                                    actionType = Auth.AuthMaintenanceActionType.DONE;
                                    break;
                                default:
                                    actionType = Auth.AuthMaintenanceActionType.EXIT;
                                    break;
                            }
                            final Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(responseGetNotice.notice_title,
                                    responseGetNotice.notice_message,
                                    responseGetNotice.notice_button,
                                    actionType,
                                    responseGetNotice.notice_url,
                                    responseGetNotice.remaining_time);

                            if(isShow){
                                new MaintenanceDialog(Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : " + httpClientResponse.content);
                                                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                                authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo);
                                            }
                                        });
                                    }
                                }).show();
                            }else{
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : " + httpClientResponse.content);
                                        Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                        authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo);
                                    }
                                });
                            }
                        }else{
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ResultAPI result = new ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : " + httpClientResponse.content);
                                    Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                    authMaintenanceListener.onAuthMaintenance(result, null);
                                }
                            });
                        }
                    }else{
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : " + httpClientResponse.content);
                                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                authMaintenanceListener.onAuthMaintenance(result, null);
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorCheckMaintenance,"");
                            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                            authMaintenanceListener.onAuthMaintenance(result, null);
                        }
                    });
                }
            }
        });

    }

    /**
     * Logs out, then wipes IAP transaction data, the IAP log sender, the property file and the
     * in-memory state, leaving isInitialized false so initialize must run again. A logout refused
     * because a login is running stops the reset; a -7 refusal for a missing initialization still
     * goes on. The static checkedAgreementVersion and loginedVid are not touched.
     */
    public void reset() {
        logout(new Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI result) {
                if (result.getCode() == ResultAPI.Code.AuthInProgressLoginLogout) return;
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();
                Property.getInstance().deletePropertyFile();
                loginType = null;
                currentAccount = null;
                recentSelectAccountUrl = null;
                isLoginInProgress = false;
                isInitialized = false;
            }
        });
    }

    /**
     * Last step of initialize, on the main looper: records the country entry with
     * checkedAgreementVersion, then calls the internal wrapper. Example: with no stored entry and
     * checkedAgreementVersion 0, an entry with version 0 and an empty vid list is created. Nothing
     * happens if initialize never built the wrapper.
     */
    private void onInitializeFinish(final ResultAPI resultApi, final Auth.AuthInitResult authInitResult) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (internalAuthInitializeListener != null) {
                    setAgreementCountryAndVersionInfo(ConfigurationImpl.getInstance().getHiveCountry(), checkedAgreementVersion);
                    internalAuthInitializeListener.onAuthInitialize(resultApi, authInitResult);
                }
            }
        });
    }

    /**
     * Success path: applies the chosen login type, starts promotion and push, restores cookies,
     * then reports a default-constructed ResultAPI through the main-looper variant above.
     */
    private void onInitializeFinish(final Auth.AuthInitResult authInitResult) {
        loginType = authInitResult.loginType;

        PromotionImpl promotionImpl = PromotionImpl.getInstance();
        promotionImpl.initialize();

        PushImpl push = PushImpl.getInstance();
        push.initialize(null);

        HiveGraph.restoreCookie();

        onInitializeFinish(new ResultAPI(), authInitResult);
    }

    /**
     * True when the current country's entry exists and its vid list lacks vid; false when the vid
     * is listed, when nothing is stored, or when the entry or list is missing and the lookup
     * throws. Example: KR vids ["a"] give false for "a" and true for "b".
     */
    public boolean isNeedToSendLogWithVid(String vid) {
        boolean ret = false;
        String key = ConfigurationImpl.getInstance().getHiveCountry().toUpperCase();
        String strData = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        if (strData != null) {
            try {
                JSONObject json = new JSONObject(strData);
                JSONArray vidArray = json.getJSONObject(key).getJSONArray("vid");

                for (int i = 0; i < vidArray.length(); i++) {
                    if (vidArray.getString(i).equals(vid)) {
                        ret = false;
                        return ret;
                    }
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    /**
     * Appends vid to the current country's list and persists it; a missing entry throws
     * JSONException, which is only printed. Nothing here filters duplicates, so
     * sendAgreementLogWithVid checks isNeedToSendLogWithVid first.
     */
    public void setAgreementVidInfo(String vid) {
        String key = ConfigurationImpl.getInstance().getHiveCountry().toUpperCase();
        String strData = Property.getInstance().getValue("auth.agreement_country_version_with_vid");
        if (strData != null) {
            try {
                JSONObject json = new JSONObject(strData);
                JSONArray vidArray = json.getJSONObject(key).getJSONArray("vid");
                vidArray.put(vid);
                json.getJSONObject(key).put("vid", vidArray);
                Property.getInstance().setValue("auth.agreement_country_version_with_vid", json.toString());
                Property.getInstance().writeProperties(Configuration.getContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts the agreement at most once per vid and country version: only when the last
     * GetAgreement had a non-zero agreement_show, agreement data is stored, and the vid is not yet
     * listed. The request starts on a new thread, and the vid is recorded through the static
     * loginedVid only on errno 0.
     */
    public void sendAgreementLogWithVid(String vid) {
        if (agreementShowValue != 0 && Property.getInstance().getValue("auth.agreement_data") != null) {
            if (isNeedToSendLogWithVid(vid)) {
                loginedVid = vid;
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                if (!resultApi.isSuccess()) {
                                    Logger.w(Auth.TAG, "[Agreement] request failed : " + resultApi.toString());
                                }

                                Provision.ResponseAgreement responseAgreement = new Provision.ResponseAgreement(httpClientResponse.content);
                                Logger.i(Auth.TAG, "[Response Agreement]" + responseAgreement.toString());

                                if (responseAgreement.errno == 0) {
                                    if (responseAgreement.errno == 0) {
                                        setAgreementVidInfo(loginedVid);
                                    }
                                }
                                loginedVid = "";
                            }
                        });
                    }
                });
                worker.start();
            }
        }
    }

    /**
     * Common exit of every login path. On success it registers the push token, marks promotion as
     * logged in, sends the agreement log and sets the analytics user id from currentAccount.vid,
     * so a success must come with an account; SELECT passes the guest-side account. The listener
     * is then called on the main looper. The loginType and currentAccount parameters hide the
     * fields, so only the values passed in are reported.
     */
    private void onLoginFinish(final ResultAPI result, final Auth.LoginType loginType, final Auth.Account currentAccount, final Auth.Account usedAccount, final String fApiName, final Auth.AuthLoginListener listener) {
        if (result.isSuccess()) {
            PushImpl pushImpl = PushImpl.getInstance();
            pushImpl.registerToken();

            PromotionImpl.getInstance().setLoggedIn(true);
            sendAgreementLogWithVid(currentAccount.vid);

            AnalyticsImpl analytics = AnalyticsImpl.getInstance();
            analytics.setCustomUserID(currentAccount.vid);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogin(result, loginType, currentAccount, usedAccount);
            }
        });
    }

    /**
     * On success promotion is marked logged out and the analytics user id cleared; the listener is
     * posted to the main looper in every case.
     */
    private void onLogoutFinish(final ResultAPI result, final String fApiName, final Auth.AuthLogoutListener listener) {
        if (result.isSuccess()) {
            PromotionImpl.getInstance().setLoggedIn(false);
            AnalyticsImpl.getInstance().setCustomUserID(null);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogout(result);
            }
        });
    }

    /**
     * Returns only whether promotion accepted the flag; the detailed result is not passed on.
     */
    public static boolean setEngagementReady(boolean bEnabled) {
        ResultAPI result = PromotionImpl.getInstance().setEngagementReady(bEnabled);
        return result.isSuccess();
    }


    /**
     * Forwarded to AuthVerifier; this class keeps no lifecycle state of its own.
     */
    public void onStart(Activity activity) {
        AuthVerifier.getInstance().onActivityStarted();
    }

    public void onStop(Activity activity) {
        AuthVerifier.getInstance().onActivityStoped();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A null list is not forwarded.
     */
    public void setFacebookPermission(List<String> permission) {
        if(permission != null) {
            SocialFacebookImpl.getInstance().setPermissions(permission);
        }
    }

    /**
     * Restores an account from stored values with no network call. Vid and key each prefer the
     * account value over the guest one, chosen independently, and both must be non-empty. Example:
     * account vid "a", empty account key and guest key "g" give vid "a" with key "g". On success
     * push and analytics are set up and true is returned; isInitialized and loginType are left as
     * they are.
     */
    public boolean setEmergencyMode() {
        String did = Property.getInstance().getValue("auth.did");
        String guestVid = Property.getInstance().getValue("auth.guest_vid");
        String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        String accountVid = Property.getInstance().getValue("auth.account_vid");
        String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");
        String vid;
        String sessionkey;

        boolean bReturn = false;

        vid = TextUtils.isEmpty(accountVid) ? (TextUtils.isEmpty(guestVid) ? null : guestVid) : accountVid;
        sessionkey = TextUtils.isEmpty(accountSessionkey) ? (TextUtils.isEmpty(guestSessionkey) ? null : guestSessionkey) : accountSessionkey;
        if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionkey)) {
            bReturn = false;
        } else {
            currentAccount = new Auth.Account(vid, null, did, sessionkey);
            isEmergencyMode = true;
            onEmergencyMode();
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * Runs the push and analytics part of a login success, without promotion or the agreement log;
     * it reads currentAccount, which setEmergencyMode sets just before.
     */
    private void onEmergencyMode() {
        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.registerToken();

        AnalyticsImpl analytics = AnalyticsImpl.getInstance();
        analytics.setCustomUserID(currentAccount.vid);
    }

} // end of class
