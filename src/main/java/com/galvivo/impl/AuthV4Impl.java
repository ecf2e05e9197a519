/*
 * Keeps the SDK's account state in a lazily created singleton and drives it through chains of
 * asynchronous callbacks. setup runs provision download, the permission check, provision/get,
 * maintenance dialogs, the agreement dialog, provision/set and the IdP list; processSignInType
 * answers once both last steps have set their flags. Sign-in, sign-out, connect, disconnect and
 * conflict calls share isInProgressSign. The signed-in player lives in currentPlayer and,
 * serialized, under the "authv4.player_info_json" property. A successful sign-in passes through
 * onSignInFinish, which sends provision/set, refreshes the profile and registers push, promotion
 * and analytics before the listener hears.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.AgeGateU13;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.EmulatorDetector;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.MembershipNetwork;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthV4Impl {
    public static final String AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT";
    public static final int AUTHV4_AGREEMENT_REQUEST_CODE = 28947;

    /**
     * Created by getInstance. volatile, so a thread that sees it non-null outside the lock also
     * sees it fully constructed.
     */
    private static volatile AuthV4Impl authV4Impl = null;
    /**
     * Static, so it is shared by the single instance and readable from other classes in the
     * package; setProviderChangedListener sets it.
     */
    protected static AuthV4.AuthV4CheckProviderListener checkProviderListener = null;

    /**
     * Comma-joined batches of friend ids, written by the friends callback and read by the worker
     * thread in getProviderFriendsList. The latch there makes the write happen before the read.
     */
    String[] mUids;

    // Interface Listener
    private AuthV4.AuthV4SetupListener internalAuthV4SetupListener = null;

    /**
     * Set from processSignInType's stored-player test when setup succeeds. It becomes true after a
     * successful sign-in and false after a successful sign-out or reset.
     */
    private boolean isAutoSignIn = false;
    /**
     * Becomes true when the internal setup listener sees success. Most public methods report
     * AuthV4NotInitialized while it is false.
     */
    private boolean isSetup = false;
    /**
     * Set while a setup chain runs, so a second setup call is rejected. Cleared by the internal
     * setup listener, by reset or, when a listener exists, by a configuration parse failure.
     */
    private boolean isInProgressSetup = false;
    /**
     * Shared by sign-in, sign-out, connect, disconnect and the conflict and web sign-in flows; a
     * call that finds it set fails with AuthV4InProgressSignIn.
     */
    private boolean isInProgressSign = false;
    /**
     * Set by the IdP callback. processSignInType needs both this flag and isExecutedAgreement
     * before it reports, and then resets both.
     */
    private boolean isExecutedGetIDPList = false;
    /**
     * Set by the provision/set callback, which then starts the IdP request.
     */
    private boolean isExecutedAgreement = false;

    /**
     * Replaced by the IdP response's list on success and set to null by reset.
     */
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<>();

    /**
     * The in-memory signed-in player. The "authv4.player_info_json" property holds its serialized
     * copy, and the sign-in, connect, disconnect, bind and profile paths update both.
     */
    private AuthV4.PlayerInfo currentPlayer = null;
    /**
     * The player that owned a provider account when connect hit the -11 case. selectConflict,
     * resolveConflict and showConflictSelection read its first non-null provider entry.
     */
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;

    /**
     * Used to post listener calls and dialogs to the main thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /**
     * Cleared at the start of each IdP answer and set in processSignInType when the list contains
     * GOOGLE.
     */
    private boolean hasGoogleProvider = false;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AuthV4Impl() {
        super();
    }

    /**
     * 모든 정보를 읽어와서 AccountV4 형태로 반환한다.
     *
     * @return AccountV4
     */
    public static AccountV4 getAccountV4() {
        // Picks the account source in order: an initialized AuthImpl, then a finished AuthV4
        // setup; otherwise every field stays null.
        AccountV4 accountV4 = new AccountV4();

        // An initialized AuthImpl is reported with vidType "v1", even if AuthV4 setup also ran.
        if (AuthImpl.getInstance().getIsInitialize()) {
            accountV4.vidType = "v1";

            // Without an account from AuthImpl, every field except vidType is null.
            Auth.Account account = AuthImpl.getInstance().getAccountV1();
            if (account != null) {
                accountV4.vid = account.vid;
                accountV4.accessToken = account.accessToken;
                accountV4.uid = account.uid;
                accountV4.did = account.did;
                // The session token for this branch is read from the "social.session_token"
                // property.
                accountV4.uidSession = Property.getInstance().getValue("social.session_token");
            } else {
                accountV4.vid = null;
                accountV4.accessToken = null;
                accountV4.uid = null;
                accountV4.did = null;
                accountV4.uidSession = null;
            }
        } else if (AuthV4Impl.getInstance().isSetup()) {
            accountV4.vidType = "v4";

            AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
            if (playerInfo != null) {
                // A player id of 0 is reported as a null vid rather than as the string "0".
                accountV4.vid = playerInfo.playerId == 0L ? null : String.valueOf(playerInfo.playerId);
                accountV4.accessToken = playerInfo.playerToken;
                accountV4.did = playerInfo.did;

                if (playerInfo.providerInfoData != null) {
                    AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE);

                    if (providerInfo != null) {
                        accountV4.uid = providerInfo.providerUserId;
                        // The hive session is attached only together with a HIVE uid.
                        accountV4.uidSession = Property.getInstance().getValue("authv4.hive_session");
                    }
                }

                // 만약 HIVE에 대한 정보가 없다면 다른 소셜계정의 정보는 넣으면 안됨.
                if(TextUtils.isEmpty(accountV4.uid)) {
                    accountV4.uid = null;
                    accountV4.uidSession = null;
                }
            } else {
                accountV4.vid = null;
                accountV4.accessToken = null;
                accountV4.uid = null;
                accountV4.did = null;
                accountV4.uidSession = null;
            }


        } else {
            // Neither API is ready, so vidType is null as well.
            accountV4.vidType = null;
            accountV4.vid = null;
            accountV4.accessToken = null;
            accountV4.uid = null;
            accountV4.did = null;
            accountV4.uidSession = null;
        }

        return accountV4;
    }

    /**
     * AuthV4Impl(싱글톤) 객체를 반환한다.
     *
     * @return AuthV4Impl 인스턴스
     */
    public static AuthV4Impl getInstance() {
        // Double-checked locking. The unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two threads that both saw null from creating
        // two instances.
        if (authV4Impl == null) {
            synchronized (AuthV4Impl.class) {
                if (authV4Impl == null)
                    authV4Impl = new AuthV4Impl();
            }
        }
        return authV4Impl;
    }

    public boolean hasGoogleProvider() {
        return hasGoogleProvider;
    }

    /**
     * AgeGateU13 정보를 반환한다.
     *
     * @return U13이라면 true
     */
    public boolean getAgeGateU13() {
        // Delegates to AgeGateU13; onSetupFinish reads the same value to decide whether push is
        // initialized.
        return AgeGateU13.getInstance().getAgeGateU13();
    }

    /**
     * 게임의 정보를 읽고 프로비전 다운로드 콜과 프로비전 get / set 콜을 시킨다.<br>
     * <p>
     * 결과값으로 autoSignIn 여부, did, providerTypeList 가 콜백으로 전달된다.<br>
     *
     * @param setupListener
     */

    public synchronized void setup(final AuthV4.AuthV4SetupListener setupListener) {
        // An initialized AuthImpl makes this setup unsupported. The error is posted, so the
        // listener hears it after setup has returned.
        if (AuthImpl.getInstance().getIsInitialize()) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "Auth is already initialized. Please use Auth class.";
                    Log.e("HIVE", errorMessage);

                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-2, ResultAPI.Code.AuthV4OnRunningV1, errorMessage),
                                false,
                                null,
                                null);
                    }
                }
            });
            return;
        }

        // A running setup rejects the new call without touching the running one's flag.
        if (isInProgressSetup) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "AuthV4 Setup is already in progress!";
                    Log.e("HIVE", errorMessage);

                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSetup, errorMessage),
                                false,
                                null,
                                null);
                    }
                }
            });
            return;
        }

        // Set only after both rejections; internalAuthV4SetupListener clears it on the chain's
        // outcome.
        isInProgressSetup = true;

        // Captured on the caller's stack for the callback log, which is written later from another
        // thread.
        final String fApiName = Logger.getCallMethodName(2);

        // Banner of SDK versions; the reference line is appended only when it is non-empty.
        StringBuilder sbVersion = new StringBuilder();
        sbVersion.append("\n=== SDK Version ===\n");
        sbVersion.append("HIVE SDK=").append(Configuration.getHiveSDKVersion());
        String refSDKVersion = Configuration.getReferenceSDKVersion();
        if (refSDKVersion.length() > 0) {
            sbVersion.append("\n").append(refSDKVersion);
        }
        sbVersion.append("\n=== SDK Version ===\n\n\n");

        Logger.i("HIVE", sbVersion.toString());

        // Config parse
        if (!ConfigurationImpl.getInstance().parseXmlConfigurationFile()) {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String errorMessage = "parse error - check configuration xml file";
                    Log.e("HIVE", errorMessage);

                    // isInProgressSetup is cleared only when a listener exists. Without one, later
                    // setup calls receive the in-progress error.
                    if (setupListener != null) {
                        isInProgressSetup = false;
                        setupListener.onAuthV4Setup(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConfigurationXml, errorMessage),
                                false,
                                null,
                                null);
                    }
                }
            });
            return;
        }

        // The banner is written once more through Logger.log after the configuration has been
        // parsed.
        Logger.log(sbVersion.toString());

        // AdvertisingID 정보를 로그출력이 꺼져있어도 출력하게 한다.
        String advId = Android.getAdvertisingId();
        // Logged whether or not an advertising id was obtained, with a fixed notice in its place
        // when it is null.
        StringBuilder ifa = new StringBuilder();
        ifa.append("\n=== Advertising ID in setup ===\n");
        if (advId != null) {
            ifa.append(advId);
        } else {
            ifa.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
        }
        ifa.append("\n=== Advertising ID ===\n\n");
        Logger.log(ifa.toString());

        // 에뮬 여부 확인
        Android.isEmulator(HiveActivity.getRecentActivity());

        // Analytics is initialized before the network steps start, and before the emulator results
        // below are sent to it.
        AnalyticsImpl.getInstance().initialize();

        // The permissions map may lack SDWRITE, so null is tested before the Boolean is unboxed.
        Boolean isSDWrite = (Boolean) Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
        if (isSDWrite != null && isSDWrite)
            CheckPermission.getInstance().setEnableRequestStoragePermission();

        // appId 설정되지 않았다면 패키지 이름 설정
        if (TextUtils.isEmpty(Configuration.getAppId())) {
            // An empty appId is replaced by the package name before any request is built.
            Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
        }

        // Every setup outcome comes through onSetupFinish, which posts to this listener; this
        // listener then posts again to the caller's listener.
        internalAuthV4SetupListener = new AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn,
                                      String did, ArrayList<AuthV4.ProviderType> providerTypeList) {
                // isSetup turns true only on success; failures leave it false, so the app can
                // retry.
                if (result.isSuccess()) {
                    isSetup = true;
                }
                // Cleared on both success and failure, which allows another setup after an error.
                isInProgressSetup = false;

                // Copies for the anonymous Runnable below, which hands the same values to the
                // caller's listener on the main thread.
                final ResultAPI fResult = result;
                final boolean fIsAutoSignIn = isAutoSignIn;
                final String fDid = did;
                final ArrayList<AuthV4.ProviderType> fProviderTypeList = providerTypeList;
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, fResult.toString());
                        if (setupListener != null) {
                            setupListener.onAuthV4Setup(fResult, fIsAutoSignIn, fDid, fProviderTypeList);
                        }
                    }
                });
            }
        };

        String msg = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthV4.setup()", setupListener);
        Logger.i(AuthV4.TAG, msg);

        // 1. Provision Download
        requestProvisionDownload();

        // 2. Permission Check
        checkPermission();

        // Emulator name and cause stored by earlier setups; both are empty on the first run.
        String beforeEmulatorName = Property.getInstance().getValue("EmulatorDetector", "");
        String beforeCause = Property.getInstance().getValue("EmulatorCause", "");
        // Detection runs synchronously inside setup, after the asynchronous steps have been
        // started above.
        EmulatorDetector emulatorDetector = new EmulatorDetector(HiveActivity.getRecentActivity());
        try {
            EmulatorDetector.Emulator currentEmulator = emulatorDetector.checkEmulator();

            // With logging on, a detected emulator's name is shown in a toast and its cause copied
            // to the clipboard.
            if (currentEmulator != null && Configuration.getUseLog()) {
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Android.copyToClipboard(HiveActivity.getRecentActivity(), "EmulatorDetector", currentEmulator.getCause());
                        Toast.makeText(HiveActivity.getRecentActivity(), currentEmulator.getEmulatorName(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // 이전 에뮬레이터 정보가 없고, 현재 에뮬레이터 정보가 있다면 정보를 저장하고 data전송
            if (beforeEmulatorName.isEmpty() && currentEmulator != null) {
                // First detection on this device: name and cause are stored and sent to analytics.
                beforeEmulatorName = currentEmulator.getEmulatorName();
                beforeCause = currentEmulator.getCause();

                Property.getInstance().setValue("EmulatorDetector", beforeEmulatorName);
                Property.getInstance().setValue("EmulatorCause", beforeCause);
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(beforeEmulatorName, beforeCause);
            }
            // 이전에 에뮬레이터 정보가 있고 , 현재 에뮬레이터 정보가 없다면 원인을 비우고 data전송
            else if (!beforeEmulatorName.isEmpty() && currentEmulator == null) {
                // Detected before but not now: the stored name is kept, the cause is emptied, and
                // the pair is sent.
                beforeCause = "";

                Property.getInstance().setValue("EmulatorCause", beforeCause);
                AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(beforeEmulatorName, beforeCause);
                Property.getInstance().setValue("EmulatorDetector", beforeEmulatorName);
            }
            // 이전에 에뮬레이터 정보가 있고 , 현재 에뮬레니터 정보가 있다면 이름이 동일한지 확인 후 아니라면 이름,원인 저장 후 data 전송
            else if (!beforeEmulatorName.isEmpty() && currentEmulator != null) {
                // Same emulator as before: a changed cause is stored and sent, while an unchanged
                // cause sends nothing.
                if (beforeEmulatorName.equals(currentEmulator.getEmulatorName())) {
                    if (!beforeCause.equals(currentEmulator.getCause())) {
                        beforeCause = currentEmulator.getCause();
                        Property.getInstance().setValue("EmulatorCause", beforeCause);
                        AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(beforeEmulatorName, beforeCause);
                    }
                } else {
                    // A different emulator replaces both stored values and is sent.
                    beforeEmulatorName = currentEmulator.getEmulatorName();
                    beforeCause = currentEmulator.getCause();
                    Property.getInstance().setValue("EmulatorDetector", beforeEmulatorName);
                    Property.getInstance().setValue("EmulatorCause", beforeCause);
                    AnalyticsImpl.getInstance().sendClientEmulatorBaseDataLog(beforeEmulatorName, beforeCause);
                }
            }
        } catch (Exception e) {
            // Detection errors are printed, and setup carries on.
            e.printStackTrace();
        }
    }

    private void requestProvisionDownload() {
        Logger.i(AuthV4.TAG, "[Setup 1. requestProvisionDownload]");

        // Requested only when AuthV4Verifier asks for it; setup goes on without waiting for the
        // answer.
        if (AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.getInstance().provisionDownload(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    // A successful download is recorded; onAgreementFinish resets the record after
                    // a successful provision/set.
                    if (resultAPI.isSuccess()) {
                        AuthV4Verifier.saveCheckDownloadResult(true);
                    }
                }
            });
        }
    }

    private void checkPermission() {
        Logger.i(AuthV4.TAG, "[Setup 2. Android permission check]");

        // SDK 버전이 23보다 작거나 이미 체크했다면 ProvisionGet 수행
        if (Build.VERSION.SDK_INT < 23 || CheckPermission.getInstance().isChecked(Configuration.getContext())) {
            Logger.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check ...PASS]");
            requestProvisionGet();
            return;
        }

        // 23보다 같거나 크다면 Permission Check 수행
        Logger.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]");

        // The permission flow calls this listener when it finishes. The listener records the check
        // and continues with provision/get.
        CheckPermission.OnAuthCheckPermissionListener auChkPermListener = new
                CheckPermission.OnAuthCheckPermissionListener() {
                    @Override
                    public void onAuthCheckPermissionListener() {
                        Logger.d(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener");
                        // Recorded so that isChecked lets later setups skip the permission step.
                        CheckPermission.getInstance().checked(Configuration.getContext());
                        requestProvisionGet();
                    }
                };

        CheckPermission auChkPerm = CheckPermission.getInstance();
        auChkPerm.setListener(auChkPermListener);

        // Only denied permissions trigger a request. With none denied, provision/get runs at once
        // and checked() is not recorded, so the next setup looks at the denied list again.
        if (auChkPerm.getDeniedPermissionList(Configuration.getContext()).length > 0) {
            auChkPerm.requestPermission(Configuration.getContext());
        } else {
            requestProvisionGet();
        }
    }

    private void requestProvisionGet() {
        Logger.i(AuthV4.TAG, "[Setup 3. provision/get 통신]");
        AuthV4Network.getInstance().provisionGet(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                // Parsed whatever the transport result; isSuccess below decides whether anything
                // is saved.
                final AuthV4Network.ResponseProvisionGet responseProvisionGet =
                        new AuthV4Network.ResponseProvisionGet(httpClientResponse);

                if (responseProvisionGet.isSuccess()) {
                    Logger.i(AuthV4.TAG, "[Response ProvisionGet] " + responseProvisionGet.toString());

                    // Each value is written only when present, so an omitted field keeps what an
                    // earlier setup saved.
                    if (!TextUtils.isEmpty(responseProvisionGet.did)) {
                        Property.getInstance().setValue("authv4.did", responseProvisionGet.did);
                        Property.getInstance().writeProperties();
                    }

                    if (!TextUtils.isEmpty(responseProvisionGet.reviewUrl)) {
                        Property.getInstance().setValue("authv4.agreement_review_url", responseProvisionGet.reviewUrl);
                        Property.getInstance().writeProperties();
                    }

                    // The mirror domain object is stored as its JSON text.
                    if (responseProvisionGet.mirrorDomain != null) {
                        Property.getInstance().setValue("authv4.mirror_server_domain", responseProvisionGet.mirrorDomain.toString());
                        Property.getInstance().writeProperties();
                    }

                    if (!TextUtils.isEmpty(responseProvisionGet.hiveCountry))
                        ConfigurationImpl.getInstance().setHiveCountry(responseProvisionGet.hiveCountry);

                    if (responseProvisionGet.timezone != null)
                        ConfigurationImpl.getInstance().setHiveTimeZone(responseProvisionGet.timezone);
                } else {
                    Logger.w(AuthV4.TAG, "[requestProvisionGet] request failed : " + responseProvisionGet.toString());
                }

                // base 값 설정해둠
                AuthV4Verifier.startSession();

                // 2.1. 점검 처리
                processMaintenance(responseProvisionGet);
            }
        });
    }

    /**
     * Returns the constant true; the result of the IdP request arrives later in the callback.
     */
    private boolean requestGetIDPList() {
        Logger.i(AuthV4.TAG, "[Setup 4. request Get IDP List]");

        // 1. idp 호출
        AuthV4Network.getInstance().idp(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                hasGoogleProvider = false;

                // Both the transport and the response must succeed; otherwise the previous list is
                // kept.
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseIDP responseIDP = new AuthV4Network.ResponseIDP(httpClientResponse);

                    if (responseIDP.isSuccess()) {
                        // The list object from the response replaces the field as it is.
                        appProviderTypeList = responseIDP.providerTypeList;
                    }
                }
                // Marked done even on failure, so processSignInType still reports.
                isExecutedGetIDPList = true;

                processSignInType();
            }
        });

        return true;
    }

    // 3. 점검 처리
    private void processMaintenance(final AuthV4Network.ResponseProvisionGet responseProvisionGet) {
        Logger.i(AuthV4.TAG, "[Setup 3. process Maintenance]");

        // Maintenance dialogs are shown only for a successful provision/get with notices. Every
        // other case goes straight to the agreements.
        if (responseProvisionGet.isSuccess()) {
            if (responseProvisionGet.maintenanceInfoList != null && responseProvisionGet.maintenanceInfoList.size() > 0) {
                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 4. 이용약관 처리
                        processAgreement(responseProvisionGet);
                    }
                };

                // Starts the chain at index 0; the dismiss listener above runs after the last
                // notice.
                Runnable runnable = createMaintenanceRunnable(0, responseProvisionGet.maintenanceInfoList, listener);

                mainLooperHandler.post(runnable);

            } else {
                // 4. 이용약관 처리
                processAgreement(responseProvisionGet);
            }
        } else { // 점검 응답 실패시
            // 4. 이용약관 처리
            processAgreement(responseProvisionGet);
        }
    }

    /**
     * Builds the Runnable for one notice. Dismissing its dialog posts the next index, and after
     * the last one the listener runs. With three notices, dialogs 0, 1 and 2 show in turn, then
     * the listener.
     */
    private Runnable createMaintenanceRunnable(final int index, final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList, final DialogInterface.OnDismissListener listener) {
        Logger.i(AuthV4.TAG, "[Setup 3-" + index + ". process Maintenance : create Maintenance Runnable]");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is created inside run(), so when posted through mainLooperHandler
                    // it is built on the main thread.
                    MaintenanceDialog dialog = new MaintenanceDialog(HiveActivity.getRecentActivity(), maintenanceInfoList.get(index), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // index + 1 < size means more notices remain.
                            if (maintenanceInfoList.size() > index + 1)
                                mainLooperHandler.post(createMaintenanceRunnable(index + 1, maintenanceInfoList, listener));
                            else
                                listener.onDismiss(dialog);
                        }
                    });
                    dialog.show();
                } catch (Exception ignore) {
                    // A dialog that cannot be shown ends the chain at once: the listener runs with
                    // a null dialog, and later notices are skipped.
                    Logger.w(AuthV4.TAG, "createMaintenaceRunnable exception: " + ignore.toString());
                    listener.onDismiss(null);
                }
            }
        };

        return runnable;
    }

    private void processAgreement(final AuthV4Network.ResponseProvisionGet responseProvisionGet) {
        Logger.i(AuthV4.TAG, "[Setup 5. process Agreement]");
        // A failed provision/get or an empty agreement list goes straight to provision/set.
        if (responseProvisionGet.isSuccess()) {
            if (responseProvisionGet.agreementList != null && responseProvisionGet.agreementList.size() > 0) {
                final ArrayList<Agreement> agreementArrayList = new ArrayList<>();

                for (Agreement agreement : responseProvisionGet.agreementList) {
                    // The dialog gets agreements marked to show that carry a URL, plus any that
                    // carry a scheme.
                    if ((agreement.show && !TextUtils.isEmpty(agreement.url)) ||
                            (!TextUtils.isEmpty(agreement.scheme))) {
                        agreementArrayList.add(agreement);
                    }
                }

                // If nothing qualifies, setup skips the dialog.
                if (agreementArrayList.size() > 0) {
                    // The dialog is created and shown on the main thread; setup resumes from its
                    // listener.
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AuthV4AgreementDialog agreementDialog = new AuthV4AgreementDialog(agreementArrayList, new AuthV4AgreementDialog.AuthV4AgreementDialogListener() {
                                @Override
                                public void onAgreementFinish(ArrayList<Agreement> agreementList) {
                                    onAgreementResult(agreementList);
                                }
                            });
                            agreementDialog.show();
                        }
                    });
                } else {
                    // 5. 동의여부 확인
                    onAgreementFinish();
                }
            } else {
                // 5. 동의여부 확인
                onAgreementFinish();
            }
        } else {
            // 5. 동의여부 확인
            onAgreementFinish();
        }
    }

    /**
     * Merges the accepted agreements into the persisted consent list, then continues to
     * provision/set.
     */
    private void onAgreementResult(ArrayList<Agreement> agreementList) {
        // A null list skips the merge but still reaches onAgreementFinish.
        if (agreementList != null) {
            String savedAgreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
            JSONArray agreementJsonArray;
            try {
                // An empty or unparsable saved value starts an empty array.
                if (TextUtils.isEmpty(savedAgreedData)) {
                    agreementJsonArray = new JSONArray();
                } else {
                    agreementJsonArray = new JSONArray(savedAgreedData);
                }
            } catch (Exception e) {
                agreementJsonArray = new JSONArray();
            }

            try {
                // Becomes true once an entry with a type or scheme is seen; without one, nothing
                // is saved.
                boolean isAdded = false;
                for (Agreement agreement : agreementList) {
                    Logger.d(AuthV4.TAG, "[onAgreementResult] " + agreement);

                    // Entries with neither a type nor a scheme carry nothing to record.
                    if (TextUtils.isEmpty(agreement.type) && TextUtils.isEmpty(agreement.scheme)) {
                        continue;
                    }

                    isAdded = true;

                    // Consent record: the agreement's type, scheme and country, plus the app
                    // version, mobile country code, device number, OS language and game language.
                    JSONObject agreementJsonObject = new JSONObject();
                    agreementJsonObject.put("type", AuthV4Network.checkNull(agreement.type));
                    agreementJsonObject.put("scheme", AuthV4Network.checkNull(agreement.scheme));
                    agreementJsonObject.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(Configuration.getContext())));
                    agreementJsonObject.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(Configuration.getContext())));
                    agreementJsonObject.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(Configuration.getContext())));
                    agreementJsonObject.put("country", AuthV4Network.checkNull(agreement.country));
                    agreementJsonObject.put("language", AuthV4Network.checkNull(Android.getLanguage()));  // os language
                    agreementJsonObject.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

                    boolean isPut = false;
                    for (int i = 0; i < agreementJsonArray.length(); ++i) {
                        JSONObject obj = agreementJsonArray.optJSONObject(i);
                        // Stops at the first stored entry of the same type; later entries of that
                        // type are not examined.
                        if (obj != null && TextUtils.equals(obj.optString("type"), agreement.type)) {
                            // For terms, the country decides. A stored KR entry is replaced by
                            // accepted KR terms, while accepted US terms are appended beside it.
                            if (TextUtils.equals("terms", agreement.type)) {
                                if (TextUtils.equals(obj.optString("country"), agreement.country)) {
                                    agreementJsonArray.put(i, agreementJsonObject);
                                    isPut = true;
                                } else {
                                    agreementJsonArray.put(agreementJsonObject);
                                    isPut = true;
                                }
                            } else {
                                // Other types keep one entry: the new record replaces the stored
                                // one in place.
                                agreementJsonArray.put(i, agreementJsonObject);
                                isPut = true;
                            }

                            break;
                        }
                    }

                    // No stored entry of this type, so the record is appended.
                    if (!isPut) {
                        agreementJsonArray.put(agreementJsonObject);
                    }
                }

                // New consent resets the sent markers, so onSignInFinish sends and records them
                // again on the next sign-in.
                if (agreementJsonArray.length() > 0 && isAdded) {
                    Property.getInstance().setValue("authv4.agreement_agreed_data", agreementJsonArray.toString());
                    Property.getInstance().setValue("authv4.agreement_sent_player_list", "");
                    Property.getInstance().setValue("authv4.agreement_is_sent", "false");
                    Property.getInstance().writeProperties();
                    Logger.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.");
                } else {
                    Logger.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO");
                }
            } catch (Exception e) {
                // A JSON error drops the merge, but setup still continues below.
                Logger.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: " + e.toString());
            }
        }
        // Reached on every path, including exceptions, so setup goes on to provision/set.
        onAgreementFinish();
    }

    private void onAgreementFinish() {
        // 5. 동의여부 확인
        Logger.i(AuthV4.TAG, "[Setup 6. Provision / Set]");

        // Provision set 호출 (authTokenNeedCheck: false)
        AuthV4Network.getInstance().provisionSet(false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                // Only a successful transport and response reset the download record and save the
                // device info.
                if (resultAPI.isSuccess()) {
                    AuthV4Network.ResponseProvisionSet responseProvisionSet = new AuthV4Network.ResponseProvisionSet(httpClientResponse);

                    if (responseProvisionSet.isSuccess()) {
                        // 다운로드 체크 결과 초기화
                        AuthV4Verifier.saveCheckDownloadResult(false);

                        // 성공하면은 디바이스 데이터 저장
                        AuthV4Verifier.saveDeviceInfo();
                    }
                }

                // Set whatever the outcome, and the IdP request starts next, so setup reaches
                // processSignInType even when provision/set failed.
                isExecutedAgreement = true;

                // 7. IDP 리스트 처리
                requestGetIDPList();
            }
        });

        // Immersive 모드 설정
        if (HiveActivity.getRecentActivity() == null || HiveActivity.getRecentActivity().getWindow() == null
                || HiveActivity.getRecentActivity().getWindow().getDecorView() == null) {
            // Without an activity, window or decor view, the immersive setting is skipped.
            Logger.i(AuthV4.TAG, "setSystemUiVisibility is not call.");
        } else {
            // Applied right after provision/set was sent, not after its answer.
            Android.setSystemUiVisibility(HiveActivity.getRecentActivity().getWindow().getDecorView());
        }
    }

    /**
     * Synchronized, so the flag test and reset happen as one step even if the callbacks arrive on
     * different threads.
     */
    private synchronized void processSignInType() {
        Logger.i(AuthV4.TAG, "[Setup 7. processSignInType]");
        // Runs only once both the agreement step and the IdP step have finished; an earlier caller
        // just logs.
        if (isExecutedGetIDPList && isExecutedAgreement) {
            // Reset, so the next setup has to set both again.
            isExecutedGetIDPList = false;
            isExecutedAgreement = false;

            ResultAPI resultAPI = new ResultAPI();
            boolean isAutoSignIn = false;

            String did = Property.getInstance().getValue("authv4.did");
            if (TextUtils.isEmpty(did)) {
                resultAPI = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null");
            }

            if (appProviderTypeList == null) {
                // A null list replaces a missing-did error, since the later check wins.
                resultAPI = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamProviderTypeList, "provider type list is null");
            }

            // HiveId 로그인이든 Provider 로그인이든 PlayerInfo가 null 이면 AutoSignIn 하면 안됨.
            AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
            // An absent or unreadable stored player is cleared and persisted, so it is not parsed
            // again.
            if (playerInfo == null) {
                Property.getInstance().setValue("authv4.player_info_json", "");
                Property.getInstance().writeProperties();
            } else {
                // A stored player allows AUTO sign-in; a returning device with a saved player
                // reports isAutoSignIn true.
                isAutoSignIn = true;
            }

            if (appProviderTypeList != null && appProviderTypeList.contains(AuthV4.ProviderType.GOOGLE)) {
                hasGoogleProvider = true;
            }

            // 응답
            onSetupFinish(resultAPI, isAutoSignIn, did, appProviderTypeList);
        } else { // 둘 중 하나라도 진행이 안되었다면 이쪽으로 옴.
            Logger.w(AuthV4.TAG, "processSignInType - In Progress thread" +
                            "\nisExecutedGetIDPList: " + isExecutedGetIDPList +
                            "\nisExecutedAgreement: " + isExecutedAgreement
            );
        }
    }

    /**
     * Picks a bundled terms file for the current country from a raw metadata resource and stores
     * its version and file name. On an error, both are reset to "0" and an empty string.
     */
    protected void setAgreementLocalData() {
        Logger.i(AuthV4.TAG, "[setAgreementLocalData]");

        // 현재 설정된 국가 정보를 가지고 온다
        String country = ConfigurationImpl.getInstance().getHiveCountry();
        // An empty or "UNKNOWN" configured country falls back to the device country, and then to
        // an empty string.
        if (TextUtils.isEmpty(country) || TextUtils.equals(country, "UNKNOWN"))
            country = Android.getCountry();
        if (TextUtils.isEmpty(country))
            country = "";

        // Property 정보를 가지고있지 않다면은 가지고 오게 한다.
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        // Resource name built from the company, lower-cased with Locale.US so the result does not
        // depend on the device locale.
        String metaFilePath = "hivev4_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);

        //noinspection TryFinallyCanBeTryWithResources
        try {
            inputStream = Resource.openRawResource(Configuration.getContext(), metaFilePath);

            //noinspection CharsetObjectCanBeUsed
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // Lines are concatenated without separators, which keeps JSON content intact.
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // A missing or unreadable metadata resource clears the stored version and file.
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            // Written explicitly only when autosave is off.
            if (!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if (!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
            return;
        } finally {
            // The stream is closed on every path; a close error is only printed.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 버전정보가 "version" 키로 들어있다고 가정하고 처리함
        try {
            int version;
            String fileName;
            // The metadata is an array of objects, each with a country array, a version and a file
            // name.
            JSONArray metaData = new JSONArray(builder.toString());

            for (int i = 0; i < metaData.length(); ++i) {
                JSONObject metaDataElement = metaData.getJSONObject(i);
                JSONArray countryArray = metaDataElement.getJSONArray("country");

                for (int y = 0; y < countryArray.length(); ++y) {
                    // Countries are compared ignoring case; a configured "kr" matches an entry
                    // listing "KR".
                    if (TextUtils.equals(country.toUpperCase(Locale.US), countryArray.getString(y).toUpperCase(Locale.US))) {
                        version = metaDataElement.getInt("version");
                        fileName = metaDataElement.getString("file");

                        // 파일네임이라 있어도 실제로 해당파일이 없을 수 있으니 체크
                        try {
                            // The last five characters of the file name are dropped to form the
                            // resource name, so "terms_kr.html" becomes "terms_kr". A missing
                            // resource is handled as an error.
                            if (Resource.openRawResource(Configuration.getContext(), fileName.substring(0, fileName.length() - 5)) == null)
                                throw new Exception("FileNotFoundException : " + fileName);

                            // 체크 다 한 후에 버전정보를 저장한다.
                            Property.getInstance().setValue("authv4.agreement_local_ver", String.valueOf(version));
                            Property.getInstance().setValue("authv4.agreement_local_file", fileName);
                            if (!Property.getInstance().isAutosave())
                                Property.getInstance().writeProperties(Configuration.getContext());

                            Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                            Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                            // The first country match with an existing file ends the search.
                            return;
                        } catch (Exception e) {
                            // A match whose file is missing resets the stored values, and the
                            // search goes on with the remaining entries.
                            e.printStackTrace();
                            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                            Property.getInstance().setValue("authv4.agreement_local_file", "");
                            if (!Property.getInstance().isAutosave())
                                Property.getInstance().writeProperties(Configuration.getContext());
                        }
                    }
                }

                // Logged after each metadata entry whose countries gave no usable file.
                Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");

            } // for metaData
        } catch (JSONException e) {
            // Malformed metadata resets the stored values.
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if (!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
        } catch (Exception e) {
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if (!Property.getInstance().isAutosave())
                Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    /**
     * Synchronized like the other mutating entry points, so checks and flag changes do not
     * interleave.
     */
    public synchronized void signIn(final AuthV4.ProviderType providerType, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first");

            // Check failures go through onSignInFinish, which logs them and posts them to the main
            // thread.
            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // InProgress 처리 되고 있을 때 처리한다.
        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[SignIn] Sign is already in progress");

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[SignIn] Sign is already in progress");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // The stored player decides the session rules: AUTO needs one, and every other type needs
        // none.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if (playerInfo != null && providerType != AuthV4.ProviderType.AUTO) {
            Logger.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (playerInfo == null && providerType == AuthV4.ProviderType.AUTO) {
            Logger.w(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }
        // ===============
        // [API_CALL] Start
        // ===============
        isInProgressSign = true;

        // GUEST and AUTO call the server directly; other types log in with their provider first.
        switch (providerType) {
            case GUEST:
                internalSignInGuest(fApiName, listener);
                break;
            case AUTO:
                internalSignInPlayer(fApiName, listener);
                break;
            default:
                // 내부적으로 네트워크 처리를 알아서 함
                signInProvider(fApiName, providerType, listener);
        }
    }

    private void internalSignInGuest(final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInGuest");
        // 1. authSignIn 호출 (이용제한 다이얼로그 있음)
        AuthV4Network.getInstance().authSignIn(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthSignIn responseAuthSignIn
                        = new AuthV4Network.ResponseAuthSignIn(httpClientResponse);

                // The blacklist step may show a dialog; the sign-in continues only from its
                // listener.
                responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(final ResultAPI resultApi, final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        ResultAPI result;


                        // A blacklist failure is posted straight to the listener as
                        // AuthV4NetworkErrorSigninGuest, with the step's message.
                        if (resultApi.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorSigninGuest, resultApi.getMessage());
                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                    listener.onAuthV4SignIn(result, null);
                                }
                            });
                            return;
                        }

                        // Success stores the player both on disk and in currentPlayer before
                        // onSignInFinish runs.
                        if (responseAuthSignIn.isSuccess()) {
                            // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                            String playerInfoJson = responseAuthSignIn.playerInfo.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();

                            currentPlayer = responseAuthSignIn.playerInfo;
                            result = new ResultAPI();
                        } else {
                            // A failed response clears currentPlayer and reports
                            // AuthV4ResponseFailSigninGuest with the response text.
                            currentPlayer = null;
                            result = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailSigninGuest, responseAuthSignIn.toString());
                        }

                        onSignInFinish(result, currentPlayer, fApiName, listener);
                    }
                });
            }
        });
    }

    private void internalSignInPlayer(final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInPlayer");
        AuthV4Network.getInstance().authSignInPlayer(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthSignInPlayer responseAuthSignInPlayer = new AuthV4Network.ResponseAuthSignInPlayer(httpClientResponse);
                responseAuthSignInPlayer.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI resultApi, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        ResultAPI result;

                        // Only the response decides here; the blacklist listener's result is not
                        // consulted.
                        if (responseAuthSignInPlayer.isSuccess()) {
                            // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                            String playerInfoJson = responseAuthSignInPlayer.playerInfo.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();

                            currentPlayer = responseAuthSignInPlayer.playerInfo;
                            result = new ResultAPI();
                        } else {
                            currentPlayer = null;
                            result = new ResultAPI(ResultAPI.Code.AuthV4ResponseFailSigninPlayer, responseAuthSignInPlayer.toString());
                        }

                        onSignInFinish(result, currentPlayer, fApiName, listener);
                    }
                });
            }
        });
    }

    private void signInProvider(final String fApiName, final AuthV4.ProviderType providerType, final AuthV4.AuthV4SignInListener listener) {
        // Also refuses when a player is in memory, beyond the stored player that signIn checked.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if (playerInfo != null || currentPlayer != null) {
            Logger.w(AuthV4.TAG, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.");

            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // 1. my provider 얻기
        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        // A type without a provider adapter is reported as AuthV4InvalidProviderType.
        if (provider == null) {
            String logMsg = "[signIn] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
            onSignInFinish(result, null, fApiName, listener);
        } else {
            // 2. 로그인
            provider.login(new ProviderImpl.ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI resultAPI) {
                    if (resultAPI.isSuccess()) {
                        String userId = provider.getUserId();
                        // A login without a user id cannot be sent to the server and ends as
                        // AuthV4ResponseFailProviderUserID.
                        if (TextUtils.isEmpty(userId)) {
                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "idp user id is empty.");
                            onSignInFinish(result, null, fApiName, listener);
                        } else {
                            // 3 idp 로그인
                            internalSignInProvider(provider, fApiName, listener);
                        }
                    } else {
                        // A provider login failure becomes AuthV4ResponseFailSigninProvider with
                        // the provider's message.
                        ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailSigninProvider, resultAPI.getMessage());
                        onSignInFinish(result, null, fApiName, listener);
                    }
                }
            });
        }
    }

    private void internalSignInProvider(final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInProvider");

        // Sends the type, user id and app id of the provider that just logged in.
        AuthV4Network.getInstance().authSignInIDP(provider.getMyType(),
                provider.getUserId(),
                provider.getAppId(),
                new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        final AuthV4Network.ResponseAuthSignInIDP responseAuthSignInIDP = new AuthV4Network.ResponseAuthSignInIDP(httpClientResponse);
                        responseAuthSignInIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                                // Success persists the player first, then waits for the profile
                                // upload before currentPlayer is set and the result is reported.
                                if (responseAuthSignInIDP.isSuccess()) {
                                    // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                                    String playerInfoJson = responseAuthSignInIDP.playerInfo.serialize();
                                    Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                                    Property.getInstance().writeProperties();

                                    // idp 프로필 업로드 후에 완료 시킨다.
                                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                        @Override
                                        public void onProviderUploadProfileListener(ResultAPI result) {
                                            // The upload's own result is ignored; the sign-in is
                                            // reported with the server's result.
                                            currentPlayer = responseAuthSignInIDP.playerInfo;
                                            onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                                        }
                                    });
                                } else {
                                    // On failure, currentPlayer takes whatever player the response
                                    // parsed, and onSignInFinish gets the server's result.
                                    currentPlayer = responseAuthSignInIDP.playerInfo;
                                    onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                                }
                            }
                        });
                    }
                });
    }

    public synchronized void signOut(final AuthV4.AuthV4SignOutListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first");

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first");
            onSignOutFinish(result, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[signOut] Sign is already in progress");

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[signOut] Sign is already in progress");
            onSignOutFinish(result, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        isInProgressSign = true;

        // The session is dropped before the provider logouts start, so it is gone even if a logout
        // fails.
        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();

        // Reports success once allLogout answers, whatever its result.
        ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                isInProgressSign = false;
                onSignOutFinish(new ResultAPI(), fApiName, listener);
            }
        });
    }

    public synchronized void connect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ConnectListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.");
            return;
        }

        // Checks run in this order, and the first failure is reported: setup, provider type,
        // running operation, signed-in player, existing connection.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[connect] Need AuthV4 setup first.");

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[connect] ProviderType is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[connect] ProviderType is null.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[connect] Sign is already in progress.");

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[connect] Sign is already in progress.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[connect] Need sign in first.");

            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[connect] Need sign in first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer.providerInfoData != null && currentPlayer.providerInfoData.get(providerType) != null) {
            Logger.w(AuthV4.TAG, "[connect] this provider type is already connected, disconnect first.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "[connect] this provider type is already connected, disconnect first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        // 1. my provider 얻기
        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        if (provider == null) {
            String logMsg = "[connect] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, logMsg);
            // The flag is still clear at this point; setting it false keeps it that way.
            isInProgressSign = false;

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
            onConnectFinish(result, null, fApiName, listener);
        } else {
            // Set only once an adapter exists and the provider login is about to start.
            isInProgressSign = true;

            // 2. 로그인
            provider.login(new ProviderImpl.ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        // 3 idp 로그인
                        internalConnect(provider, fApiName, listener);
                    } else {
                        // A login failure clears the flag here and reports
                        // AuthV4ResponseFailConnect with the provider's message.
                        isInProgressSign = false;

                        ResultAPI loginResult = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailConnect, result.getMessage());
                        onConnectFinish(loginResult, null, fApiName, listener);
                    }
                }
            });
        }
    }

    private void internalConnect(final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        Logger.i(AuthV4.TAG, "internalConnect");

        // Sends the type, user id and app id of the provider that just logged in.
        AuthV4Network.getInstance().authConnect(provider.getMyType(), provider.getUserId(), provider.getAppId(),
                new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        final AuthV4Network.ResponseAuthConnect responseAuthConnect = new AuthV4Network.ResponseAuthConnect(httpClientResponse);

                        responseAuthConnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                                if (responseAuthConnect.isSuccess()) {
                                    // The provider info is added to the in-memory player before
                                    // persisting, so the stored JSON includes the new link.
                                    currentPlayer.providerInfoData.put(provider.getMyType(), provider.getMyProviderInfo());

                                    // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                                    Property.getInstance().writeProperties();

                                    // idp 프로필 업로드 후에 완료 시킨다.
                                    provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                        @Override
                                        public void onProviderUploadProfileListener(ResultAPI result) {
                                            // Reported only after the profile upload answers; the
                                            // upload result is ignored.
                                            isInProgressSign = false;
                                            onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                                        }
                                    });
                                } else {
                                    ResultAPI responseResult;

                                    // The -11 result keeps its code and message and stores the
                                    // conflicting player. Other failures keep the error code but
                                    // take AuthV4ResponseFailConnect.
                                    if (responseAuthConnect.result.errorCode == -11) {    // 스위치밖에 안되는 상황.
                                        recentConflictPlayerInfo = responseAuthConnect.conflictPlayerInfo;
                                        responseResult = responseAuthConnect.result;
                                    } else {
                                        responseResult = new ResultAPI(responseAuthConnect.result.errorCode, ResultAPI.Code.AuthV4ResponseFailConnect, responseAuthConnect.result.getMessage());
                                    }
                                    isInProgressSign = false;

                                    // The conflict player, which may be null, goes to the listener
                                    // along with the result.
                                    onConnectFinish(responseResult, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                                }
                            }
                        });
                    }
                }
        );
    }

    public synchronized void disconnect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4DisconnectListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.");

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[disconnect] ProviderType is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[disconnect] ProviderType is null.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[disconnect] Sign is already in progress.");

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[disconnect] Sign is already in progress.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[disconnect] Need sign in first.");

            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[disconnect] Need sign in first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        // A provider that is not linked to the current player cannot be disconnected.
        if (currentPlayer.providerInfoData == null || currentPlayer.providerInfoData.get(providerType) == null) {
            Logger.w(AuthV4.TAG, "[disconnect] this provider type is already disconnected, connect first.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, "[disconnect] this provider type is already disconnected, connect first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        isInProgressSign = true;

        // Sends the stored user id and app id of the linked provider.
        AuthV4Network.getInstance().authDisconnect(providerType,
                currentPlayer.providerInfoData.get(providerType).providerUserId,
                currentPlayer.providerInfoData.get(providerType).providerAppId,
                new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        final AuthV4Network.ResponseAuthDisconnect responseAuthDisconnect = new AuthV4Network.ResponseAuthDisconnect(httpClientResponse);

                        responseAuthDisconnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI resultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo> arrayList) {
                                // A blacklist failure ends as AuthV4NetworkErrorDisconnect with an
                                // empty message.
                                if (resultAPI.isFailure()) {
                                    isInProgressSign = false;

                                    ResultAPI responseResult = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorDisconnect, "");
                                    onDisconnectFinish(responseResult, fApiName, listener);
                                    return;
                                }

                                if (responseAuthDisconnect.isSuccess()) {
                                    // The link is removed and persisted before the provider
                                    // logout, so the disconnect stands even if the logout fails.
                                    currentPlayer.providerInfoData.remove(providerType);

                                    // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                                    Property.getInstance().writeProperties();

                                    // 2. 로그아웃
                                    final ProviderImpl provider = ProviderImpl.getInstance(providerType);
                                    if (provider == null) {
                                        String logMsg = "[disconnect] this provider type is invalid. : " + String.valueOf(providerType);
                                        Logger.w(AuthV4.TAG, logMsg);
                                        isInProgressSign = false;

                                        ResultAPI responseResult = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
                                        onDisconnectFinish(responseResult, fApiName, listener);
                                    } else {
                                        provider.logout(new ProviderImpl.ProviderLogoutListener() {
                                            @Override
                                            public void onProviderLogoutListener(ResultAPI result) {
                                                // The server's result is reported, not the logout's.
                                                isInProgressSign = false;
                                                onDisconnectFinish(responseAuthDisconnect.result, fApiName, listener);
                                            }
                                        });
                                    }
                                } else {
                                    isInProgressSign = false;

                                    // A failed response keeps the link and reports
                                    // AuthV4ResponseFailDisconnect with the response text.
                                    ResultAPI responseResult = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailDisconnect, responseAuthDisconnect.toString());
                                    onDisconnectFinish(responseResult, fApiName, listener);
                                }
                            }
                        });


                    }
                });
    }

    /**
     * Chooses between keeping the current player (bind) and switching to the conflicting one
     * (switch), based on selectedPlayerId.
     */
    public void selectConflict(final long selectedPlayerId, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need AuthV4 setup first.");

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[selectConflict] Need AuthV4 setup first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.");

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[selectConflict] Sign is already in progress.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need sign in first.");

            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[selectConflict] Need sign in first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // A conflict must be stored and must have at least one provider entry.
        if (recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()) {
            Logger.w(AuthV4.TAG, "[selectConflict] Conflict PlayerInfo is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[selectConflict] Conflict PlayerInfo is null.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String logMsg = "[selectConflict] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;

        // The first non-null provider entry is taken as the conflicting provider.
        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        isInProgressSign = true;

        // 1. Bind 혹은 switch API 호출
        if (currentPlayer.playerId == selectedPlayerId) {
            // The selected id equals the current player's, so the conflicting provider is bound to
            // it.
            internalSelectConflictBind(conflictProviderInfo, fApiName, listener);
        } else {
            // Any other id switches to the conflicting player.
            internalSelectConflictSwitch(conflictProviderInfo, fApiName, listener);
        }
    }

    private void internalSelectConflictBind(final AuthV4.ProviderInfo conflictProviderInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSelectConflictBind");
        // Sends the conflicting provider and the conflicting player's id.
        AuthV4Network.getInstance().authSelectIDP(conflictProviderInfo.providerType,
                conflictProviderInfo.providerUserId,
                recentConflictPlayerInfo.playerId,
                new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        // A transport failure reports AuthV4NetworkErrorSelectIDP with no player.
                        if (resultAPI.isFailure()) {
                            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorSelectIDP, "");
                            onSignInFinish(result, null, fApiName, listener);
                            return;
                        }

                        final AuthV4Network.ResponseAuthSelectIDP responseAuthSelectIDP =
                                new AuthV4Network.ResponseAuthSelectIDP(httpClientResponse);

                        responseAuthSelectIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI resultApi, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                                // A blacklist failure reports AuthV4ResponseFailSelectIDP with its
                                // message.
                                if (resultApi.isFailure()) {
                                    ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailSelectIDP, resultApi.getMessage());
                                    onSignInFinish(result, null, fApiName, listener);
                                    return;
                                }

                                if (responseAuthSelectIDP.isSuccess()) {
                                    // On success the conflicting provider joins the current
                                    // player, the change is persisted, and the conflict is
                                    // cleared.
                                    currentPlayer.providerInfoData.put(conflictProviderInfo.providerType, conflictProviderInfo);

                                    // 응답을 JSON 으로 변환해서 프로퍼티에 저장한다.
                                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                                    Property.getInstance().writeProperties();

                                    recentConflictPlayerInfo = null;

                                    // idp 프로필 업로드 후에 완료 시킨다.
                                    final ProviderImpl providerImpl = ProviderImpl.getInstance(conflictProviderInfo.providerType);
                                    // With an adapter, the profile upload runs before reporting;
                                    // without one, the result is reported at once.
                                    if (providerImpl != null) {
                                        providerImpl.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                            @Override
                                            public void onProviderUploadProfileListener(ResultAPI result) {
                                                onSignInFinish(responseAuthSelectIDP.result, currentPlayer, fApiName, listener);
                                            }
                                        });
                                    } else {
                                        onSignInFinish(responseAuthSelectIDP.result, currentPlayer, fApiName, listener);
                                    }
                                } else {
                                    // A failed response reports AuthV4ResponseFailSelectIDP with
                                    // the current player attached.
                                    ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4ResponseFailSelectIDP, resultApi.getMessage());
                                    onSignInFinish(result, currentPlayer, fApiName, listener);
                                }
                            }
                        });


                    }
                }
        );
    }

    private void internalSelectConflictSwitch(final AuthV4.ProviderInfo conflictProviderInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSelectConflictSwitch");

        // 로그아웃 처리
        for (AuthV4.ProviderType type : currentPlayer.providerInfoData.keySet()) {
            // The conflicting provider stays logged in, because the sign-in below uses it.
            if (type == conflictProviderInfo.providerType)
                continue;

            ProviderImpl provider = ProviderImpl.getInstance(type);
            if (provider == null) {
                String logMsg = "[internalSelectConflictSwitch] this provider type is invalid. : " + type;
                Logger.w(AuthV4.TAG, logMsg);
                return;
            }

            // Logouts are not awaited, and their results are ignored.
            provider.logout(new ProviderImpl.ProviderLogoutListener() {
                @Override
                public void onProviderLogoutListener(ResultAPI result) {
                    // nothing to do
                }
            });
        }

        // The session and conflict are cleared before signing in again; otherwise signIn would
        // refuse with AuthV4SessionExist.
        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();
        recentConflictPlayerInfo = null;

        // Cleared because signIn rejects calls while a sign operation runs; signIn sets it again.
        isInProgressSign = false;

        // 충돌 Provider로 로그인
        signIn(conflictProviderInfo.providerType, listener);
    }

    public void resolveConflict(final AuthV4.AuthV4ResolveConflictListener listener) {
        Logger.i(AuthV4.TAG, "resolveConflict");
        Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[resolveConflict] Need AuthV4 setup first.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Sign is already in progress.");

            final ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[resolveConflict] Sign is already in progress.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Need sign in first.");

            final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[resolveConflict] Need sign in first.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.");

            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        String logMsg = "[resolveConflict] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;

        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, logMsg);

            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, logMsg);
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

        // ===============
        // [API_CALL] Start
        // ===============

        isInProgressSign = true;

        // 1. 로그아웃
        final ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
        if (conflictProvider == null) {
            String errorLogMsg = "[resolveConflict] this provider type is invalid. : " + conflictProviderType;
            Logger.w(AuthV4.TAG, errorLogMsg);
            isInProgressSign = false;

            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errorLogMsg);
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        // Success is reported whatever the logout returned, and the current player is kept.
        conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                Logger.w(AuthV4.TAG, "[resolveConflict] " + conflictProviderType + " logout: " + result);
                recentConflictPlayerInfo = null;

                isInProgressSign = false;

                final String logMsg = "[resolveConflict] " + conflictProviderType + " Success";
                Logger.w(AuthV4.TAG, logMsg);
                final ResultAPI fResult = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthV4ResolveConflict(fResult);
                    }
                });
            }
        });
    }

    public boolean isAutoSignIn() {
        return isAutoSignIn;
    }

    public AuthV4.PlayerInfo getPlayerInfo() {
        return currentPlayer;
    }

    public boolean isSetup() {
        return isSetup;
    }

    /**
     * Fetches profiles for the given ids. Needs setup, but not a signed-in player.
     */
    public void getProfile(ArrayList<Long> playerIdList, final AuthV4.AuthV4GetProfileListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null");
            return;
        }

        if (!isSetup) {
            String logMsg = "[getProfile] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, logMsg);

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, logMsg);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4GetProfile(result, null);
                }
            });
            return;
        }

        if (playerIdList == null) {
            String logMsg = "[getProfile] player id list is null.";
            Logger.w(AuthV4.TAG, logMsg);

            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidPlayeridList, logMsg);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4GetProfile(result, null);
                }
            });
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        ProfileNetwork.getInstance().getPlayer(playerIdList, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                // A transport failure reports AuthV4NetworkErrorGetProfile with no profiles.
                if (resultAPI.isFailure()) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorGetProfile, "");
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4GetProfile(result, null);
                        }
                    });
                    return;
                }

                final ProfileNetwork.ResponseGetPlayer responseGetPlayer = new ProfileNetwork.ResponseGetPlayer(httpClientResponse);

                // A failed response reports AuthV4ResponseFailGetProfile with the response's
                // result text.
                if (!responseGetPlayer.isSuccess()) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4ResponseFailGetProfile, responseGetPlayer.result.toString());
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4GetProfile(result, null);
                        }
                    });
                    return;
                }

                // 로그인 상태일 경우는 playerName, playerImageUrl 업데이트
                if (currentPlayer != null && responseGetPlayer.isSuccess() && responseGetPlayer.profileInfoList != null) {
                    for (AuthV4.ProfileInfo profileInfo : responseGetPlayer.profileInfoList) {
                        // Only the entry for the signed-in player updates and persists its name
                        // and image; the loop stops there.
                        if (currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();

                            break;
                        }
                    }
                }

                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseGetPlayer.result.toString());
                        // The response's own result and the full profile list go to the listener.
                        listener.onAuthV4GetProfile(responseGetPlayer.result, responseGetPlayer.profileInfoList);
                    }
                });
            }
        });
    }

    public void showSignIn(final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            String logMsg = "[showSignIn] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // InProgress 처리 되고 있을 때 처리한다.
        if (isInProgressSign) {
            String logMsg = "[showSignIn] Sign is already in progress";
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // The page may not open while a player is stored or signed in.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if (playerInfo != null || currentPlayer != null) {
            Logger.w(AuthV4.TAG, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.");

            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] start
        // ===============
        isInProgressSign = true;

        String did = Property.getInstance().getValue("authv4.did");

        JSONObject jsonPostData = new JSONObjectCI();

        // 저장되어 있는 agreement 가져오기
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray agreement;
        try {
            // An empty or unparsable saved consent list is sent as JSON null.
            if (TextUtils.isEmpty(agreedData))
                agreement = null;
            else
                agreement = new JSONArray(agreedData);
        } catch (Exception ignore) {
            Logger.w(AuthV4.TAG, "agreed data parse exception: " + ignore.toString());
            agreement = null;
        }

        // Post body of the sign-in page: app, device and language data plus the saved consents.
        try {
            jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            jsonPostData.put("did", AuthV4Network.checkNull(did));
            jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.8.4"));
            jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            jsonPostData.put("os", "A");
            jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonPostData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

            if (agreement != null) {
                jsonPostData.put("agreement", agreement);
            } else {
                jsonPostData.put("agreement", JSONObject.NULL);
            }
        } catch (Exception e) {
            String logMsg = "[showSignIn] invalid post data. " + e.toString();
            Logger.w(AuthV4.TAG, logMsg);
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String postData = jsonPostData.toString();
        // Shows the IdP selection page; the page answers through a scheme URL.
        AuthV4WebViewDialog authV4WebViewDialog =
                new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                        UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/idp", postData, "hive", "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                        new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                            @Override
                            public void onWebViewFinish(String select) {
                                Logger.d(AuthV4.TAG, "showSignIn scheme: " + select);

                                if (TextUtils.isEmpty(select)) {    // 응답하지 않고, 닫음.
                                    String logMsg = "[showSignIn] webView select error (canceled)";
                                    Logger.w(AuthV4.TAG, logMsg);

                                    ResultAPI result = new ResultAPI(-6, ResultAPI.Code.AuthV4InvalidSigninSelection, logMsg);
                                    onSignInFinish(result, null, fApiName, listener);
                                } else {
                                    try {
                                        Uri uri = Uri.parse(select);

                                        // The chosen provider comes in the idp query parameter. A
                                        // missing value, or one that getProviderType does not map,
                                        // is reported as a parse error.
                                        String idpId = uri.getQueryParameter("idp");
                                        AuthV4.ProviderType providerType = AuthV4.ProviderType.getProviderType(idpId);
                                        Logger.d(AuthV4.TAG, "showSignIn providerType: " + providerType);

                                        if (providerType == null)
                                            throw new Exception("provider type is null");

                                        // Cleared because signIn refuses to start while the flag
                                        // is set; signIn sets it again.
                                        isInProgressSign = false;
                                        signIn(providerType, listener);
                                    } catch (Exception e) {
                                        String logMsg = "[showSignIn] webView scheme parse error: " + select + " Exception: " + e.toString();
                                        Logger.w(AuthV4.TAG, logMsg);

                                        ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, logMsg);
                                        onSignInFinish(result, null, fApiName, listener);
                                    }
                                }
                            }

                            @Override
                            public void onReceivedError(int errorCode, String description, String failingUrl) {
                                String logMsg = "[showSignIn] webView Error : " +
                                        "errorCode : " + errorCode +
                                        " decsription : " + description +
                                        " failingURL : " + failingUrl;
                                Logger.d(AuthV4.TAG, logMsg);

                                // A page load error ends the flow as AuthV4WebviewDialogError.
                                ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, logMsg);
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        });
        authV4WebViewDialog.show();
    }

    public void showConflictSelection(Map<String, Object> currentPlayerData, Map<String, Object> conflictPlayerData,
                                      final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            String logMsg = "[showConflictSelection] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // InProgress 처리 되고 있을 때 처리한다.
        if (isInProgressSign) {
            String logMsg = "[showConflictSelection] Sign is already in progress";
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // 로그인이 되어있지 않으면 처리한다.
        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.");

            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[showConflictSelection] Need sign in first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (recentConflictPlayerInfo == null) {
            Logger.w(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[showConflictSelection] Conflict PlayerInfo is null.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        // At least one of the two player maps is needed to choose a page.
        if (currentPlayerData == null && conflictPlayerData == null) {
            Logger.w(AuthV4.TAG, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String logMsg = "[showConflictSelection] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;

        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, logMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;

        // ===============
        // [API_CALL] start
        // ===============
        isInProgressSign = true;

        String did = Property.getInstance().getValue("authv4.did");

        JSONObject jsonPostData = new JSONObjectCI();
        JSONObject jsCurrentPlayerData = null;
        JSONObject jsConflictPlayerData = null;

        try {
            if (currentPlayerData != null) {
                // player_id must be a Long. Another type throws a ClassCastException and a missing
                // key a NullPointerException; both are reported below as AuthV4JsonException.
                long currentPlayerDataPlayerId = (Long) currentPlayerData.get("player_id");

                // Each map goes to whichever side its player id names, whatever argument it came
                // in; a map that names neither player is ignored.
                if (currentPlayer.playerId == currentPlayerDataPlayerId) {
                    jsCurrentPlayerData = (JSONObject) Android.mapToJSON(currentPlayerData);
                } else if (recentConflictPlayerInfo.playerId == currentPlayerDataPlayerId) {
                    jsConflictPlayerData = (JSONObject) Android.mapToJSON(currentPlayerData);
                }
            }

            if (conflictPlayerData != null) {
                long conflictPlayerDataPlayerId = (Long) conflictPlayerData.get("player_id");

                // If both maps name the same player, this later map wins for that side.
                if (currentPlayer.playerId == conflictPlayerDataPlayerId) {
                    jsCurrentPlayerData = (JSONObject) Android.mapToJSON(conflictPlayerData);
                } else if (recentConflictPlayerInfo.playerId == conflictPlayerDataPlayerId) {
                    jsConflictPlayerData = (JSONObject) Android.mapToJSON(conflictPlayerData);
                }
            }

            jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            jsonPostData.put("did", AuthV4Network.checkNull(did));
            jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.8.4"));
            jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            jsonPostData.put("os", "A");
            jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonPostData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

            // Both sides give "bs", only the current player "bind", and only the conflicting one
            // "switch"; neither side throws.
            if (jsCurrentPlayerData != null && jsConflictPlayerData != null)
                jsonPostData.put("view_id", AuthV4Network.checkNull("bs"));
            else if (jsCurrentPlayerData != null && jsConflictPlayerData == null)
                jsonPostData.put("view_id", AuthV4Network.checkNull("bind"));
            else if (jsCurrentPlayerData == null && jsConflictPlayerData != null)
                jsonPostData.put("view_id", AuthV4Network.checkNull("switch"));
            else
                throw new Exception("currentPlayerData and conflictPlayerData are invaild.");

            // The current player's data goes first, then the conflicting player's.
            JSONArray data = new JSONArray();

            if (jsCurrentPlayerData != null)
                data.put(jsCurrentPlayerData);

            if (jsConflictPlayerData != null)
                data.put(jsConflictPlayerData);

            jsonPostData.put("data", data);
        } catch (Exception e) {
            String jsonLogMsg = "[selectLogin] invalid post data: " + e.toString();
            Logger.w(AuthV4.TAG, jsonLogMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, jsonLogMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String postData = jsonPostData.toString();
        // Shows the conflict selection page; its answer is a scheme URL with an action parameter.
        final AuthV4WebViewDialog authV4WebViewDialog =
                new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                        UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/selectidp", postData, "hive", "selectidp", AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                        new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {

                            @Override
                            public void onWebViewFinish(String select) {
                                Logger.d(AuthV4.TAG, "selectLogin scheme: " + select);

                                if (TextUtils.isEmpty(select)) {    // 응답하지 않고, 닫음.
                                    // 로그아웃
                                    final ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
                                    // Closed without an answer and no adapter for the conflicting
                                    // type: AuthV4InvalidProviderType is reported.
                                    if (conflictProvider == null) {
                                        String logMsg = "[selectLogin] this provider type is invalid. : " + String.valueOf(conflictProviderType);
                                        Logger.w(AuthV4.TAG, logMsg);

                                        ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
                                        onSignInFinish(result, null, fApiName, listener);
                                    } else {
                                        // Otherwise the conflicting provider is logged out, the
                                        // conflict dropped, and AuthV4InvalidSigninSelection
                                        // reported.
                                        conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
                                            @Override
                                            public void onProviderLogoutListener(ResultAPI result) {
                                                Logger.w(AuthV4.TAG, conflictProviderType + " logout: " + result);
                                                recentConflictPlayerInfo = null;

                                                String logMsg = "[selectLogin] webView select error (canceled)";
                                                Logger.w(AuthV4.TAG, logMsg);

                                                ResultAPI publicResult = new ResultAPI(-6, ResultAPI.Code.AuthV4InvalidSigninSelection, logMsg);
                                                onSignInFinish(publicResult, null, fApiName, listener);
                                            }
                                        });
                                    }
                                } else {
                                    try {
                                        Uri uri = Uri.parse(select);

                                        String action = uri.getQueryParameter("action");
                                        // "success" carries the chosen player id and continues in
                                        // selectConflict.
                                        if (TextUtils.equals(action, "success")) {
                                            String playerId = uri.getQueryParameter("playerid");

                                            // Cleared so that selectConflict passes its
                                            // in-progress check.
                                            isInProgressSign = false;
                                            // A missing or non-numeric playerid throws
                                            // NumberFormatException and is reported by the catch
                                            // below.
                                            selectConflict(Long.parseLong(playerId), listener);
                                        } else if (TextUtils.equals(action, "cancel")) {
                                            // 로그아웃
                                            final ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
                                            if (conflictProvider == null) {
                                                String logMsg = "[selectLogin] this provider type is invalid. : " + String.valueOf(conflictProviderType);
                                                Logger.w(AuthV4.TAG, logMsg);

                                                ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
                                                onSignInFinish(result, null, fApiName, listener);
                                            } else {
                                                // "cancel" logs out the conflicting provider, drops
                                                // the conflict and reports AuthV4CancelDialog.
                                                conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
                                                    @Override
                                                    public void onProviderLogoutListener(ResultAPI result) {
                                                        Logger.w(AuthV4.TAG, conflictProviderType + " logout: " + result);
                                                        recentConflictPlayerInfo = null;

                                                        String logMsg = "[selectLogin] webView scheme canceled";
                                                        Logger.w(AuthV4.TAG, logMsg);

                                                        ResultAPI publicResult = new ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, logMsg);
                                                        onSignInFinish(publicResult, null, fApiName, listener);
                                                    }
                                                });
                                            }
                                        } else {
                                            String logMsg = "[selectLogin] webView scheme (action) parse error: " + action;
                                            Logger.w(AuthV4.TAG, logMsg);

                                            // Any other action is a parse error.
                                            ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, logMsg);
                                            onSignInFinish(result, null, fApiName, listener);
                                        }
                                    } catch (Exception e) {
                                        String logMsg = "[selectLogin] webView scheme parse error: " + select;
                                        Logger.w(AuthV4.TAG, logMsg);

                                        ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, logMsg);
                                        onSignInFinish(result, null, fApiName, listener);
                                    }
                                }
                            }

                            @Override
                            public void onReceivedError(int errorCode, String description, String failingUrl) {
                                String logMsg = "[selectLogin] webView Error : " +
                                        "errorCode : " + errorCode +
                                        " decsription : " + description +
                                        " failingURL : " + failingUrl;
                                Logger.d(AuthV4.TAG, logMsg);

                                ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, logMsg);
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        });
        authV4WebViewDialog.show();
    }

    public void showProfile(final long playerId, final AuthV4.AuthV4ShowProfileListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            String logMsg = "[showProfile] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, logMsg);

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, logMsg);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }

        if (currentPlayer != null) {
            final AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            final String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // A signed-in HIVE player without a cached hive session fetches one first; isMe then
            // marks the player's own profile for a refresh.
            if (providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        // A transport failure reports AuthV4NetworkErrorShowProfile.
                        if (resultAPI.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorShowProfile, "");
                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                    listener.onAuthV4ShowProfile(result);
                                }
                            });
                            return;
                        }

                        MembershipNetwork.ResponseGetSession responseGetSession =
                                new MembershipNetwork.ResponseGetSession(httpClientResponse);

                        // A successful session is stored and the page opened with isMe true;
                        // otherwise the page opens with isMe false.
                        if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                            Property.getInstance().writeProperties();

                            internalShowProfile(fApiName, playerId, true, listener);
                        } else {
                            internalShowProfile(fApiName, playerId, false, listener);
                        }
                    }
                });
            } else {
                internalShowProfile(fApiName, playerId, false, listener);
            }
        } else {
            internalShowProfile(fApiName, playerId, false, listener);
        }
    }

    private void internalShowProfile(final String fApiName, final long playerId, final boolean isMe, final AuthV4.AuthV4ShowProfileListener listener) {
        // The post body and the dialog are built on the main thread.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                String did = Property.getInstance().getValue("authv4.did");
                String uid = null;
                final AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
                if (providerInfo != null) {
                    uid = providerInfo.providerUserId;
                }
                final String hiveSession = Property.getInstance().getValue("authv4.hive_session");

                // The post body adds the player id, token, HIVE uid and hive session to the common
                // fields.
                JSONObject jsonPostData = new JSONObjectCI();
                try {
                    jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
                    jsonPostData.put("did", AuthV4Network.checkNull(did));
                    jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.8.4"));
                    jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
                    jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
                    jsonPostData.put("os", "A");
                    jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
                    jsonPostData.put("country", AuthV4Network.checkNull(Android.getCountry()));
                    jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));

                    jsonPostData.put("player_id", currentPlayer.playerId);
                    jsonPostData.put("authorization", AuthV4Network.checkNull(currentPlayer.playerToken));
                    jsonPostData.put("user_id", AuthV4Network.checkNull(uid)); // uid
                    jsonPostData.put("session_key", AuthV4Network.checkNull(hiveSession));
                    jsonPostData.put("is_ingame", "Y");
                } catch (Exception e) {
                    String logMsg = "[showProfile] invalid post data. " + e.toString();
                    Logger.w(AuthV4.TAG, logMsg);

                    final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, logMsg);

                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4ShowProfile(result);
                        }
                    });
                    return;
                }

                String postData = jsonPostData.toString();
                // The URL ends with the requested player id, so player 42 opens the profile
                // information path followed by 42.
                final AuthV4WebViewDialog authV4WebViewDialog =
                        new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_WEB) + "/v4/view/profile/information/" + playerId,
                                postData, "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {

                                    @Override
                                    public void onWebViewFinish(String select) {
                                        final String logMsg = "[showProfile] webView finish: " + select;
                                        Logger.d(AuthV4.TAG, logMsg);

                                        // After viewing with a fresh session, the profile is read
                                        // again, which updates the stored name and image.
                                        if (isMe) {
                                            ArrayList<Long> playeridList = new ArrayList<>();
                                            playeridList.add(playerId);

                                            getProfile(playeridList, new AuthV4.AuthV4GetProfileListener() {
                                                @Override
                                                public void onAuthV4GetProfile(ResultAPI result, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                                                    Logger.d(AuthV4.TAG, "[showProfile] getProfile me: " + result.toString());

                                                    // Success is reported once the refresh answers,
                                                    // whatever its result.
                                                    final ResultAPI finalResult = new ResultAPI(0, ResultAPI.Code.Success, logMsg);

                                                    mainLooperHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
                                                            listener.onAuthV4ShowProfile(finalResult);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {

                                            final ResultAPI finalResult = new ResultAPI(0, ResultAPI.Code.Success, logMsg);

                                            mainLooperHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
                                                    listener.onAuthV4ShowProfile(finalResult);
                                                }
                                            });
                                        }


                                    }

                                    @Override
                                    public void onReceivedError(int errorCode, String description, String failingUrl) {
                                        String logMsg = "[showProfile] webView Error : " +
                                                "errorCode : " + errorCode +
                                                " decsription : " + description +
                                                " failingURL : " + failingUrl;
                                        Logger.d(AuthV4.TAG, logMsg);

                                        // A load error reports AuthV4WebviewDialogError.
                                        final ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, logMsg);

                                        mainLooperHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                                listener.onAuthV4ShowProfile(result);
                                            }
                                        });
                                    }
                                });
                authV4WebViewDialog.show();
            }
        });
    }

    public void showCafe(final AuthV4.AuthV4ShowCafeListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showCafe] AuthV4ShowCafeListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showCafe] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showCafe] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowCafe(result);
                }
            });
            return;
        }

        AuthV4.ProviderInfo providerInfo = null;
        if (currentPlayer != null) {
            providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
        }
        // The member session, not the hive session, decides whether a session fetch is needed.
        String member = Property.getInstance().getValue("authv4.hive_member_session");

        // Only a HIVE player without a cached member session triggers the fetch.
        if (providerInfo != null && TextUtils.isEmpty(member)) {
            MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultAPI.isFailure()) {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorShowCafe, "");
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                listener.onAuthV4ShowCafe(result);
                            }
                        });
                        return;
                    }

                    MembershipNetwork.ResponseGetSession responseGetSession =
                            new MembershipNetwork.ResponseGetSession(httpClientResponse);

                    // A session is stored only when the answer succeeds with a hive session; the
                    // page opens either way.
                    if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                        Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                        Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                        Property.getInstance().writeProperties();
                    }

                    internalShowCafe(fApiName, listener);
                }
            });
        } else {
            internalShowCafe(fApiName, listener);
        }
    }

    private void internalShowCafe(final String fApiName, final AuthV4.AuthV4ShowCafeListener listener) {
        // The page URL is built from the configured social web base plus "/cafe".
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/cafe";
        String peppermint = Property.getInstance().getValue("authv4.hive_member_session");

        // The cookie carries the member session, when present, and the v4 marker, and is handed to
        // HiveGraph.restoreCookie.
        HashMap<String, String> cookie = new HashMap<>();
        if (!TextUtils.isEmpty(peppermint))
            cookie.put("peppermint", peppermint);
        cookie.put("vid_type", "v4");
        HiveGraph.restoreCookie(cookie);

        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SocialDialog sd = new SocialDialog(url, true,
                        new SocialHive.ShowHiveDialogListener() {
                            @Override
                            public void onShowHiveDialog(ResultAPI result) {
                                // Closing the dialog reports success; the dialog's own result is
                                // not passed on.
                                final ResultAPI fResult = new ResultAPI();
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, fResult.toString());
                                listener.onAuthV4ShowCafe(fResult);
                            }
                        });
                sd.show();
            }
        });
    }

    /**
     * Follows the same steps as showCafe, but opens the inquiry page.
     */
    public void showInquiry(final AuthV4.AuthV4ShowInquiryListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowInquiry(result);
                }
            });
            return;
        }

        AuthV4.ProviderInfo providerInfo = null;
        if (currentPlayer != null) {
            providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
        }
        String member = Property.getInstance().getValue("authv4.hive_member_session");

        if (providerInfo != null && TextUtils.isEmpty(member)) {
            MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultAPI.isFailure()) {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorShowInquiry, "");
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                listener.onAuthV4ShowInquiry(result);
                            }
                        });
                        return;
                    }

                    MembershipNetwork.ResponseGetSession responseGetSession =
                            new MembershipNetwork.ResponseGetSession(httpClientResponse);

                    if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                        Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                        Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                        Property.getInstance().writeProperties();
                    }

                    internalShowInquiry(fApiName, listener);
                }
            });
        } else {
            internalShowInquiry(fApiName, listener);
        }
    }

    private void internalShowInquiry(final String fApiName, final AuthV4.AuthV4ShowInquiryListener listener) {
        // The inquiry URL is the social web base plus "/inquiry".
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/inquiry";
        String peppermint = Property.getInstance().getValue("authv4.hive_member_session");

        HashMap<String, String> cookie = new HashMap<>();
        if (!TextUtils.isEmpty(peppermint))
            cookie.put("peppermint", peppermint);
        cookie.put("vid_type", "v4");
        HiveGraph.restoreCookie(cookie);

        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SocialDialog sd = new SocialDialog(url, true,
                        new SocialHive.ShowHiveDialogListener() {
                            @Override
                            public void onShowHiveDialog(ResultAPI result) {
                                // The dialog's result is replaced by success.
                                final ResultAPI fResult = new ResultAPI();
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, fResult.toString());
                                listener.onAuthV4ShowInquiry(fResult);
                            }
                        });
                sd.show();
            }
        });
    }

    public void showTerms(final AuthV4.AuthV4ShowTermsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowTerms(result);
                }
            });
            return;
        }

        // Shows the review URL saved by provision/get; an empty value opens the dialog with an
        // empty URL.
        String reviewUrl = Property.getInstance().getValue("authv4.agreement_review_url");
        Logger.d(AuthV4.TAG, "[showTerms] reviewUrl: " + reviewUrl);

        // The dialog is created on the calling thread and shown from the main thread.
        TermsDialog dialog = new TermsDialog(HiveActivity.getRecentActivity());
        if (TextUtils.isEmpty(reviewUrl))
            reviewUrl = "";
        dialog.setUrl(reviewUrl);
        // Dismissal reports success to the listener on the main thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ResultAPI result = new ResultAPI();
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        listener.onAuthV4ShowTerms(result);
                    }
                });
            }
        });

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    public void showAdultConfirm(final AuthV4.AuthV4AdultConfirmListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showAdultConfirm] need setup first");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        // A running sign operation blocks the dialog.
        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.");

            final ResultAPI result = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn, "[selectConflict] Sign is already in progress.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need sign in first.");

            final ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[selectConflict] Need sign in first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        // Built with the context from Configuration and the signed-in player.
        final AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), currentPlayer, new Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI result) {
                // The dialog's result is passed on directly from its callback, without another
                // post.
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4AdultConfirm(result);
            }
        });

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                adultConfirmDialog.show();
            }
        });
    }

    public void checkProvider(final AuthV4.ProviderType providerType, final AuthV4.AuthV4CheckProviderListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.");

            ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first.");
            onCheckProviderFinish(result, null, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[checkProvider] ProviderType is null.");

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null.");
            onCheckProviderFinish(result, null, fApiName, listener);
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        // 1. my provider 얻기
        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        if (provider == null) {
            String logMsg = "[checkProvider] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);
            onCheckProviderFinish(result, null, fApiName, listener);
        } else {
            // 2. 로그인
            provider.login(new ProviderImpl.ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    // A failed login becomes AuthV4ResponseFailCheckProvider; both branches pass
                    // the provider's info along.
                    if (result.isFailure()) {
                        ResultAPI responseResult = new ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.getMessage());
                        onCheckProviderFinish(responseResult, provider.getMyProviderInfo(), fApiName, listener);
                    } else {
                        onCheckProviderFinish(result, provider.getMyProviderInfo(), fApiName, listener);
                    }
                }
            });
        }

    }

    public void checkMaintenance(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        AuthV4Network.getInstance().provisionMaintenance(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                // A transport failure reports AuthV4NetworkErrorCheckMaintenance without a list.
                if (resultAPI.isFailure()) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorCheckMaintenance, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }

                final AuthV4Network.ResponseProvisionMaintenance responseProvisionMaintenance =
                        new AuthV4Network.ResponseProvisionMaintenance(httpClientResponse);

                if (responseProvisionMaintenance.isSuccess()) {
                    // Dialogs are shown only when asked for and when there are notices; the
                    // listener hears after the last one is dismissed.
                    if (isShow && responseProvisionMaintenance.maintenanceInfoList != null && responseProvisionMaintenance.maintenanceInfoList.size() > 0) {
                        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                        listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                                    }
                                });
                            }
                        };

                        // Reuses the setup's dialog chain, starting at the first notice.
                        Runnable runnable = createMaintenanceRunnable(0, responseProvisionMaintenance.maintenanceInfoList, dismissListener);

                        mainLooperHandler.post(runnable);
                    } else {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                            }
                        });
                    }
                } else {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed response reports AuthV4ResponseFailCheckMaintenance
                            // together with whatever list it parsed.
                            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckMaintenance, responseProvisionMaintenance.toString());
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4Maintenance(result, responseProvisionMaintenance.maintenanceInfoList);
                        }
                    });
                }
            }
        });
    }

    public void checkBlacklist(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // ===============
        // [API_CALL] checking
        // ===============

        // listener 가 비어있다면 log를 출력한다.
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null");
            return;
        }

        // Setup 처리 되지 않았을 때 처리한다.
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first");

            final ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }

        // ===============
        // [API_CALL] Start
        // ===============

        AuthV4Network.getInstance().blacklist(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                // A transport failure reports AuthV4NetworkErrorCheckBlacklist without a list.
                if (resultAPI.isFailure()) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorCheckBlacklist, "");
                            listener.onAuthV4Maintenance(result, null);
                        }
                    });
                    return;
                }

                final AuthV4Network.ResponseBlacklist responseBlacklist =
                        new AuthV4Network.ResponseBlacklist(httpClientResponse);

                // With isShow the dialog's result is reported; without it, the response's own
                // result.
                if (isShow) {
                    responseBlacklist.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(final ResultAPI result, final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The blacklist entry, if any, is wrapped in a list of zero or
                                    // one items.
                                    ArrayList<AuthV4.AuthV4MaintenanceInfo> infoList = new ArrayList<>();

                                    if (responseBlacklist.blacklistInfo != null) {
                                        infoList.add(responseBlacklist.blacklistInfo);
                                    }

                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                                    listener.onAuthV4Maintenance(result, infoList);
                                }
                            });
                        }
                    });
                } else {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AuthV4.AuthV4MaintenanceInfo> infoList = new ArrayList<>();

                            if (responseBlacklist.blacklistInfo != null) {
                                infoList.add(responseBlacklist.blacklistInfo);
                            }

                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                            listener.onAuthV4Maintenance(responseBlacklist.result, infoList);
                        }
                    });
                }
            }
        });
    }

    /**
     * GDPR 이용자들을 서버로 부터 확인 후 GDPR 대상이면 PP를 보여줌.
     * 에러 발생시 그냥 바로 진입시킨다.
     */
    private void checkGDPRAgreement(final SimpleCallback closeListener) {
        // Requests the "GDPR" policy. A transport failure and a non-policy answer continue sign-in
        // at once.
        AuthV4Network.getInstance().getPolicy(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                if (resultAPI.isFailure()) {
                    closeListener.onClose();
                    return;
                }

                final AuthV4Network.ResponseGetPolicy responseGetPolicy = new AuthV4Network.ResponseGetPolicy(httpClientResponse);

                // 정책대상일 때와, 정책URL이 들어온 경우만 처리.
                if (!responseGetPolicy.isSuccess() || !responseGetPolicy.isPolicy || TextUtils.isEmpty(responseGetPolicy.url)) {
                    closeListener.onClose();
                } else {
                    // POST DATA 처리
                    JSONObject jsonPostData = new JSONObjectCI();
                    try {
                        // The post body holds the provider user id returned with the policy.
                        jsonPostData.put("uid", AuthV4Network.checkNull(responseGetPolicy.idpUserId));
                    } catch (Exception e) {
                        String logMsg = "[signIn] invalid post data. " + e.toString();
                        Logger.w(AuthV4.TAG, logMsg);

                        // A JSON error skips the page and continues.
                        closeListener.onClose();
                        return;
                    }

                    // WebView 띄워주자.
                    String postData = jsonPostData.toString();
                    // The policy page opens; closing it and a load error both continue sign-in.
                    AuthV4WebViewDialog authV4WebViewDialog
                            = new AuthV4WebViewDialog(
                                    HiveActivity.getRecentActivity(),
                                    responseGetPolicy.url,
                                    postData,
                                    null,
                                    null,
                                    AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                                    new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                                        @Override
                                        public void onWebViewFinish(String select) {
                                            Logger.d(AuthV4.TAG, "signIn scheme: " + select);

                                            closeListener.onClose();
                                        }

                                        @Override
                                        public void onReceivedError(int errorCode, String description, String failingUrl) {
                                            String logMsg = "[signIn] webView Error : " +
                                                    "errorCode : " + errorCode +
                                                    " decsription : " + description +
                                                    " failingURL : " + failingUrl;
                                            Logger.d(AuthV4.TAG, logMsg);

                                            closeListener.onClose();
                                        }
                                    });
                    authV4WebViewDialog.show();
                }
            }
        }, "GDPR");
    }

    /**
     * A null listener is logged and leaves the previous listener in place.
     */
    public void setProviderChangedListener(final AuthV4.AuthV4CheckProviderListener listener) {
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null");
        } else {
            checkProviderListener = listener;
        }
    }

    /**
     * Signs out, then wipes the persisted data and the in-memory state. A failed sign-out still
     * logs out every provider.
     */
    public void reset() {
        signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                if (result.isFailure()) {
                    ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {
                            // nothing to do
                        }
                    });
                }

                // Transaction info and the IAP log sender are reset before the property file is
                // deleted.
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();
                Property.getInstance().deletePropertyFile();

                // The flags, players and conflict are cleared, and appProviderTypeList becomes
                // null.
                isAutoSignIn = false;
                isSetup = false;
                isInProgressSetup = false;
                isInProgressSign = false;
                isExecutedGetIDPList = false;
                isExecutedAgreement = false;

                appProviderTypeList = null;

                currentPlayer = null;
                recentConflictPlayerInfo = null;
            }
        });
    }

    /**
     * Maps a provider's friend ids to player ids. The ids are fetched from the provider, split
     * into batches of 100, and sent one batch after another from a worker thread.
     */
    public void getProviderFriendsList(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ProviderFriendsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.");
        } else {
            if (!isSetup) {
                Logger.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.");

                ResultAPI result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.");
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        listener.onGetProviderFriendsList(result, providerType, null);
                    }
                });
            }

            // providerType Null Check
            else if (providerType == null) {
                Logger.w(AuthV4.TAG, "[getProviderFriendsList] ProviderType is null.");

                ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[getProviderFriendsList] ProviderType is null.");
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        listener.onGetProviderFriendsList(result, providerType, null);
                    }
                });
            }

            // 로그인 Null Check
            else if (currentPlayer == null) {
                Logger.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.");

                ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst, "[getProviderFriendsList] Need sign in first.");
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        listener.onGetProviderFriendsList(result, providerType, null);
                    }
                });
            }

            // Provider별로 친구 목록 구현부분 호출
            else {
                // Released by the provider callback once mUids is prepared or the fetch has
                // failed; the worker thread waits on it.
                final CountDownLatch getProviderFriendsListLatch = new CountDownLatch(1);

                final ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);

                switch (providerType) {
                    // Only FACEBOOK and VK friends are looked up.
                    case FACEBOOK:
                    case VK:
                        // Provider Friend Getting
                        providerImpl.getFriends(new ProviderImpl.ProviderFriendsListener() {
                            @Override
                            public void onProviderFriendsListener(ResultAPI result, List<String> idpUids) {
                                if (result.isSuccess()) {
                                    Logger.w(AuthV4.TAG, "Result Success........... + " + idpUids.size());
                                    // Network 요청으로 던질때 100개 씩 끊어서 던질 수 있도록 준비
                                    mUids = null;
                                    if (idpUids.size() > 0) {
                                        // One slot per started hundred; 250 ids need 250/100+1 = 3
                                        // slots.
                                        String uids[] = new String[(idpUids.size() / 100) + 1];
                                        StringBuffer uidsBuffer = new StringBuffer();

                                        int uidIdx = 0;
                                        for (int idx = 0; idx < idpUids.size(); idx++) {
                                            uidsBuffer.append(idpUids.get(idx));

                                            // 100개 단위의 마지막이나 전체의 마지막이 아닐 때에만 , 를 추가
                                            if (((idx + 1) % 100 != 0) && (idx + 1 != idpUids.size())) {
                                                uidsBuffer.append(",");
                                            }

                                            Logger.w(AuthV4.TAG, " check Buffer " + uidsBuffer.toString());

                                            // Idx 의 접근방법을 위해 1을 더해 % 100 한다.
                                            if ((((idx + 1) % 100) == 0) || ((idx + 1) == idpUids.size())) {
                                                // Stores the batch at the end of each hundred or at
                                                // the last id. With 250 ids, the slots hold ids
                                                // 1-100, 101-200 and 201-250.
                                                uids[uidIdx] = uidsBuffer.toString();
                                                Logger.w(AuthV4.TAG, " complete uids " + uidIdx + " = " + uids[uidIdx]);
                                                // A new buffer starts unless this was the last id.
                                                if (idx + 1 != idpUids.size()) {
                                                    uidIdx++;
                                                    uidsBuffer = new StringBuffer();
                                                }
                                            }
                                        }

                                        mUids = uids;
                                    } else {
                                        Logger.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.");
                                        ResultAPI res = new ResultAPI(0, ResultAPI.Code.Success, "[getProviderFriendsList] provider getFriend Friend : 0.");
                                        // Zero friends: the listener hears success with an empty
                                        // map from the provider callback, and the worker then
                                        // finds mUids null.
                                        listener.onGetProviderFriendsList(res, providerType, new HashMap<String, Long>());
                                    }

                                    // Released after mUids is set, so the worker reads the
                                    // finished array.
                                    getProviderFriendsListLatch.countDown();
                                } else {
                                    // On failure mUids is null, so the worker does nothing, and
                                    // the listener receives AuthV4ResponseFailGetFriendList.
                                    mUids = null;
                                    getProviderFriendsListLatch.countDown();
                                    Logger.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.");
                                    ResultAPI resFail = new ResultAPI(-8, ResultAPI.Code.AuthV4ResponseFailGetFriendList, "[getProviderFriendsList] provider getFriend Fail.");
                                    listener.onGetProviderFriendsList(resFail, providerType, null);
                                }
                            }
                        });

                        // 2. GetProvider
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Logger.w(AuthV4.TAG, " Wait Get Profiles..");
                                    // The worker thread blocks here until the provider callback
                                    // has answered.
                                    getProviderFriendsListLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (mUids == null) {
                                    Logger.w(AuthV4.TAG, " Get Profile mUids : NULL");
                                } else {
                                    // UID to PID
                                    final HashMap<String, Long> resultUIDtoPID = new HashMap<String, Long>();

                                    // 2.1. PlayerGetIdpUid API (비동기 요청을 순서대로 기다린다)
                                    final CountDownLatch playerGetIdpUidLatch = new CountDownLatch(mUids.length);

                                    // A per-batch latch kept in a static field of
                                    // ResponseProviderFriendsList; each request's callback counts
                                    // it down.
                                    AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);

                                    for (int uidIndex = 0; uidIndex < mUids.length; uidIndex++) {
                                        Logger.w(AuthV4.TAG, " RUN Intenal playerGetIdpUid " + uidIndex);
                                        AuthV4Network.getInstance().playerGetIdpUid(providerType, mUids[uidIndex], new HttpClient.HttpRequestListener() {
                                            @Override
                                            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                                Logger.w(AuthV4.TAG, " playerGetIdpUid Done will countdown latch");
                                                final AuthV4Network.ResponseProviderFriendsList responseProviderFriendsList = new AuthV4Network.ResponseProviderFriendsList(httpClientResponse);

                                                // Each batch's mapping is merged, and a later batch
                                                // overwrites duplicate keys.
                                                if (responseProviderFriendsList.mapIdpFromProviderUid != null) {
                                                    resultUIDtoPID.putAll(responseProviderFriendsList.mapIdpFromProviderUid);
                                                }

                                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProviderFriendsList.result.toString());
                                                // Counts toward the overall latch that is awaited
                                                // after the loop.
                                                playerGetIdpUidLatch.countDown();
                                                AuthV4Network.ResponseProviderFriendsList.loopLatch.countDown();
                                            }
                                        });

                                        try {
                                            // Waits for this batch's answer before sending the
                                            // next, so the requests run one after another.
                                            AuthV4Network.ResponseProviderFriendsList.loopLatch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // A fresh latch for the next batch.
                                        if (uidIndex < mUids.length)
                                            AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);
                                    }

                                    try {
                                        Logger.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ");
                                        // Waits until every batch has answered.
                                        playerGetIdpUidLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    final ResultAPI result = new ResultAPI();

                                    // Called on the worker thread with a default ResultAPI and the
                                    // merged map.
                                    listener.onGetProviderFriendsList(result, providerType, resultUIDtoPID);
                                }
                            }
                        }).start();
                        break;

                    // Provider types other than FACEBOOK and VK receive a default ResultAPI and a
                    // null map from this branch.
                    default:
                        Logger.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.");
                        new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.");
                        listener.onGetProviderFriendsList(new ResultAPI(), providerType, null);
                        break;
                }

                if (providerType != AuthV4.ProviderType.FACEBOOK) {
                    Logger.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.");
                    new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.");
                    listener.onGetProviderFriendsList(new ResultAPI(), providerType, null);
                }
            }
        }
    }

    /**
     * AuthV4Impl.setup() 함수 내부에서 호출되는 함수<br>
     * Setup 함수가 성공했을 때 처리할 내용들 적용
     */
    private void onSetupFinish(ResultAPI resultAPI, boolean isAutoSignIn, String did, ArrayList<AuthV4.ProviderType> providerTypeList) {
        String logMsg = "\nisAutoSignIn: " + isAutoSignIn + "\ndid: " + did + "\nproviderList: " + (providerTypeList != null ? providerTypeList.toString() : null);
        Logger.i(AuthV4.TAG, "onSetupFinish - " + logMsg);

        // Setup-success work: promotion, push, cookies and age-gate handling run before the
        // listener is called.
        if (resultAPI.isSuccess()) {
            this.isAutoSignIn = isAutoSignIn;

            PromotionImpl promotionImpl = PromotionImpl.getInstance();
            promotionImpl.initialize();

            // 연령가드 유무에 따라 푸쉬기능이 있어야 하므로 이곳에서 처리한다.
            if (!AgeGateU13.getInstance().getAgeGateU13()) {
                // 푸시 초기화
                PushImpl pushImpl = PushImpl.getInstance();
                // Push is initialized only when the U13 age gate is off.
                pushImpl.initialize(null);
            }

            HiveGraph.restoreCookie();

            // Analytics 연령가드 수행
            if (AgeGateU13.getInstance().getAgeGateU13()) {
                // Analytics is told about the age gate only when it applies.
                AnalyticsImpl.getInstance().setAgeGateU13();
            }
        }

        final ResultAPI fResultAPI = resultAPI;
        final boolean fIsAutoSignIn = isAutoSignIn;
        final String fDid = did;
        final ArrayList<AuthV4.ProviderType> fProviderTypeList = providerTypeList;

        // Posted here, and the internal listener posts again, so the caller hears two main-loop
        // turns later.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                if (internalAuthV4SetupListener != null)
                    internalAuthV4SetupListener.onAuthV4Setup(fResultAPI, fIsAutoSignIn, fDid, fProviderTypeList);
            }
        });
    }

    /**
     * AuthV4Impl.signIn() 함수 내부에서 호출되는 함수<br>
     * SignIn 함수가 모든 행동을 끝마쳤을 때 처리할 상황들 분기함
     */
    private void onSignInFinish(final ResultAPI result, final AuthV4.PlayerInfo playerInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        String logMsg = "\nresult: " + result + "\nplayerInfo: " + playerInfo;
        Logger.i(AuthV4.TAG, "onSignInFinish - " + logMsg);

        // Cleared first, so every outcome, success or failure, releases the flag.
        isInProgressSign = false;

        if (result.isSuccess()) {
            // After a successful sign-in, isAutoSignIn() reports true.
            isAutoSignIn = true;

            // Sends provision/set after sign-in; it runs alongside the steps below and is not
            // awaited.
            AuthV4Network.getInstance().provisionSet(true, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultAPI.isSuccess()) {
                        AuthV4Network.ResponseProvisionSet responseProvisionSet = new AuthV4Network.ResponseProvisionSet(httpClientResponse);

                        // On success, this player id is added to the sent list; {"7":""} becomes
                        // {"7":"","9":""} for player 9.
                        if (responseProvisionSet.isSuccess()) {
                            String savedSentPlayerList = Property.getInstance().getValue("authv4.agreement_sent_player_list");
                            JSONObject sentPlayerList;
                            try {
                                if (TextUtils.isEmpty(savedSentPlayerList)) {
                                    sentPlayerList = new JSONObject();
                                } else {
                                    sentPlayerList = new JSONObject(savedSentPlayerList);
                                }

                                sentPlayerList.put(String.valueOf(playerInfo.playerId), "");
                            } catch (Exception e) {
                                // A corrupt stored list is replaced by an empty object.
                                sentPlayerList = new JSONObject();
                            }

                            Property.getInstance().setValue("authv4.agreement_is_sent", "true");
                            Property.getInstance().setValue("authv4.agreement_sent_player_list", sentPlayerList.toString());
                            Property.getInstance().writeProperties();
                        }
                    }
                }
            });

            // Browser Cookie를 만들기 위해 memberSession을 얻어냄
            final AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            final String hiveSession = Property.getInstance().getValue("authv4.hive_session");

            // A HIVE player without a cached hive session fetches one; the profile step below does
            // not wait for it.
            if (providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
                        if (resultAPI.isFailure()) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ResultAPI fResult = new ResultAPI(-98, ResultAPI.Code.AuthV4NetworkErrorOnSignInFinish, "");
                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, fResult.toString());

                                    listener.onAuthV4SignIn(fResult, null);
                                }
                            });
                            return;
                        }

                        MembershipNetwork.ResponseGetSession responseGetSession =
                                new MembershipNetwork.ResponseGetSession(httpClientResponse);

                        // Both sessions are stored only when the answer carries a hive session.
                        if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                            Property.getInstance().writeProperties();
                        }
                    }
                });
            }

            // uploadProfile() 함수가 없이 최신 프로필을 받기위해 호출.
            ArrayList<Long> playerIdList = new ArrayList<>();
            playerIdList.add(playerInfo.playerId);

            // Refreshes the profile; its result is used only to update the stored name and image.
            getProfile(playerIdList, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI getProfileResult, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                    if (getProfileResult.isSuccess() && profileInfoList != null) {
                        // Only the first profile in the list is compared with the signed-in
                        // player.
                        AuthV4.ProfileInfo profileInfo = profileInfoList.get(0);
                        if (profileInfo != null && currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                    }

                    // 푸쉬 등록 (이미 초기화 되었으므로 토큰만 새로 요청하면 된다.)
                    final PushImpl pushImpl = PushImpl.getInstance();
                    // Only the push token is requested here; push itself was initialized in
                    // onSetupFinish when the age gate allowed it.
                    pushImpl.registerToken();

                    // 프로모션 등록
                    PromotionImpl.getInstance().setLoggedIn(true);

                    // 애널리틱스 customUserID 설정
                    AnalyticsImpl analytics = AnalyticsImpl.getInstance();
                    // Analytics receives the player id as its custom user id.
                    analytics.setCustomUserID(String.valueOf(currentPlayer.playerId));

                    AuthV4.ProviderInfo hiveProviderInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
                    // Players without a HIVE entry, or with a null HIVE user id, skip the policy
                    // check and hear the result now.
                    if (hiveProviderInfo == null || hiveProviderInfo.providerUserId == null) {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                listener.onAuthV4SignIn(result, playerInfo);
                            }
                        });
                        return;
                    }

                    // GDPR 대상 계정 처리
                    checkGDPRAgreement(new SimpleCallback() {
                        // The listener is called after the policy page closes or is skipped.
                        @Override
                        public void onClose() {
                            // 콜백 호출
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                                    listener.onAuthV4SignIn(result, playerInfo);
                                }
                            });
                        }
                    });
                }
            });
        } else if (result.code == ResultAPI.Code.AuthV4SigninFirst) {
            // An AuthV4SigninFirst result signs the player out before the original result and
            // player are reported.
            signOut(new AuthV4.AuthV4SignOutListener() {
                @Override
                public void onAuthV4SignOut(ResultAPI signOutResult) {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        } else {
            // Other failures are posted as they are.
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        }
    }

    /**
     * AuthV4Impl.signOut() 함수 내부에서 호출되는 함수<br>
     * SignOut 함수가 모든 행동을 끝마쳤을 때 처리할 상황들 분기함
     */
    private void onSignOutFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4SignOutListener listener) {
        String logMsg = "\nresult: " + result;
        Logger.i(AuthV4.TAG, "onSignOutFinish - " + logMsg);

        // Only a successful sign-out resets auto sign-in, the promotion login state and the
        // analytics user id.
        if (result.isSuccess()) {
            isAutoSignIn = false;

            PromotionImpl promotionImpl = PromotionImpl.getInstance();
            promotionImpl.setLoggedIn(false);
            AnalyticsImpl.getInstance().setCustomUserID(null);
        }

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4SignOut(result);
            }
        });
    }

    /**
     * AuthV4Impl.connect() 함수 내부에서 호출되는 함수<br>
     * Connect 함수가 모든 행동을 끝마쳤을 때 처리할 상황들 분기함
     */
    private void onConnectFinish(final ResultAPI result, final AuthV4.PlayerInfo conflictPlayer, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        String logMsg = "\nresult: " + result + "\nconflictPlayer: " + conflictPlayer;
        Logger.i(AuthV4.TAG, "onConnectFinish - " + logMsg);

        // A successful connect refreshes the profile before reporting; the profile result only
        // updates the stored name and image.
        if (result.isSuccess()) {
            // uploadProfile() 함수가 없이 최신 프로필을 받기위해 호출.
            ArrayList<Long> playerIdList = new ArrayList<>();
            playerIdList.add(currentPlayer.playerId);

            getProfile(playerIdList, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI getProfileResult, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                    if (getProfileResult.isSuccess() && profileInfoList != null) {
                        // Only the first returned profile is checked against the current player.
                        AuthV4.ProfileInfo profileInfo = profileInfoList.get(0);
                        if (profileInfo != null && currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                    }

                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4Connect(result, conflictPlayer);
                        }
                    });
                }
            });
        } else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Connect(result, conflictPlayer);
                }
            });
        }
    }

    /**
     * AuthV4Impl.disconnect() 함수 내부에서 호출되는 함수<br>
     * Disconnect 함수가 모든 행동을 끝마쳤을 때 처리할 상황들 분기함
     */
    private void onDisconnectFinish(final ResultAPI result, final String fApiName, final AuthV4.AuthV4DisconnectListener listener) {

        String logMsg = "\nresult: " + result;
        Logger.i(AuthV4.TAG, "onDisconnectFinish - " + logMsg);
        // Posts the result to the main thread, with no further steps.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4Disconnect(result);
            }
        });
    }

    /**
     * AuthV4Impl.checkProvider() 함수 내부에서 호출되는 함수<br>
     * CheckProvider 함수가 모든 행동을 끝마쳤을 때 결과를 전달함
     */
    private void onCheckProviderFinish(final ResultAPI result, final AuthV4.ProviderInfo providerInfo, final String fApiName, final AuthV4.AuthV4CheckProviderListener listener) {

        String logMsg = "\nresult: " + result + "\nproviderInfo: " + providerInfo;
        Logger.i(AuthV4.TAG, "onConnectFinish - " + logMsg);
        // Posts the result and the provider info to the main thread.
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onDeviceProviderInfo(result, providerInfo);
            }
        });
    }

    /**
     * 서버에서 불러온 IDP 리스트를 반환한다.
     *
     * @return IDP 리스트
     */
    public ArrayList<AuthV4.ProviderType> getIDPList() {
        // Returns the field itself, so callers share the list object and see null after reset.
        return this.appProviderTypeList;
    }

    /**
     * Lifecycle hooks with empty bodies.
     */
    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Replaces the stored conflict directly; null clears it.
     */
    public void setRecentConflictPlayerInfo(AuthV4.PlayerInfo recentConflictPlayerInfo) {
        this.recentConflictPlayerInfo = recentConflictPlayerInfo;
    }

    public void setFacebookPermission(List<String> permission) {
        // A null list is ignored.
        if (permission != null) {
            SocialFacebookImpl.getInstance().setPermissions(permission);
        }
    }

    /**
     * 다이얼로그 종료 시 호출되는 콜백
     */
    interface SimpleCallback {
        /**
         * Called when the policy step is over, whether or not a page was shown.
         */
        void onClose();
    }

    /**
     * One agreement from provision/get, also passed through Parcels; the parcel layout follows
     * writeToParcel.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Agreement extends DataModel implements Parcelable {
        public String did;
        public String country;
        /**
         * Together with a URL, marks the agreement for the dialog.
         */
        public boolean show;
        public ViewMode VIEWMODE;
        public String type;
        public String url;
        public String groupCode;
        public int version;
        public String reviewUrl;
        /**
         * A non-empty scheme puts the agreement in the dialog even when show is false.
         */
        public String scheme;

        public Agreement() {
            super();
        }

        public Agreement(String did, String country, boolean show, ViewMode VIEWMODE, String type, String url, String groupCode, int version, String reviewUrl, String scheme) {
            super();
            this.did = did;
            this.country = country;
            this.show = show;
            this.VIEWMODE = VIEWMODE;
            this.type = type;
            this.url = url;
            this.groupCode = groupCode;
            this.version = version;
            this.reviewUrl = reviewUrl;
            this.scheme = scheme;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(did);
            dest.writeString(country);
            // show travels as 1 or 0, and the view mode as its string value, or null when unset.
            dest.writeInt((this.show) ? 1 : 0);
            dest.writeString((this.VIEWMODE != null) ? this.VIEWMODE.getValue() : null);
            dest.writeString(type);
            dest.writeString(url);
            dest.writeString(groupCode);
            dest.writeInt(version);
            dest.writeString(reviewUrl);
            dest.writeString(scheme);
        }

        /**
         * Raw Creator that Parcelable finds by the static CREATOR name; it builds instances
         * through the Parcel constructor.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Agreement createFromParcel(Parcel source) {
                return new Agreement(source);
            }

            @Override
            public Agreement[] newArray(int size) {
                return new Agreement[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so a change must be
         * made on both sides.
         */
        private void readFromParcel(Parcel in) {
            this.did = in.readString();
            this.country = in.readString();
            // Only 1 reads as true.
            this.show = (in.readInt() == 1) ? true : false;
            // An unknown or null string gives a null view mode.
            this.VIEWMODE = (ViewMode.getViewMode(in.readString()));
            this.type = in.readString();
            this.url = in.readString();
            this.groupCode = in.readString();
            this.version = in.readInt();
            this.reviewUrl = in.readString();
            this.scheme = in.readString();
        }

        /**
         * Constructor to be used when re-contructing object from a parcel
         *
         * @param in incomming parcel container
         */
        public Agreement(Parcel in) {
            readFromParcel(in);
        }

        public enum ViewMode {
            REQUIRE("require"),
            OPTION("option");

            private String value;

            ViewMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return this.value;
            }

            /**
             * Lookup from string value to constant, filled once by the static block below.
             */
            private static HashMap<String, ViewMode> map = new HashMap<String, ViewMode>();

            /**
             * Returns null for keys that are not a known value.
             */
            public static ViewMode getViewMode(String key) {
                return map.get(key);
            }

            static {
                for (ViewMode viewMode : ViewMode.values()) {
                    map.put(viewMode.value, viewMode);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Agreement : \n")
                    .append("  did: ").append(did).append("\n")
                    .append("  country: ").append(country).append("\n")
                    .append("  show: ").append(show).append("\n")
                    .append("  VIEWMODE: ").append(VIEWMODE).append("\n")
                    .append("  type: ").append(type).append("\n")
                    .append("  url: ").append(url).append("\n")
                    .append("  groupCode: ").append(groupCode).append("\n")
                    .append("  version: ").append(version).append("\n")
                    .append("  reviewUrl: ").append(reviewUrl).append("\n")
                    .append("  scheme: ").append(scheme).append("\n");
            return builder.toString();
        }
    }

    /**
     * Account summary returned by getAccountV4, adding the version marker and the uid session to
     * the base account.
     */
    public static class AccountV4 extends Auth.Account {
        /**
         * "v1", "v4" or null, depending on which API getAccountV4 found ready.
         */
        public String vidType = null;
        public String uidSession = null;
    }
}
