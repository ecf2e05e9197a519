/*
 * Adapts the VK Android SDK to the provider interface through a lazily created singleton that
 * initializes the SDK once and keeps the current access token, user id and app id in static fields
 * and providerInfo. Login parks the caller's listener in a static field and refuses a second login
 * while it is set. The result comes straight from wakeUpSession when a session can be restored, or
 * otherwise from onResult after the SDK's login screen returns; either path reports to the parked
 * listener and then clears it. Logout uses the same parked-listener scheme. Every result reaches
 * listeners through toMainThread or mainThreadHandler, except the precondition failures in
 * getFriends.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderVKImpl extends ProviderImpl {
    /**
     * Singleton for double-checked locking; volatile so a thread that sees it non-null also sees
     * the fully constructed instance.
     */
    private static volatile ProviderVKImpl providerVKImpl = null;
    /**
     * Raw token string returned by getUserToken; null until a token arrives, and set back to null
     * on logout or when the tracker sees the token removed.
     */
    private static String mAccessToken = null;
    /**
     * Configured app id, stored only when SDK initialization produced an instance.
     */
    private static String mVKAppId;
    /**
     * A non-null value is the only sign that initialization succeeded; isVKSdkInitialized tests
     * it, and login, logout and getFriends refuse to run without it.
     */
    private static VKSdk vksdk = null;

    /**
     * Non-null while a login is pending, so that onResult can find the caller after the SDK's
     * login screen; logout also refuses to start while it is set.
     */
    private static ProviderLoginListener providerLoginListener;
    /**
     * Non-null from the start of a logout until its posted result has run.
     */
    private static ProviderLogoutListener providerLogoutListener;

    /**
     * Probes the classpath by loading the SDK class by name; a ClassNotFoundException is caught
     * and yields false, so callers can run without the library.
     */
    public static boolean checkLibrary() {
        boolean ret = false;

        try {
            Class.forName("com.vk.sdk.VKSdk");
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns null when the SDK class is absent, so every caller must check for null; the probe
     * runs again on each call.
     */
    public static com.galvivo.impl.Provider.ProviderVKImpl getInstance() {
        if (checkLibrary() == false) {
            return null;
        } else {
            if (providerVKImpl == null)
            {
                synchronized (com.galvivo.impl.Provider.ProviderVKImpl.class)
                {
                    // The second check inside the lock stops two threads that both saw null from
                    // each creating an instance.
                    if(providerVKImpl == null)
                    {
                        providerVKImpl = new com.galvivo.impl.Provider.ProviderVKImpl();
                    }
                }
            }

            return providerVKImpl;
        }
    }

    /**
     * Starts token tracking first and then initializes the SDK; when initialization fails, the
     * instance still exists but reports itself as not initialized.
     */
    private ProviderVKImpl() {
        super(AuthV4.ProviderType.VK);

        // Keeps the static token and providerInfo in step with the SDK's current token: a null new
        // token clears all three values, and any other token copies its string, its user id and
        // the configured app id.
        VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                com.galvivo.base.Logger.i("VK", "onVKAccessTokenChanged");
                if (newToken == null) {
                    Logger.i("VK", "onVKAccessTokenChanged : newToken not null");
                    mAccessToken = null;
                    providerInfo.providerUserId  = null;
                    providerInfo.providerAppId = null;
                } else {
                    mAccessToken = newToken.accessToken;
                    providerInfo.providerUserId = newToken.userId;
                    providerInfo.providerAppId = Configuration.getVKAppId();
                }
            }
        };

        vkAccessTokenTracker.startTracking();

        try {
            String strVKAppId = Configuration.getVKAppId();
            // The configured id must parse as an int, e.g. "123" gives 123; a null or non-numeric
            // value throws, the catch below logs it, and vksdk stays null.
            int vkAppId = Integer.valueOf(strVKAppId);
            vksdk = VKSdk.customInitialize(Configuration.getContext(), vkAppId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isVKSdkInitialized() == true) {
            mVKAppId = Configuration.getVKAppId();
        }
    }

    private void setProviderLoginListener(ProviderLoginListener loginListener) {
        providerLoginListener = loginListener;
    }

    private void  setProviderLogoutListener(ProviderLogoutListener logoutListener) {
        providerLogoutListener = logoutListener;
    }


    /**
     * Checks initialization and any pending login, parks the listener, then tries to restore a
     * saved session; each path except LoggedOut reports to the listener and clears it.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        if (isVKSdkInitialized() == false) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, "");
            toMainThread(result, listener);
            return;
        }

        // A pending login is left untouched; only the new caller is told a login or logout is in
        // progress.
        if (providerLoginListener != null) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKInProgressLoginLogout, "");
            toMainThread(result, listener);
            return;
        }

        // Parked before any asynchronous work so that the wakeUpSession callbacks and onResult can
        // report to it.
        setProviderLoginListener(listener);

        Context context = Configuration.getContext();
        // When the context is not an Activity, nothing is started; a failure is sent and the
        // parked listener is cleared.
        if (context instanceof Activity) {
            final Activity activity = (Activity)context;

            // wakeUpSession decides the path: LoggedIn finishes here, while LoggedOut opens the
            // SDK login screen and the outcome then arrives through onResult.
            VKSdk.wakeUpSession(activity, new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState res) {
                    switch (res) {
                        case LoggedIn:
                        {
                            Logger.i("VK", "wakeUpSession's onResult : LoggedIn");
                            ResultAPI result;
                            VKAccessToken accessToken = VKAccessToken.currentToken();
                            // A LoggedIn state with no usable token is still reported as a failed
                            // login, so callers never get success without a token.
                            if (accessToken != null && accessToken.accessToken != null) {
                                mAccessToken = accessToken.accessToken;
                                providerInfo.providerUserId = accessToken.userId;
                                providerInfo.providerAppId = Configuration.getVKAppId();

                                result = new ResultAPI();
                            } else {
                                String strMsg = "wakeUpSession's onResult : LoggedIn. " +
                                        "but AccessToken is invalid.";
                                result = new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin,
                                        strMsg);
                            }
                            toMainThread(result, listener);
                            // Cleared after reporting so the next login or logout is no longer
                            // refused as in progress.
                            setProviderLoginListener(null);
                            break;
                        }

                        case LoggedOut:
                            Logger.i("VK", "wakeUpSession's onResult : LoggedOut");
                            // Requests the friends, wall, email and offline scopes; the listener
                            // stays parked, and the login only completes when the host forwards
                            // the activity result to onResult.
                            VKSdk.login(activity, "friends", "wall", "email", "offline");
                            break;

                        // Pending settles no session here, so like Unknown it fails the login and
                        // clears the parked listener.
                        case Pending:
                        case Unknown:
                        {
                            String strMsg = "wakeUpSession's onResult : " + res;
                            Logger.i("VK", strMsg);

                            ResultAPI result = new ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    strMsg);
                            toMainThread(result, listener);
                            setProviderLoginListener(null);
                            break;
                        }

                        // Reached only by a login state not named in the cases above; it fails the
                        // login in the same way.
                        default:
                        {
                            String strMsg = "wakeUpSession's onResult : default";
                            Logger.i("VK", strMsg);

                            ResultAPI result = new ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    strMsg);
                            toMainThread(result, listener);
                            setProviderLoginListener(null);
                            break;
                        }
                    }

                }

                // Known SDK error codes replace the detailed message with a short label, while any
                // other code keeps the text with code, message and reason; every error fails the
                // login and clears the parked listener.
                @Override
                public void onError(VKError error) {
                    Logger.i("VK", "wakeUpSession's onError");
                    String strMsg = "VK Unknown Error. Might be http error. " +
                            "errorCode : " + error.errorCode
                            + ", errorMessage : " + error.errorMessage
                            + ", errorReason : " + error.errorReason;

                    switch (error.errorCode) {
                        case VKError.VK_CANCELED:
                            strMsg = "VK USER CANCELED";
                            break;
                        case VKError.VK_API_ERROR:
                            strMsg = "VK API ERROR";
                            break;
                        case VKError.VK_REQUEST_NOT_PREPARED:
                            strMsg = "VK REQUEST NOT PREPARED";
                            break;
                        case VKError.VK_JSON_FAILED:
                            strMsg = "VK JSON FAILED";
                            break;
                        case VKError.VK_REQUEST_HTTP_FAILED:
                            strMsg = "VK REQUEST HTTP FAILED : ";
                            break;
                    }

                    ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin, strMsg);
                    toMainThread(result, listener);
                    setProviderLoginListener(null);
                }
            });

            // Logs the signing-certificate fingerprint of this package after the session request
            // has been issued.
            String [] fingerprints = VKUtil.getCertificateFingerprint(Configuration.getContext(), Android.getPackageName(Configuration.getContext()));
            Logger.i("VK", "fingerprints = " + fingerprints[0]);
        } else {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin,
                    "[Provider VK] login requires an Activity context.");
            toMainThread(result, listener);
            setProviderLoginListener(null);
        }
    }

    /**
     * Refuses while a login or another logout is pending; otherwise it parks the listener, ends
     * any SDK session and posts the result.
     */
    @Override
    protected void logout(final ProviderLogoutListener listener) {
        if (isVKSdkInitialized() == false) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, "");
            toMainThread(result, listener);
            return;
        }

        if (providerLoginListener != null) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKInProgressLoginLogout, "");
            toMainThread(result, listener);
            return;
        }

        if (providerLogoutListener != null) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKInProgressLoginLogout, "");
            toMainThread(result, listener);
            return;
        }

        providerLogoutListener = listener;
        setProviderLogoutListener(listener);

        // Local state is cleared synchronously, right after the SDK logout, so getUserToken
        // returns null before the listener hears of success.
        if (VKSdk.isLoggedIn()) {
            VKSdk.logout();

            providerInfo.providerUserId = null;
            providerInfo.providerAppId  = null;
            isLoggedIn = false;
            mAccessToken = null;

            // The logout listener is cleared only inside the posted runnable, so a logout
            // requested before it runs is refused as in progress.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d(AuthV4.TAG, "[Provider VK] logout success.");
                    ResultAPI result = new ResultAPI();
                    toMainThread(result, listener);
                    setProviderLogoutListener(null);
                }
            });
        } else {
            // With no SDK session nothing is changed, and the caller gets a logout failure on the
            // main thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String strMsg = "[Provider VK] NOT logged in.";
                    Logger.d(AuthV4.TAG, strMsg);
                    ResultAPI result = new ResultAPI(-8, ResultAPI.Code.AuthV4VKResponseFailLogout, strMsg);
                    toMainThread(result, listener);
                    setProviderLogoutListener(null);
                }
            });
        }
    }

    /**
     * Variant with no listener: the profile is still fetched and uploaded, but no result is
     * reported.
     */
    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    /**
     * Fetches the user's photo_100 and nickname with users.get, parses the reply on the main
     * thread and passes both values to ProfileNetwork; the listener, when present, hears the
     * outcome of that upload, or the VK request failure.
     */
    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        VKParameters parameters = new VKParameters();
        parameters.put("fields", "photo_100, nickname");
        VKRequest request = VKApi.users().get(parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse vkResponse) {
                super.onComplete(vkResponse);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonResult = vkResponse.json;

                        String strPictureURL = null;
                        String strNickname = null;

                        try {
                            JSONArray jsonArray = jsonResult.getJSONArray("response");

                            int arraySize = jsonArray.length();
                            // Each element overwrites both values, so the last user in the array
                            // wins; for a single-user reply these are the current user's fields.
                            for (int i = 0; i < arraySize; i++) {
                                JSONObject resp = jsonArray.getJSONObject(i);

                                strPictureURL = resp.getString("photo_100");
                                strNickname = resp.getString("nickname");
                            }
                        } catch (JSONException e) {
                            // A parse failure does not stop the upload; it goes ahead with
                            // whatever was read, which may be null.
                            e.printStackTrace();
                        }

                        ProfileNetwork.getInstance().upload(AuthV4.ProviderType.VK, strPictureURL, strNickname, new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse httpClientResponse) {
                                // An upload failure is reported as a network error with its own
                                // code, separate from the VK response failures below.
                                if (result.isSuccess()) {
                                    if (listener != null) {
                                        listener.onProviderUploadProfileListener(new ResultAPI());
                                    }
                                } else {
                                    if (listener != null) {
                                        String strMsg = "[Provider VK] uploadProfile Failed.";
                                        listener.onProviderUploadProfileListener(new ResultAPI(
                                                -98,
                                                ResultAPI.Code.AuthV4VKNetworkErrorUploadProfile,
                                                strMsg));

                                    }
                                }
                            }
                        });
                    }
                });
            }

            // Each failed attempt that the SDK reports is forwarded to the listener as an upload
            // failure.
            @Override
            public void attemptFailed(VKRequest request, final int attemptNumber, final int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(
                                    -99,
                                    ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                    "[Provider VK] attemptFailed"));
                        }
                    }
                });
            }

            // The message is built on the callback thread, before posting, so the runnable
            // captures only the final string.
            @Override
            public void onError(VKError error) {
                super.onError(error);
                final String errorMessage = "[Provider VK] errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProviderUploadProfileListener(new ResultAPI(
                                    -6,
                                    ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                    errorMessage));
                        }
                    }
                });

            }

            // Progress updates are not results, so the listener is not called here.
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
        });

    }

    /**
     * Precondition failures call the listener directly on the calling thread; results from the
     * request are posted to the main thread, each time with a non-null list.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        if (isVKSdkInitialized() == false) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, "");
            listener.onProviderFriendsListener(result, null);
            return;
        }

        if (VKSdk.isLoggedIn() == false) {
            ResultAPI result = new ResultAPI(ResultAPI.Code.AuthV4VKInvalidSession, "");
            listener.onProviderFriendsListener(result, null);
            return;
        }

        Logger.w(AuthV4.TAG, "[getFriends] VK is not supported provider.");


        // Fields requested for each friend; only the id is read from the reply.
        final String param_fields = "uid, first_name, last_name, lists, contacts, education";

        VKParameters parameters = new VKParameters();
        parameters.put("fields", param_fields);
        parameters.put("count", "100931731455");
        VKRequest request = VKApi.friends().get(parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                final List<String> uidList = new ArrayList<>();

                JSONObject jsonResult = response.json;
                JSONArray jsonArray = null;

                JSONObject jsonResponse = null;
                int count = 0;
                boolean parseFailed = false;
                try {
                    // Expects a reply shaped like {"response":{"count":N,"items":[...]}}; a
                    // missing object or count marks the parse as failed and leaves count at zero.
                    jsonResponse = jsonResult.getJSONObject("response");
                    count = jsonResponse.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                    parseFailed = true;
                }

                // A count of zero leaves jsonArray null, so an empty list is posted; a missing
                // "response", "count" or "items" is reported as a failure.
                if (count > 0) {
                    try {
                        jsonArray = jsonResponse.getJSONArray("items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        parseFailed = true;
                    }
                }

                // Items are read only when the array length matches the reported count; a mismatch
                // is reported as a failure.
                if (jsonArray != null && jsonArray.length() != count) {
                    parseFailed = true;
                } else if (jsonArray != null) {
                    // Each item is either an object carrying "id" or a bare integer; e.g. count 2
                    // with items [5, {"id":7}] gives the list "5", "7".
                    for (int i = 0; i < count; i++) {
                        try {
                            Object obj = jsonArray.get(i);

                            String strUid = null;
                            if (obj instanceof JSONObject) {
                                int uid = ((JSONObject)obj).getInt("id");
                                strUid = String.valueOf(uid);
                            } else if (obj instanceof Integer) {
                                int uid = (Integer)obj;
                                strUid = String.valueOf(uid);
                            } else {
                                int uid = (Integer)obj;
                                strUid = String.valueOf(uid);
                            }
                            // A single item that fails to parse marks the whole reply as failed,
                            // but the loop still continues through the remaining items.
                            uidList.add(strUid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            parseFailed = true;
                        }
                    }
                }

                // Success is reported only when the whole reply was parsed; any parsing failure is
                // reported as a failure with an empty list.
                final boolean failed = parseFailed;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failed) {
                            listener.onProviderFriendsListener(new ResultAPI(-8,
                                    ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                    "[Provider VK friends.get] invalid response"), new ArrayList<String>());
                        } else {
                            listener.onProviderFriendsListener(new ResultAPI(), uidList);
                        }
                    }
                });
                    }

                    // A failed attempt reports failure with an empty list, never null.
                    @Override
                    public void attemptFailed(VKRequest request, final int attemptNumber, final int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(new ResultAPI(-8,
                                ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                "[Provider VK friends.get] attemptFailed"), new ArrayList<String>());
                    }
                });
                    }

                    // The error text keeps the SDK's code, message and reason, and is built before
                    // posting to the main thread.
                    @Override
                    public void onError(final VKError error) {
                super.onError(error);

                final String errorMessage = "[Provider VK friends.get] errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(new ResultAPI(-8,
                                ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                errorMessage), new ArrayList<String>());
                    }
                });
                    }

                    // As with uploadProfile, progress updates are not reported to the listener.
                    @Override
                    public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
                    }
                }
        );
    }

    /**
     * Offers the activity result to the VK SDK first; when the SDK handles it, its callbacks
     * finish the pending login, and any other result goes to the superclass.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        Logger.i("VK", "onActivityResult - onResult.");
                        // Stores the same three values as the token tracker and the LoggedIn path,
                        // so getUserToken works right after login.
                        mAccessToken = res.accessToken;
                        providerInfo.providerUserId = res.userId;
                        providerInfo.providerAppId = Configuration.getVKAppId();

                        // Reports to the parked listener, not to a caller argument, then clears it
                        // so a new login may start.
                        toMainThread(new ResultAPI(), providerLoginListener);
                        setProviderLoginListener(null);
                    }

                    @Override
                    public void onError(VKError error) {
                        Logger.i("VK", "onActivityResult - onError. error : " + error.toString());
                        ResultAPI result;
                        String strMsg = "VK Unknown Error. Might be http error. " +
                                "errorCode : " + error.errorCode
                                + ", errorMessage : " + error.errorMessage
                                + ", errorReason : " + error.errorReason;

                        // A user cancel maps to AuthV4VKCancelLogin and every other error to
                        // AuthV4VKFailLogin; only the default branch keeps the detailed message.
                        switch (error.errorCode) {
                            case VKError.VK_CANCELED:
                                strMsg = "VK USER CANCELED";
                                 result = new ResultAPI(
                                        ResultAPI.Code.AuthV4VKCancelLogin, strMsg);
                                break;
                            case VKError.VK_API_ERROR:
                                strMsg = "VK API ERROR";
                                result = new ResultAPI(
                                        ResultAPI.Code.AuthV4VKFailLogin, strMsg);
                                break;
                            case VKError.VK_REQUEST_NOT_PREPARED:
                                strMsg = "VK REQUEST NOT PREPARED";
                                result = new ResultAPI(
                                        ResultAPI.Code.AuthV4VKFailLogin, strMsg);
                                break;
                            case VKError.VK_JSON_FAILED:
                                strMsg = "VK JSON FAILED";
                                result =  new ResultAPI(
                                        ResultAPI.Code.AuthV4VKFailLogin, strMsg);
                                break;
                            case VKError.VK_REQUEST_HTTP_FAILED:
                                strMsg = "VK REQUEST HTTP FAILED : ";
                                result = new ResultAPI(
                                        ResultAPI.Code.AuthV4VKFailLogin, strMsg);
                                break;
                            default:
                                result = new ResultAPI(
                                        -6,
                                        ResultAPI.Code.AuthV4VKFailLogin,
                                        strMsg);
                                break;
                        }

                        // Every error path ends here, so the parked listener is always cleared
                        // after an error.
                        toMainThread(result, providerLoginListener);
                        setProviderLoginListener(null);
                    }
                })) return;
        super.onResult(requestCode, resultCode, data);
    }

    /**
     * Tests only that the SDK instance exists, not whether a session is open.
     */
    private static boolean isVKSdkInitialized() {
        if (vksdk == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the token kept by the tracker, login and onResult paths; null when no session token
     * has been seen.
     */
    @Override
    public String getUserToken() {
        return mAccessToken;
    }
}
