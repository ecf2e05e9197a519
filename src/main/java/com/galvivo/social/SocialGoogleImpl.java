/*
 * Google sign-in for the SDK, kept as one eager singleton with static client state. getMyProfile
 * answers from the stored GoogleSignInAccount when the client is connected; otherwise it runs
 * connect and calls itself again on success. connect builds a thread that creates or reuses the
 * GoogleApiClient and opens the sign-in screen through a HiveUiActivity hosting a HostedRequest.
 * The connection callbacks finish the flow. requestSocialConnect and isAuthorized turn these
 * results into JSON strings for a SocialRequestListener. The Property key "social.pgs.retry_count"
 * is reset on connect and on disconnect, and raised when the user cancels a connection resolution.
 */
package com.galvivo.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.base.Property;
import com.galvivo.ui.HiveUiActivity;
import com.galvivo.ui.OnActivityLifecycle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialGoogleImpl
{
    /**
     * Package-visible so ServerFlagRequestListener logs under the same tag.
     */
    static final String TAG = SocialGoogleImpl.class.getSimpleName();

    static private final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();
//////////////////////////////////////////////////////////////////////
////////////////////////SocialGoogle Connect/////////////////////////////
//////////////////////////////////////////////////////////////////////
    public static SocialGoogleImpl getInstance()
    {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl()
    {}


    /**
     * Null means the next connect builds a new client with fresh callbacks. disconnect, a
     * cancelled profile request and most errors set it back to null.
     */
    private static GoogleApiClient googleApiClient;
    /**
     * Set from the sign-in activity result and cleared on sign-out. getMyProfile treats null as a
     * failed sign-in.
     */
    private static GoogleSignInAccount googleSignInAccount;
    /**
     * True from launching the sign-in activity until its result arrives.
     */
    private static volatile boolean isSignInInProgress;


    /**
     * Always returns 0; the outcome arrives only through the listener. Only the not-initialized
     * branch checks the listener for null.
     */
    public int getMyProfile(final SocialProfileGoogleListener listener)
    {
        // Each call needs Auth initialized or AuthV4 set up; otherwise the listener gets
        // SocialGoogleNotInitialized and nothing else runs.
        if(!AuthImpl.INSTANCE.isInitialize() && !AuthV4Impl.INSTANCE.isSetup())
        {
            if(listener != null)
            {
                listener.onProfile(new ResultAPI(-7, ResultAPI.Code.SocialGoogleNotInitialized, ""), null);
            }
        }
        else
        {
            if(this.isConnected())
            {
                ArrayList<SocialGoogle.ProfileGoogle> profileGoogleArrayList = new ArrayList<SocialGoogle.ProfileGoogle>();
                SocialGoogle.ProfileGoogle profile = new SocialGoogle.ProfileGoogle();
                if (googleSignInAccount != null)
                {
                    profile.userId = googleSignInAccount.getId();
                    profile.email = googleSignInAccount.getEmail();
                    profile.displayName = googleSignInAccount.getDisplayName();
                    // A missing photo becomes "" so the profile field is never null.
                    profile.profileImageUrl = googleSignInAccount.getPhotoUrl() == null?"":googleSignInAccount.getPhotoUrl().toString();
                    profileGoogleArrayList.add(profile);
                    listener.onProfile(new ResultAPI(),profileGoogleArrayList);
                }
                else
                {
                    // Connected without an account means the sign-in result held none. disconnect
                    // drops the client and zeroes the retry count, so the next call starts over.
                    disconnect();
                    listener.onProfile(new ResultAPI(-6, ResultAPI.Code.SocialGoogleResponseFailGetProfile,"User Canceled"),null);
                }
            }
            else
            {
                // Example: on the first call the client is not connected, so connect runs. Its
                // onSuccess re-enters getMyProfile, which now finds the client connected and reads
                // the account.
                connect(new StatusCallback() {
                    @Override
                    public void onSuccess() {
                        getMyProfile(listener);
                    }

                    @Override
                    public void onCancel() {
                        listener.onProfile(new ResultAPI(-6, ResultAPI.Code.SocialGoogleCancelGetProfile, ""), null);
                        // Dropping the client makes the next attempt build a new one instead of
                        // reporting it as in progress.
                        googleApiClient = null;
                    }

                    @Override
                    public void onError(ResultAPI result) {
                        listener.onProfile(result, null);
                        // The client is kept when another sign-in or connection is still running,
                        // so an in-progress error does not discard the attempt that is under way.
                        if (!isSignInInProgress && (googleApiClient == null || !googleApiClient.isConnecting()))
                            googleApiClient = null;
                    }
                });
            }
        }
        return 0;
    }

    /**
     * The listener is never called.
     */
    public int getFriends(SocialProfileGoogleListener listener)
    {
        //do Nothing for not support Google.
        return 0;
    }

    /**
     * social/connect: signs in when needed and answers with the profile (uid, email, screen_name,
     * picture) as JSON, or "" when that failed.
     */
    public int requestSocialConnect(final SocialGoogle.SocialRequestListener listener)
    {
        return getMyProfile(new SocialProfileGoogleListener() {
            @Override
            public void onProfile(ResultAPI result, ArrayList<SocialGoogle.ProfileGoogle> profileFriends) {
                String data = "";
                // Any failure, or an empty list, yields "" as data while result still carries the
                // error code.
                if (result.isSuccess() && profileFriends != null && !profileFriends.isEmpty()) {
                    SocialGoogle.ProfileGoogle profile = profileFriends.get(0);
                    try {
                        data = new JSONObject().put("uid", profile.userId).put("email", profile.email)
                                .put("screen_name", profile.displayName).put("picture", profile.profileImageUrl).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener.onComplete(result, data);
            }
        });
    }

    /**
     * social/is_authorized: is_authorized is 1 while signed in, else 0.
     */
    public int isAuthorized(final SocialGoogle.SocialRequestListener listener)
    {
        // Answers synchronously with a success result. Only "is_authorized" depends on state.
        JSONObject data = new JSONObject();
        try {
            data.put("service", "googleplus").put("type", "social/is_authorized").put("error_code", 0)
                    .put("is_authorized", isConnected() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onComplete(new ResultAPI(), data.toString());
        return 0;
    }

    public interface SocialProfileGoogleListener
    {
        /**
         * profileFriends is null whenever result is a failure, and holds the one signed-in profile
         * on success.
         */
        void onProfile(ResultAPI result, ArrayList<SocialGoogle.ProfileGoogle> profileFriends);
    }

    /**
     * A screen that answers through onActivityResult, opened from a HiveUiActivity hosting it; the
     * host closes once the result is in. request() opens the screen and returns false when it could
     * not.
     */
    private abstract static class HostedRequest extends OnActivityLifecycle
    {
        abstract boolean request(Activity activity);

        abstract void onResult(int requestCode, int resultCode, Intent data);

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState)
        {
            if (!request(activity))
            {
                // A request that could not open its screen gets no activity result, so the host is
                // closed here.
                activity.finish();
            }
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
        {
            // The host is finished before the result is handled, so every path of onResult starts
            // with the host closing.
            activity.finish();
            onResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the main looper because connect's thread and other callers may be off the main
     * thread. The most recent activity serves as the parent.
     */
    private static void launch(final HostedRequest request)
    {
        new Handler(Looper.getMainLooper()).post(() -> HiveUiActivity.Companion.launch(HiveActivity.getRecentActivity(), request));
    }

    interface StatusCallback
    {
        public void onSuccess();
        public void onCancel();
        public void onError(ResultAPI result);
    }

    /**
     * Both the retry check and the connection callbacks read and write "social.pgs.retry_count".
     * The thread is built here but started only if updateServerFlag allows it.
     */
    private void connect(final StatusCallback callback)
    {
        // The connection callbacks below capture the callback of the call that built the client. A
        // later call that reuses the client launches sign-in, but onConnected still answers that
        // earlier callback.
        LoggerImpl.INSTANCE.i(TAG, "connect()");

        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Only the first attempt builds the client; later attempts reuse it unless it is
                // still signing in or connecting, in which case the caller gets an in-progress error.
                if(googleApiClient == null)
                {
                    Context context = Configuration.getContext();

                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

                    googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                            {
                                @Override
                                public void onConnected(Bundle bundle)
                                {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnected( " + bundle + " )");
                                    // A successful connection zeroes the retry count and saves it
                                    // at once, so the limit counts consecutive failures only.
                                    Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0), Property.PropertySaveOption.SaveEmptyString);
                                    Property.getInstance().writeProperties();

                                    callback.onSuccess();
                                }

                                @Override
                                public void onConnectionSuspended(int cause)
                                {
                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionSuspended( " + cause + " )");
                                    // On suspension the client reconnects without reporting
                                    // anything to the caller.
                                    googleApiClient.connect(2);
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                // Lives as long as this listener, which means as long as the
                                // client. It stops a second resolution screen from opening while
                                // one is pending.
                                private boolean isIntentInProgress;

                                @Override
                                public void onConnectionFailed(final ConnectionResult connectionResult) {

                                    LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : " + connectionResult.toString());

                                    if (isIntentInProgress) {
                                        LoggerImpl.INSTANCE.i(TAG, "onConnectionFailed : IntentInProgrssing");
                                    } else if (!isIntentInProgress && connectionResult.hasResolution()) {


                                        class GooglePlayService_ConnectionFailedListener extends HostedRequest {

                                            final int RC_SIGN_IN = 19000;
                                            @Override
                                            boolean request(final Activity activity) {
                                                try {
                                                    // The flag is set before the screen starts. If
                                                    // starting throws, the flag is cleared, a reconnect
                                                    // is tried and false closes the host.
                                                    isIntentInProgress = true;
                                                    connectionResult.startResolutionForResult(activity, RC_SIGN_IN);
                                                } catch (Exception e) {
                                                    isIntentInProgress = false;
                                                    googleApiClient.connect(2);
                                                    return false;
                                                }
                                                return true;
                                            }

                                            @Override
                                            void onResult(int requestCode, int resultCode, Intent data) {
                                                isIntentInProgress = false;
                                                // On RESULT_OK only a reconnect is started. The
                                                // caller hears of success later through onConnected.
                                                if(resultCode == Activity.RESULT_OK)
                                                {
                                                    try {
                                                        if(googleApiClient == null)
                                                        {
                                                            throw new NullPointerException("googleApiClient is null");
                                                        }
                                                        if(!googleApiClient.isConnected())
                                                            googleApiClient.connect(2);
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        e.printStackTrace();
                                                        callback.onError(new ResultAPI(-99, ResultAPI.Code.SocialGoogleResponseFailConnect,e.getMessage()));

                                                    }
                                                }
                                                else if(resultCode == Activity.RESULT_CANCELED)
                                                {
                                                    // Example: a stored "2" becomes "3". The count
                                                    // climbs to 256 at most, since 256 is no longer at
                                                    // or below 255. connect compares this count against
                                                    // maxRetryPGS.
                                                    int retryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                                                    if (retryPGS <= 255)
                                                        retryPGS++;
                                                    Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(retryPGS), Property.PropertySaveOption.SaveEmptyString);

                                                    Property.getInstance().writeProperties();

                                                    callback.onCancel();
                                                }
                                                else
                                                {
                                                    callback.onError(new ResultAPI(-99, ResultAPI.Code.SocialGoogleResponseFailConnect, "resultCode : " + String.valueOf(resultCode)));
                                                }
                                            }
                                        }

                                        launch(new GooglePlayService_ConnectionFailedListener());
                                    } else {
                                        final int errorCode = connectionResult.getErrorCode();

                                        // Only missing, outdated or disabled Play services get a
                                        // recovery dialog. Any other error without a resolution
                                        // fails at once.
                                        if (errorCode == ConnectionResult.SERVICE_MISSING ||
                                                errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                                                errorCode == ConnectionResult.SERVICE_DISABLED)
                                        {
                                            class GooglePlayService_ErrorResolution extends HostedRequest
                                            {
                                                final int RC_ERROR_RESOLVE = 19001;

                                                @Override
                                                boolean request(final Activity activity)
                                                {
                                                    GooglePlayServicesUtil.getErrorDialog(errorCode, activity, RC_ERROR_RESOLVE, new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {

                                                            // No activity result follows a dialog cancel, so the host closes here.
                                                            activity.finish();
                                                            callback.onError(new ResultAPI(-2, ResultAPI.Code.SocialGoogleCancelConnect, connectionResult.toString()));
                                                        }
                                                    }).show();
                                                    // The dialog's result arrives through the host's
                                                    // onActivityResult with RC_ERROR_RESOLVE.
                                                    return true;
                                                }

                                                @Override
                                                void onResult(int requestCode, int resultCode, Intent data)
                                                {
                                                    LoggerImpl.INSTANCE.i(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + data);

                                                    if(resultCode == Activity.RESULT_OK)
                                                    {
                                                        try {
                                                            if (googleApiClient == null) {
                                                                throw new NullPointerException("googleApiClient is null");
                                                            }
                                                            if (!googleApiClient.isConnected()) {
                                                                googleApiClient.connect(2);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            callback.onError(new ResultAPI(-99, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Any result other than RESULT_OK counts as a failed
                                                        // recovery.
                                                        callback.onError(new ResultAPI(-2, ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                                    }
                                                }
                                            }

                                        launch(new GooglePlayService_ErrorResolution());
                                        } else {
                                            callback.onError(new ResultAPI(-2, ResultAPI.Code.SocialGoogleResponseFailConnect, connectionResult.toString()));
                                        }
                                    }
                                }
                            })
                            .build();
                }
                else if (googleApiClient.isConnecting() || isSignInInProgress)
                {
                    callback.onError(new ResultAPI(-3, ResultAPI.Code.SocialGoogleInProgressConnect, ""));
                    return;
                }

                //sign in through the Google sign-in activity
                class GooglePlayService_Connect extends HostedRequest
                {
                    final int RC_CONNECT = 24535323;

                    @Override
                    void onResult(int requestCode, int resultCode, Intent data)
                    {
                        // Cleared first so the in-progress state ends even when reading the result
                        // throws.
                        isSignInInProgress = false;
                        try {
                            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                            // When sign-in is cancelled or fails, the account comes back null and
                            // connect still runs. getMyProfile then finds no account, disconnects
                            // and reports "User Canceled".
                            googleSignInAccount = result.getSignInAccount();

                            if (googleApiClient == null)
                            {
                                throw new NullPointerException("googleApiClient is null");
                            }

                            googleApiClient.connect(2);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            callback.onError(new ResultAPI(-99, ResultAPI.Code.SocialGoogleResponseFailConnect, e.getMessage()));
                        }
                    }

                    @Override
                    boolean request(final Activity activity)
                    {
                        // The intent comes from the current client, so this needs the client built
                        // or reused above.
                        Intent connectIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        activity.startActivityForResult(connectIntent, RC_CONNECT);
                        return true;
                    }
                }


                // Set before the launch is posted, so a concurrent connect sees the sign-in as in
                // progress from this point.
                isSignInInProgress = true;
                launch(new GooglePlayService_Connect());
            }
        }, "connect");

        //start the connect thread only while the retry count is below the limit
        updateServerFlag(new ServerAllowCallback()
        {
            @Override
            public void allow(final int maxRetryPGS)
            {
                // Example: with a limit of 3 and a stored count of 3, the caller gets "Over retry
                // 3time". disconnect then resets the count to 0, so the next call tries again.
                int retryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                if (retryPGS >= maxRetryPGS)
                {
                    String errMsg = "Over retry " + String.valueOf(maxRetryPGS) + "time";
                    callback.onError(new ResultAPI(-2, ResultAPI.Code.SocialGoogleResponseFailConnect, errMsg));
                    disconnect();
                }
                else
                {
                    LoggerImpl.INSTANCE.i(TAG, "PGS Login Try " + retryPGS + " / " + maxRetryPGS);
                    // Sign-in work runs on this new thread, not on the thread that called allow.
                    connectThread.start();
                }
            }

            @Override
            public void disallow(ResultAPI result)
            {
                // The thread is never started in this case.
                callback.onError(result);
            }
        });
    }

    public boolean isConnected()
    {
        // False while no client exists, including after disconnect.
        return (googleApiClient == null) ? false : googleApiClient.isConnected();
    }

    public void disconnect()
    {
        // Sign-out runs only on a connected client whose sign-in API is connected, and its
        // exceptions are only logged. The client is nulled and the retry count zeroed in every
        // case.
        if (this.isConnected())
        {
            try {
                if(googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API))
                {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    googleSignInAccount = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            googleApiClient.disconnect();
        }
        googleApiClient = null;
        Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0), Property.PropertySaveOption.SaveEmptyString);
        Property.getInstance().writeProperties();
    }

    public String getPlayerName()
    {
        // "" rather than null when nobody is signed in.
        return googleSignInAccount != null ? googleSignInAccount.getDisplayName() : "";
    }

    public String getPlayerId()
    {
        // Always returns null.
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    ////////////////////// PGS login allowance ///////////////////////////
    //////////////////////////////////////////////////////////////////////
    interface ServerAllowCallback
    {
        /**
         * Receives the number of attempts allowed before connect refuses to start sign-in.
         */
        void allow(final int maxRetryPGS);
        void disallow(ResultAPI result);
    }

    /**
     * Answers synchronously, so connect's allow runs on the caller's thread before connect
     * returns.
     */
    private void updateServerFlag(final ServerAllowCallback callback)
    {
        // login is always allowed, with a retry limit of 3
        callback.allow(3);
    }
}
