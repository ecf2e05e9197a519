/*
 * Connects the app's authentication layer to Google Sign-In and Play Games through a lazily
 * created singleton that owns one GoogleApiClient. Sign-in starts in connect, which launches the
 * sign-in screen under a random request code. The outcome returns through onResult or the client
 * callbacks, and notifyListener passes it on the main thread to whichever GoogleSignInListener is
 * pending, with the internal one armed in onStart taking precedence. login and logout wrap those
 * listeners to update providerInfo and isLoggedIn and report a ResultAPI. Achievement and
 * leaderboard calls act at once when the Games API is connected, and otherwise log in first and
 * act only on success.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.security.SecureRandom;

/**
 * Implements both client callback interfaces, so the GoogleApiClient built in the constructor
 * reports connection success, suspension and failure back to this one instance.
 */
public class ProviderGoogleImpl extends ProviderImpl implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile ProviderGoogleImpl providerGoogleImpl = null;
    /**
     * These start as distinct negative values, and each launch replaces its field with a fresh
     * random code in 0..65499; onResult matches incoming codes against these static fields, so
     * only the latest launch of each kind is recognised.
     */
    private static int mRequestCodeSignIn = -1;
    private static int mRequestCodeAchievement = -2;
    private static int mRequestCodeLeaderboards = -3;
    private static int mRequestCodeVideoRecording = -4;
    private static int mRequestCodeErrorResoving = -5;
    /**
     * Listener supplied by connect or disconnect; it is overwritten by the next call and cleared
     * after it receives a notification, unless the internal listener took that notification.
     */
    private GoogleSignInListener mListener;
    /**
     * Set only in onStart; while non-null it receives notifications instead of mListener and is
     * cleared after one.
     */
    private GoogleSignInListener mInternalListener;
    /**
     * Account from the last successful sign-in result; it supplies the id, display name, id token
     * and photo URL used elsewhere, and nothing here clears it.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution screen or error dialog is showing, so onConnectionFailed does not
     * start a second one; it is kept across activity recreation through the saved instance state.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Set by connect and disconnect and cleared in onDestroy; the lifecycle hooks touch the client
     * only while it is set.
     */
    private boolean mSignInClicked = false;
    /**
     * Receives the result when the achievements screen closes or fails to open; showAchievements
     * replaces it on every call.
     */
    private ProviderGoogle.GoogleAchievementsListener googleAchievementsListener;
    private ProviderGoogle.GoogleLeaderboardsListener googleLeaderboardsListener;

    /**
     * Private so instances come only from getInstance; it builds the client but does not connect
     * it.
     */
    private ProviderGoogleImpl() {
        super(AuthV4.ProviderType.GOOGLE);
        Logger.i("GoogleSignIn : Create the Google Api Client with access to Games");

        // google server client id
        String google_server_client_id = "";
        // Xml 에 지정된 id 값을 사용하는 경우.
        google_server_client_id = Resource.getString(Configuration.getContext(), "google_server_client_id");
        // Xml 에 지정된 id 값이 없으면 서버로부터 얻은 값을 사용.
        if (google_server_client_id == null || google_server_client_id.isEmpty()) {
            // Whichever id is chosen goes to requestIdToken below, so the token from getUserToken
            // is issued for that server client id.
            google_server_client_id = ConfigurationImpl.getInstance().getGoogleServerClientID();
        }

        // Starts from the games sign-in defaults and also asks for email, account id, basic
        // profile and an id token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(google_server_client_id)
                .build();

        // Popups are anchored to the content view of the most recent activity at construction, so
        // an activity must already exist when getInstance is first called.
        mGoogleApiClient = new GoogleApiClient.Builder(Configuration.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .setViewForPopups(HiveActivity.getRecentActivity().findViewById(android.R.id.content))
                .build();
    }

    /**
     * The first call builds the client, so it needs the configuration context and a recent
     * activity to be ready.
     */
    public static ProviderGoogleImpl getInstance() {
        if (providerGoogleImpl == null) {
            synchronized (ProviderGoogleImpl.class) {
                if (providerGoogleImpl == null) {
                    providerGoogleImpl = new ProviderGoogleImpl();
                }
            }
        }
        return providerGoogleImpl;
    }

    /**
     * Sign-in is asynchronous; success stores the account id as providerUserId and marks the
     * provider logged in, while failure clears both and reports code -8 with
     * AuthV4GoogleResponseFailLogin.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        Logger.d(AuthV4.TAG, "[Provider Google] Login");

        this.connect(new GoogleSignInListener() {
            @Override
            public void onSignInSucceeded(String userId, String userName) {
                String logMsg = "[Provider Google] Connect succeeded"
                        + "\nplayerId: " + userId
                        + "\nplayerName: " + userName
                        ;
                Logger.d(AuthV4.TAG, logMsg);
                // userId comes from the stored account, so it is null when onConnected reports
                // success before any sign-in result has stored an account.
                ProviderGoogleImpl.this.providerInfo.providerUserId = userId;
                ProviderGoogleImpl.this.isLoggedIn = true;

                ResultAPI resultAPI = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                toMainThread(resultAPI, listener);
            }

            @Override
            public void onSignInFailed() {
                String logMsg = "[Provider Google] Connect Failed";
                Logger.w(AuthV4.TAG, logMsg);
                ProviderGoogleImpl.this.providerInfo.providerUserId = null;
                ProviderGoogleImpl.this.isLoggedIn = false;

                ResultAPI resultAPI = new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLogin, logMsg);
                toMainThread(resultAPI, listener);
            }
        });
    }

    /**
     * disconnect decides its outcome right away, but the result is still posted; both branches
     * leave the provider logged out, and only the ResultAPI differs.
     */
    @Override
    protected void logout(final ProviderLogoutListener listener) {
        Logger.d(AuthV4.TAG, "[Provider Google] logout");
        this.disconnect(new GoogleSignInListener() {
            @Override
            public void onSignInSucceeded(String userId, String userName) {
                // The id and name logged here still come from the stored account, which disconnect
                // does not clear, so they describe the account just signed out.
                String logMsg = "[Provider Google] Disconnect succeeded"
                        + "\nplayerId: " + userId
                        + "\nplayerName: " + userName
                        ;
                Logger.d(AuthV4.TAG, logMsg);
                ProviderGoogleImpl.this.providerInfo.providerUserId = null;
                ProviderGoogleImpl.this.isLoggedIn = false;

                ResultAPI resultAPI = new ResultAPI(0, ResultAPI.Code.Success, logMsg);
                toMainThread(resultAPI, listener);
            }

            @Override
            public void onSignInFailed() {
                String logMsg = "[Provider Google] Disconnect Failed";
                Logger.w(AuthV4.TAG, logMsg);
                ProviderGoogleImpl.this.providerInfo.providerUserId = null;
                ProviderGoogleImpl.this.isLoggedIn = false;

                ResultAPI resultAPI = new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLogout, logMsg);
                toMainThread(resultAPI, listener);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag only when saved state exists; a fresh start begins as not resolving.
        mResolvingConnectionFailure = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingConnectionFailure);
    }

    /**
     * Does nothing until connect or disconnect has run at least once, so the client is not
     * connected just because an activity started.
     */
    @Override
    protected void onStart() {
        Logger.i("GoogleSignIn : onActivityStart");
        super.onStart();

        if (mSignInClicked) {
            // Assigned before the branch below, so on either path the next notification goes to
            // this listener rather than to mListener.
            mInternalListener = new GoogleSignInListener() {
                @Override
                public void onSignInSucceeded(String userId, String userName) {
                    Logger.i("GoogleSignIn : notifyChangedProviderInfo - "
                            + "\ncurrentUserId : " + ProviderGoogleImpl.this.getUserId()
                            + "\n deviceUserId : " + userId + "\n"
                    );

                    // Reports a change only when an id was already held and differs; with a stored
                    // "A" and a device account "B", providerUserId becomes B and
                    // notifyChangedProviderInfo runs, while an empty stored id leaves everything
                    // unchanged.
                    if (!TextUtils.isEmpty(ProviderGoogleImpl.this.getUserId()) && !TextUtils.equals(ProviderGoogleImpl.this.getUserId(), userId)) {
                        ProviderGoogleImpl.this.providerInfo.providerUserId = userId;
                        ProviderGoogleImpl.super.notifyChangedProviderInfo();
                    }
                }

                // Failure of this background check is ignored on purpose: no state changes and no
                // callback.
                public void onSignInFailed() {
                }
            };

            // Checks whether the player record from AuthV4Impl already has a non-empty Google
            // provider user id.
            boolean isPlayerConnectedGoogle = false;
            AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
            if (playerInfo != null
                    && playerInfo.providerInfoData != null) {
                AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.GOOGLE);
                if (providerInfo != null && !TextUtils.isEmpty(providerInfo.providerUserId))
                    isPlayerConnectedGoogle = true;
            }
            // A full interactive sign-in runs only when all three conditions hold; in every other
            // case the client tries a silent optional connect.
            if (this.isSetCheckProviderListener() && this.isLoggedIn && isPlayerConnectedGoogle) {
                Logger.i("GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_REQUIRE");
                this.connect(mInternalListener);
            } else {
                Logger.i("GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_OPTIONAL");
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
    }

    /**
     * Disconnects only when onStart could have connected, which keeps the two hooks paired.
     */
    @Override
    protected void onStop() {
        Logger.i("GoogleSignIn : onActivityStop");
        super.onStop();

        if (mSignInClicked) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.i("GoogleSignIn : onDestroy");
        super.onDestroy();
        // After this, onStart and onStop leave the client alone until connect or disconnect runs
        // again.
        mSignInClicked = false;
    }

    /**
     * Sends each result by comparing requestCode with the codes stored at launch; unknown codes
     * fall through with no effect.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        super.onResult(requestCode, resultCode, data);

        if (requestCode == mRequestCodeSignIn) {
            Logger.i("GoogleSignIn : onActivityResult responseCode= " + resultCode + ", intent=" + data);
            // The sign-in screen has returned, so a later connection failure may start a new
            // resolution.
            mResolvingConnectionFailure = false;
            try {
                // Any exception while reading the result is caught below and reported as a failed
                // sign-in.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    mGoogleSignInAccount = result.getSignInAccount();
                    // When the client is not yet connected, success is reported later by
                    // onConnected, or the failure path runs through onConnectionFailed.
                    if (mGoogleApiClient.isConnected()) {
                        notifyListener(true);
                    } else {
                        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    }
                } else {
                    Logger.i("GoogleSignIn : onActivityResult Failed - " + result.getStatus());
                    notifyListener(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyListener(false);
            }
        } else if (requestCode == mRequestCodeErrorResoving) {
            // Handle the result of the connection failure resolution
            mResolvingConnectionFailure = false;
            // A successful resolution reconnects only when the client is idle; if it is already
            // connecting or connected, failure is reported instead.
            if (resultCode == Activity.RESULT_OK) {
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                } else {
                    notifyListener(false);
                }
            } else {
                notifyListener(false);
            }
        } else if (requestCode == mRequestCodeAchievement) {
            // The achievements screen closing always reports a no-argument ResultAPI, whatever
            // resultCode was.
            if (googleAchievementsListener != null)
                googleAchievementsListener.onAchievementsResult(new ResultAPI());
        } else if (requestCode == mRequestCodeLeaderboards) {
            if (googleLeaderboardsListener != null)
                googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI());
        } else if (requestCode == mRequestCodeVideoRecording) {
        }
    }

    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    /**
     * Needs both the logged-in flag and a stored account; it sends the photo URL, when present,
     * and the display name as the profile message.
     */
    @Override
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        if (isLoggedIn() && mGoogleSignInAccount != null) {
            String profileImageURL = null;
            String profileMessage = null;
            if (mGoogleSignInAccount != null) {
                if (mGoogleSignInAccount.getPhotoUrl() != null)
                    profileImageURL = mGoogleSignInAccount.getPhotoUrl().toString();
                profileMessage = mGoogleSignInAccount.getDisplayName();
            }
            ProfileNetwork.getInstance().upload(AuthV4.ProviderType.GOOGLE, profileImageURL, profileMessage, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse result) {
                    // A network failure is replaced by code -98 with
                    // AuthV4GoogleNetworkErrorUploadProfile and an empty message, while success
                    // passes the server result through unchanged.
                    if (resultApi.isFailure()) {
                        ResultAPI resultAPI = new ResultAPI(-98, ResultAPI.Code.AuthV4GoogleNetworkErrorUploadProfile, "");
                        Logger.d("[Provider Facebook] uploadProfile: " + resultAPI);
                        if (listener != null)
                            listener.onProviderUploadProfileListener(resultAPI);
                    } else {
                        Logger.d("[Provider Google] uploadProfile: " + resultApi);
                        if (listener != null)
                            listener.onProviderUploadProfileListener(resultApi);
                    }
                }
            });
        } else {
            Logger.w("[Provider Google] uploadProfile ignored.");
            final ResultAPI ignoredResult = new ResultAPI(-9, ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile, "[Provider Google] uploadProfile ignored.");
            final ProviderUploadProfileListener listener1 = listener;
            // Posted so the ignored result (-9, AuthV4GoogleResponseFailUploadProfile) reaches the
            // listener on the main thread, after this method returns.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener1 != null)
                        listener1.onProviderUploadProfileListener(ignoredResult);
                }
            });
        }

    }

    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Returns the id token requested in the constructor, or null when not logged in or no account
     * is stored.
     */
    @Override
    public String getUserToken() {
        return (isLoggedIn() && mGoogleSignInAccount != null) ? mGoogleSignInAccount.getIdToken() : null;
    }

    /**
     * Marks sign-in as attempted, replaces any pending listener, so an earlier one is never
     * notified, and launches interactive sign-in from the most recent activity.
     */
    protected void connect(GoogleSignInListener listener) {
        Logger.i("GoogleSignIn : call connect()");
        mSignInClicked = true;
        mListener = listener;
        // Create an intent to Sign-in
        mRequestCodeSignIn = generatorRequestCode();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        HiveActivity.getRecentActivity().startActivityForResult(signInIntent, mRequestCodeSignIn);
    }

    /**
     * Also sets mSignInClicked, so after a logout onStart will still try an optional reconnect.
     */
    protected void disconnect(GoogleSignInListener listener) {
        Logger.i("GoogleSignIn : call disconnect()");
        mSignInClicked = true;
        mListener = listener;
        if (isConnected()) {
            try {
                // Exceptions are swallowed so that the client disconnect below still runs.
                Games.signOut(mGoogleApiClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mGoogleApiClient.disconnect();
        // Reads the client state right after disconnect() returns, and the outcome is posted
        // through notifyListener like a sign-in result.
        if (!isConnected()) {
            notifyListener(true);
            if (Configuration.getUseLog())
                Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnected.", Toast.LENGTH_SHORT).show();
        } else {
            // 로그아웃 시 비 정상 결과
            notifyListener(false);
            if (Configuration.getUseLog())
                Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnect failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires the Games API itself to be connected, not just the client; a client connected
     * without Games counts as disconnected, and callers then go through login.
     */
    protected boolean isConnected() {
        return mGoogleApiClient.isConnected() && mGoogleApiClient.hasConnectedApi(Games.API);
    }

    /**
     * An empty id is logged and ignored; an exception from the reveal call disconnects the client,
     * so the next call goes through login again.
     */
    public void achievementsReveal(final String achievmentId) {
        if (TextUtils.isEmpty(achievmentId)) {
            Logger.e("[ProviderGoogle] achievementsReveal - achievmentId is empty");
            return;
        }
        if (isConnected()) {
            try {
                Games.Achievements.reveal(mGoogleApiClient, achievmentId);
            } catch (Exception e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
            }
        } else {
            // Not connected: signs in first and reveals only on success; a failed login drops the
            // request silently.
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            Games.Achievements.reveal(mGoogleApiClient, achievmentId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as achievementsReveal: an empty id is ignored, an exception disconnects the
     * client, and a failed login drops the unlock.
     */
    public void achievementsUnlock(final String achievmentId) {
        if (TextUtils.isEmpty(achievmentId)) {
            Logger.e("[ProviderGoogle] achievementsUnlock - achievmentId is empty");
            return;
        }
        if (isConnected()) {
            try {
                Games.Achievements.unlock(mGoogleApiClient, achievmentId);
            } catch (Exception e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
            }
        } else {
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            Games.Achievements.unlock(mGoogleApiClient, achievmentId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * value goes to the increment call unchanged; failures are silent, as with reveal and unlock.
     */
    public void achievementsIncrement(final String incrementalAchievmentId, final int value) {
        if (TextUtils.isEmpty(incrementalAchievmentId)) {
            Logger.e("[ProviderGoogle] achievementsIncrement - incrementalAchievmentId is empty");
            return;
        }
        if (isConnected()) {
            try {
                Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
            } catch (Exception e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
            }
        } else {
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the listener before branching, because onResult and the error paths read the field
     * rather than the parameter.
     */
    public void showAchievements(final ProviderGoogle.GoogleAchievementsListener listener) {
        googleAchievementsListener = listener;
        if (isConnected()) {
            try {
                // A new code on each launch, so only this launch's result reaches the achievements
                // branch of onResult.
                mRequestCodeAchievement = generatorRequestCode();
                HiveActivity.getRecentActivity().startActivityForResult(
                        Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                        mRequestCodeAchievement);
            } catch (final Exception e) {
                // A failed launch disconnects the client and reports -8 with
                // AuthV4GoogleResponseFailShowAchievements and the exception text on the main
                // thread.
                e.printStackTrace();
                mGoogleApiClient.disconnect();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleAchievementsListener != null)
                            googleAchievementsListener.onAchievementsResult(new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()));
                    }
                });
            }
        } else {
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(final ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            mRequestCodeAchievement = generatorRequestCode();
                            HiveActivity.getRecentActivity().startActivityForResult(
                                    Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                                    mRequestCodeAchievement);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (googleAchievementsListener != null)
                                        googleAchievementsListener.onAchievementsResult(new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()));
                                }
                            });
                        }
                    } else {
                        // Passes the login's own failure result on unchanged, for example -8 with
                        // AuthV4GoogleResponseFailLogin.
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (googleAchievementsListener != null)
                                    googleAchievementsListener.onAchievementsResult(result);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same connect-or-login flow as the achievement calls; an empty leaderboard id is ignored, and
     * failures are never reported to the caller.
     */
    public void leaderboardsSubmitScore(final String leaderboardId, final long score) {
        if (TextUtils.isEmpty(leaderboardId)) {
            Logger.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty");
            return;
        }
        if (isConnected()) {
            try {
                Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
            } catch (Exception e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
            }
        } else {
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors showAchievements, with the leaderboards listener, the all-leaderboards screen and
     * AuthV4GoogleResponseFailShowLeaderboards for launch errors.
     */
    public void showLeaderboards(final ProviderGoogle.GoogleLeaderboardsListener listener) {
        googleLeaderboardsListener = listener;

        if (isConnected()) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode();
                HiveActivity.getRecentActivity().startActivityForResult(
                        Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                        mRequestCodeLeaderboards);
            } catch (final Exception e) {
                e.printStackTrace();
                mGoogleApiClient.disconnect();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleLeaderboardsListener != null)
                            googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()));
                    }
                });
            }
        } else {
            this.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(final ResultAPI result) {
                    if (result.isSuccess()) {
                        try {
                            mRequestCodeLeaderboards = generatorRequestCode();
                            HiveActivity.getRecentActivity().startActivityForResult(
                                    Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                                    mRequestCodeLeaderboards);
                        } catch (final Exception e) {
                            e.printStackTrace();
                            mGoogleApiClient.disconnect();
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (googleLeaderboardsListener != null)
                                        googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()));
                                }
                            });
                        }
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (googleLeaderboardsListener != null)
                                    googleLeaderboardsListener.onLeaderboardsResult(result);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Checks no connection and takes no listener; any exception from building or launching the
     * intent reaches the caller, and the matching onResult branch does nothing.
     */
    public void showVideoRecording() {
        mRequestCodeVideoRecording = generatorRequestCode();
        HiveActivity.getRecentActivity().startActivityForResult(
                Games.Videos.getCaptureOverlayIntent(mGoogleApiClient),
                mRequestCodeVideoRecording);
    }

    /**
     * Fires for every successful connect, whether it came from onResult, a resolution, onStart or
     * a reconnect after suspension, so whichever listener is pending is told of success.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.i("GoogleSignIn : onConnected");
        // 로그인 시 정상 결과
        if (Configuration.getUseLog())
            Toast.makeText(Configuration.getContext(), "Google Sign-In Connected.", Toast.LENGTH_SHORT).show();

        notifyListener(true);
    }

    /**
     * Reconnects at once in optional mode; no listener is notified here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logger.i("GoogleSignIn : onConnectionSuspended");
        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.i("GoogleSignIn : onConnectionFailed, result: " + connectionResult);
        // While a resolution or error dialog is active, further failures are ignored.
        if (mResolvingConnectionFailure) {
            return;
        }
        if (connectionResult.hasResolution()) {
            try {
                Logger.i("GoogleSignIn : startResolutionForResult");
                mRequestCodeErrorResoving = generatorRequestCode();
                connectionResult.startResolutionForResult(HiveActivity.getRecentActivity(), mRequestCodeErrorResoving);
                // Set only after the launch succeeds; if startResolutionForResult throws, the flag
                // stays false.
                mResolvingConnectionFailure = true;
            } catch (IntentSender.SendIntentException e) {
                // Retries the connection; a repeated failure comes back through this callback.
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            } catch (Exception ex) {
                Logger.w("GoogleSignIn : onConnectionFailed exception: " + ex.toString());
                mResolvingConnectionFailure = false;

                // 로그인 시 비 정상 결과
                notifyListener(false);
            }
        } else {
            // With no resolution available, the flag stays set until the error dialog is
            // dismissed, so later failures are ignored until then.
            showErrorDialog(connectionResult.getErrorCode());
            mResolvingConnectionFailure = true;
        }
    }

    /**
     * Passes the error code through fragment arguments so the dialog can be rebuilt if the
     * framework recreates the fragment.
     */
    private void showErrorDialog(int errorCode) {
        Logger.i("GoogleSignIn : showErrorDialog");
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(HiveActivity.getRecentActivity().getFragmentManager(), "errordialog");
    }

    /**
     * Called only from the dialog's onDismiss; this is how the no-resolution path clears the flag.
     */
    private void onDialogDismissed() {
        mResolvingConnectionFailure = false;
    }

    /**
     * Posts to the main thread and reads the account when it runs, not when it is posted, so an
     * account stored in between is used.
     */
    private void notifyListener(final boolean isSuccess) {
        Logger.i("GoogleSignIn : notifyListener " + isSuccess);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    String playerId = null;
                    String playerName = null;
                    if (mGoogleSignInAccount != null) {
                        playerId = mGoogleSignInAccount.getId();
                        playerName = mGoogleSignInAccount.getDisplayName();

                    }
                    // With both listeners set, for example an internal one from onStart while a
                    // login is pending, the internal one gets this notification and mListener
                    // waits for the next one.
                    if (mInternalListener != null) {
                        mInternalListener.onSignInSucceeded(playerId, playerName);
                    } else if (mListener != null) {
                        mListener.onSignInSucceeded(playerId, playerName);
                    }
                } else {
                    if (mInternalListener != null) {
                        mInternalListener.onSignInFailed();
                    } else if (mListener != null) {
                        mListener.onSignInFailed();
                    }
                }

                // Exactly one slot is cleared per notification: the internal listener when set,
                // otherwise mListener.
                if (mInternalListener != null) {
                    mInternalListener = null;

                } else {
                    mListener = null;
                }
            }
        });
    }

    /**
     * Shared by all launches and the error dialog; each call makes a new SecureRandom.
     */
    private static int generatorRequestCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(65500) returns 0..65499, which keeps request codes within 16 bits.
        int rqCode = random.nextInt(65500);
        if (rqCode < 0) {
            rqCode = -rqCode;
        }
        return rqCode;
    }

    /**
     * Google has no friends list here: a non-null listener always receives -2 with
     * AuthV4ProviderNotSupportGetFriends and a null list, posted to the main thread.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        Logger.w(AuthV4.TAG, "[getFriends] Google is not supported provider.");
        if (listener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Google is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Static so the framework can recreate it without an outer instance; it reaches the provider
     * through getInstance.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Stores a fresh code in the shared static field so a resolution started from this
            // dialog returns through the error-resolution branch of onResult.
            mRequestCodeErrorResoving = generatorRequestCode();
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, mRequestCodeErrorResoving);
        }

        /**
         * Any dismissal clears mResolvingConnectionFailure on the singleton, so the next
         * connection failure is handled again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ProviderGoogleImpl.getInstance().onDialogDismissed();
        }
    }

    /**
     * Package-private callback pair; for each notifyListener call, at most one listener gets
     * exactly one of these methods.
     */
    interface GoogleSignInListener {
        void onSignInSucceeded(String playerId, String playerName);

        void onSignInFailed();
    }


}
