/*
 * Wraps the QQ SDK as an AuthV4 login provider. getInstance builds a single instance only when the
 * SDK class can be loaded. The constructor reads the QQ app id, creates the shared Tencent client
 * and one login callback. login either starts an SDK login or reuses a valid session. The SDK's
 * results must reach that callback through onResult, and it then updates providerInfo, isLoggedIn
 * and the access token and reports to the static listener. uploadProfile fetches the QQ user info
 * and sends its photo URL and nickname to ProfileNetwork, and every public operation first checks
 * that the Tencent client exists.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ Oauth
 */
public class ProviderQQImpl extends ProviderImpl {
    /**
     * Declared volatile so the double-checked creation in getInstance never hands out a partly
     * built instance to another thread.
     */
    private static volatile ProviderQQImpl providerQQImpl = null;
    /**
     * Shared Tencent client; null means the SDK was never set up, which isQQSdkInitialized reports
     * and every operation checks first.
     */
    public static Tencent mTencent;
    /**
     * Replaced by a new UserInfo on each uploadProfile call.
     */
    public static UserInfo mUserInfo;
    /**
     * Filled from Configuration in the constructor and set back to null if the Tencent client
     * could not be created.
     */
    public static String mQQAppId;
    /**
     * Written on a successful login callback or on the valid-session path of login, and returned
     * by getUserToken.
     */
    private static String mAccessToken = null;
    /**
     * Created only in the constructor, and only when the client was built there; the same object
     * is given to mTencent.login and to Tencent.onActivityResultData.
     */
    IUiListener loginListener = null;
    /**
     * Static and written by login, so the callbacks of loginListener always report to whichever
     * listener the latest login call stored.
     */
    public static ProviderLoginListener listener;

    /**
     * Returns null instead of throwing when the QQ SDK is not on the classpath, so callers must
     * handle a null provider.
     */
    public static ProviderQQImpl getInstance() {
        // check module exist
        try {
            // A ClassNotFoundException (or any other exception) here means the SDK is absent.
            Class.forName("com.tencent.tauth.Tencent");
        } catch (Exception e){
            return null;
        }

        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both constructing it.
        if(providerQQImpl == null) {
            synchronized (ProviderQQImpl.class) {
                if(providerQQImpl == null) {
                    providerQQImpl = new ProviderQQImpl ();
                }
            }
        }
        return providerQQImpl;
    }

    private ProviderQQImpl() {
        super(AuthV4.ProviderType.QQ);

        //AppId check
        mQQAppId = Configuration.getQQAppId();

        // With no app id this only logs; mTencent stays null, so later login, logout and
        // uploadProfile calls report AuthV4QQNotInitialized.
        if (TextUtils.isEmpty(mQQAppId)) {
            String logMsg = "[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml";

            Logger.i(logMsg);

        } else if ( mTencent == null ) {
            try {
                // Built from the app id and the context held by Configuration; a thrown exception
                // leaves mTencent null and is only printed.
                mTencent = Tencent.createInstance(mQQAppId, Configuration.getContext());

                loginListener = new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        boolean isSuccess = false;
                        String openid = "";
                        try {
                            JSONObject jsonObject = (JSONObject) response;
                            // A "ret" of 0 marks success, and any other value marks failure. If
                            // "ret" is missing, the JSONException is caught below and isSuccess
                            // stays false.
                            if(jsonObject.getInt("ret") == 0 ){
                                isSuccess = true;
                            } else{
                                isSuccess = false;
                            }
                            // openid and access_token are read only after "ret"; the openid
                            // becomes the provider user id below.
                            openid = jsonObject.getString("openid");
                            mAccessToken = jsonObject.getString("access_token");

                        }catch(JSONException e){
                            e.printStackTrace();
                        }

                        if (isSuccess) {
                            String logMsg = "[Provider QQ] login succeeded\nplayerId: " + openid;
                            Logger.d(AuthV4.TAG, logMsg);

                            // Records who is logged in for the base provider before the success
                            // result is sent.
                            providerInfo.providerUserId = openid;
                            providerInfo.providerAppId = Configuration.getQQAppId();

                            isLoggedIn = true;
                            // Success is reported to the static listener with code 0.
                            toMainThread(new ResultAPI(0, ResultAPI.Code.Success, logMsg), listener);
                        } else {
                            String logMsg = "[Provider QQ] login Failed";
                            Logger.d(AuthV4.TAG, logMsg);

                            // Failure is reported with -8 and AuthV4QQResponseFailLogin, and the
                            // login state is left unchanged.
                            toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailLogin, logMsg), listener);

                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        // Unlike a failed response in onComplete, an SDK error also clears the
                        // stored user and app id and marks the provider logged out.
                        String logMsg = "[Provider QQ] login Failed\n" + uiError.errorMessage;
                        Logger.w(AuthV4.TAG, logMsg);

                        // set & reset LoginStatus
                        providerInfo.providerUserId = null;
                        providerInfo.providerAppId = null;
                        isLoggedIn = false;

                        toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailLogin, logMsg), listener);
                    }

                    @Override
                    public void onCancel() {
                        // set & reset LoginStatus
                        providerInfo.providerUserId = null;
                        providerInfo.providerAppId = null;
                        isLoggedIn = false;

                        // Cancellation uses -6 and AuthV4QQCancelLogin, so callers can tell it
                        // apart from the -8 failures.
                        toMainThread(new ResultAPI(-6, ResultAPI.Code.AuthV4QQCancelLogin, "Canceled."), listener);
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Covers the case where createInstance threw or returned null: a failure is reported
            // and the app id is cleared.
            if (!isQQSdkInitialized()) {
                toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailLogin, "Canceled."), listener);
                mQQAppId = null;
            }
        }
    }

    @Override
    protected void login(ProviderLoginListener listener) {
        Logger.d(AuthV4.TAG, "[Provider QQ] Login");

        // Without the Tencent client the listener is told AuthV4QQNotInitialized at once, and the
        // listener is not stored.
        if (!isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderLoginListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }

        // Writes the static field, which is the listener that loginListener's callbacks report to
        // once the SDK answers.
        this.listener = listener;

        // If a valid session already exists, no login call is made and the stored listener is
        // told of success with the current session.
        if (!mTencent.isSessionValid()) {
            // Configuration.getContext() must be an Activity at this point, or the cast throws
            // ClassCastException. The SDK's answer comes back through onResult.
            mTencent.login((Activity)Configuration.getContext(), "get_user_info", loginListener);
        } else {
            String logMsg = "[Provider QQ] login succeeded\nplayerId: " + mTencent.getOpenId();
            Logger.d(AuthV4.TAG, logMsg);

            // The token and openid come straight from the SDK's current session instead of a login
            // response.
            mAccessToken = mTencent.getAccessToken();
            providerInfo.providerUserId = mTencent.getOpenId();
            providerInfo.providerAppId = Configuration.getQQAppId();

            isLoggedIn = true;
            toMainThread(new ResultAPI(0, ResultAPI.Code.Success, logMsg), listener);
        }
    }

    @Override
    protected void logout(final ProviderLogoutListener listener) {
        Logger.d(AuthV4.TAG, "[Provider QQ] logout");

        // Same not-initialized guard as login, reported through the logout listener.
        if (!isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderLogoutListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }

        // Only a valid session is logged out; the SDK logout runs and local state is cleared
        // before the result is posted.
        if(mTencent.isSessionValid()) {
            mTencent.logout(Configuration.getContext());

            // set & reset LoginStatus
            providerInfo.providerUserId = null;
            providerInfo.providerAppId = null;
            isLoggedIn = false;

            // The result is posted through mainThreadHandler, so the listener is called after
            // logout returns rather than during it.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String logMsg = "[Provider QQ] logout success.";
                    Logger.d(AuthV4.TAG, logMsg);

                    toMainThread(new ResultAPI(), listener);
                }
            });
        } else {
            // Logging out with no valid session is reported as a failure (-8,
            // AuthV4QQResponseFailLogout), and state is left as it was.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String logMsg = "[Provider QQ] NOT logged in.";
                    Logger.d(AuthV4.TAG, logMsg);

                    toMainThread(new ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailLogout, logMsg), listener);
                }
            });
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // QQ SDK login / API request codes
        if (requestCode == 11101 || requestCode == 10102) {
            // Hands the activity result to the SDK, which then calls onComplete, onError or
            // onCancel on loginListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

        // The base class sees every result, including the QQ ones handled above.
        super.onResult(requestCode, resultCode, data);
    }

    @Override
    protected void uploadProfile() {
        // Same upload with no listener, so the outcome is only logged.
        uploadProfile(null);
    }

    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        // Like login and logout, nothing is requested when the client is missing.
        if (!isQQSdkInitialized()) {
            if (listener != null) {
                listener.onProviderUploadProfileListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            }
            return;
        }

        // The UserInfo request uses the QQ token of the client's current session.
        mUserInfo = new UserInfo(Configuration.getContext(), mTencent.getQQToken());
        if(mUserInfo == null) {
            if(listener != null)
                listener.onProviderUploadProfileListener(new ResultAPI(-8,
                        ResultAPI.Code.AuthV4QQResponseFailUploadProfile, new StringBuilder("[ProviderQQ] UserInfo is null").toString()));
        }

        // Asynchronous request. Each callback posts to the main thread before calling the
        // listener, so the listener always runs there.
        mUserInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(final Object response) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuccess = false;
                        boolean hasProfileImageUrl = false;
                        JSONObject json = (JSONObject)response;

                        try {
                            // As in login, "ret" of 0 is the success test for the user-info
                            // response.
                            if(json.getInt("ret") == 0 ){
                                isSuccess = true;
                            } else{
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String msg = new StringBuilder("[ProviderQQ] Failed to upload profile. ").append(e.toString()).toString();

                            if (listener != null) {
                                listener.onProviderUploadProfileListener(new ResultAPI(
                                        -8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, msg));
                            }
                        }

                        if(isSuccess) {
                            // A profile is uploaded only when the response has "figureurl".
                            // Without it the message branch below runs, even when "ret" was 0.
                            if(json.has("figureurl")) {
                                hasProfileImageUrl = true;
                            } else {
                                hasProfileImageUrl = false;
                            }
                        }

                        if (isSuccess && hasProfileImageUrl) {
                            try {
                                // The photo comes from "figureurl_qq_2" rather than "figureurl". A
                                // missing key or missing "nickname" lands in the catch below with
                                // -8.
                                String photoUrl = json.getString("figureurl_qq_2");
                                String displayName = json.getString("nickname");
                                ProfileNetwork.getInstance().upload(AuthV4.ProviderType.QQ, photoUrl, displayName, new HttpClient.HttpRequestListener() {
                                    @Override
                                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                        // A failed HTTP result is replaced by -98 with
                                        // AuthV4QQNetworkErrorUploadProfile. A successful one is
                                        // passed on unchanged.
                                        if (resultApi.isFailure()) {
                                            ResultAPI ret = new ResultAPI(-98, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, "");

                                            Logger.d("[Provider Facebook] uploadProfile: " + ret);
                                            if(listener != null) listener.onProviderUploadProfileListener(ret);

                                        } else {
                                            Logger.d("[Provider QQ] uploadProfile: " + resultApi);
                                            if(listener != null)listener.onProviderUploadProfileListener(resultApi);

                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (listener != null) {
                                    listener.onProviderUploadProfileListener(new ResultAPI(
                                            -8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, e.toString()));
                                }
                            }
                        } else {
                            String msg;

                            try {
                                // The failure text is the response's "msg" field, or the exception
                                // text when that field is missing.
                                msg = json.getString("msg");
                            } catch (JSONException e) {
                                msg = e.toString();
                            }

                            if (listener != null) {
                                listener.onProviderUploadProfileListener(new ResultAPI(
                                        -8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, msg));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final UiError uiError) {
                // SDK errors are reported as network errors carrying the SDK's message.
                Logger.w("[Provider QQ] uploadProfile failed.");

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(
                                    -8, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, uiError.errorMessage));
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancellation gets its own code, AuthV4QQCancelUploadProfile, still with -8.
                Logger.w("[Provider QQ] uploadProfile cancled.");

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(
                                    -8, ResultAPI.Code.AuthV4QQCancelUploadProfile, "[Provider QQ] uploadProfile cancled."));
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getUserToken() {
        // null until a login has succeeded.
        return mAccessToken;
    }

    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        // QQ offers no friends list here. The listener always gets -2 with
        // AuthV4ProviderNotSupportGetFriends and a null list, posted to the main thread.
        Logger.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.");

        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(
                            new ResultAPI (-2,
                                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                                    "[getFriends] QQ is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Check whether the QQ sdk module is available
     *
     * @return Initialised ? true: false
     */
    private static boolean isQQSdkInitialized() {
        // Only checks that the client exists, not whether a session is valid.
        return (mTencent != null);
    }
}
