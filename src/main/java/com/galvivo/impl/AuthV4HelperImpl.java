/*
 * Wraps the lower-level sign-in engine obtained from AuthV4Impl.getInstance() in helper flows for
 * sign-in, sign-out, provider connect and disconnect, account sync, conflict handling and the
 * Google achievement and leaderboard screens. Most flows first check setup and sign-in state, then
 * call the engine asynchronously and turn its callbacks into a single AuthV4HelperListener result.
 * One shared instance keeps three listener slots, each allowing one sign-in, connect or
 * achievement flow at a time, and a pending conflict made of a provider type and the other
 * player's info. Conflict state is written when a connect or sync finds a different player and
 * cleared once the conflict is resolved, switched or answered through the selection view. A flag
 * set by signOut makes the next non-automatic sign-in skip the silent Google attempt until a
 * sign-in succeeds.
 */
package com.galvivo.impl;

import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.helper.AuthV4HelperConflictDialog;

import java.util.ArrayList;

/**
 * Process-wide singleton; its fields carry state between calls that finish asynchronously, so each
 * flow's callback reads and clears state that an earlier call set.
 */
public class AuthV4HelperImpl {
    /**
     * Tells a conflict handler what to do once a conflicting player is found: NONE reports the
     * conflict, SELECT shows the conflict dialog, SWITCH changes to the other player at once.
     */
    public enum AuthV4HelperResolveMode {
        NONE(1),
        SELECT(2),
        SWITCH(3);

        /**
         * Numeric code for each mode: 1 for NONE, 2 for SELECT, 3 for SWITCH.
         */
        private int value;

        AuthV4HelperResolveMode(int value) {
            this.value = value;
        }

        /**
         * Gives the numeric code as text; for example, SWITCH yields "3".
         */
        public String getStringValue() {
            return String.valueOf(this.value);
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Reverse lookup from code to mode, so findValue(2) returns SELECT.
         */
        public static AuthV4HelperResolveMode findValue(int value) {
            switch (value) {
                case 1:
                    return NONE;
                case 2:
                    return SELECT;
                case 3:
                    return SWITCH;
                // Any code outside 1 to 3 gives null rather than an exception, so callers must
                // check the result before using it.
                default:
                    return null;
            }
        }
    }

    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully built
     * instance once another thread has published it.
     */
    private static volatile AuthV4HelperImpl authV4HelperImpl = null;

    /**
     * Each listener slot is non-null only while its flow runs; a second call that finds the slot
     * taken gets an AuthV4InProgressSignIn result, and the matching *Result method clears the slot
     * after delivering.
     */
    private AuthV4.Helper.AuthV4HelperListener signInListener = null;
    private AuthV4.Helper.AuthV4HelperListener connectListener = null;
    private AuthV4.Helper.AuthV4HelperListener achievementListener = null;
    /**
     * Pending conflict: provider type and the other player, set by checkProvider or
     * internalConnect and cleared by cleanUpConflictInfo; hasConflict tests only
     * conflictPlayerInfo.
     */
    private AuthV4.ProviderType conflictProviderType = null;
    private AuthV4.PlayerInfo conflictPlayerInfo = null;
    /**
     * Set by signOut and cleared only by a successful signInResult; while true, implifiedLogin
     * goes straight to explicitLogin.
     */
    private boolean isFromLogout = false;

    /**
     * Double-checked lazy creation; the lock is taken on the AuthV4Impl class object, so only the
     * first callers contend for it.
     */
    public static AuthV4HelperImpl getInstance() {
        if (authV4HelperImpl == null) {
            synchronized (AuthV4Impl.class) {
                if (authV4HelperImpl == null)
                    authV4HelperImpl = new AuthV4HelperImpl();
            }
        }
        return authV4HelperImpl;
    }

    /**
     * Public sync uses resolve mode NONE, so a detected conflict is reported to the caller or its
     * listener and no dialog or switch is started here.
     */
    public void syncAccount(final AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : " + providerType);
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener);
    }

    /**
     * Sign-in runs only when the engine is set up and no player is signed in yet. It first tries
     * automatic sign-in when enabled, then falls back to the implicit Google path and finally to
     * the explicit sign-in path.
     */
    public void signIn(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[signIn]");

        // A failed status (not set up, or a player already exists) ends the flow here and is
        // delivered to the caller's listener.
        final ResultAPI signInResult = signInStatus();
        if (!signInResult.isSuccess()) {
            Logger.w(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");
            listener.onAuthV4Helper(signInResult, null);
            return;
        }

        if (listener == null) {
            Logger.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null");
            return;
        }

        // Claims the sign-in slot; every path below ends in signInResult, which hands the result
        // to this listener and frees the slot.
        if (signInListener == null) {
            signInListener = listener;

            AuthV4Impl authv4Impl = AuthV4Impl.getInstance();

            // With automatic sign-in on, an AUTO sign-in that succeeds for a player linked to
            // Google is followed by an account sync in SELECT mode, so a Google account now tied
            // to a different player opens the conflict dialog.
            if (authv4Impl.isAutoSignIn()) {
                authv4Impl.signIn(AuthV4.ProviderType.AUTO, new AuthV4.AuthV4SignInListener() {
                    @Override
                    public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                        if (result.isSuccess()) {
                            final AuthV4.ProviderInfo providerInfo = getGoogleProviderInfo(playerInfo);
                            if (providerInfo != null) {
                                syncAccount(AuthV4.ProviderType.AUTO, useSignInCustomUI(), AuthV4HelperResolveMode.SELECT, new AuthV4.Helper.AuthV4HelperListener() {
                                    @Override
                                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                                        signInResult(result, playerInfo);
                                    }
                                });
                            } else {
                                signInResult(result, playerInfo);
                            }
                        } else {
                            // A failed automatic sign-in keeps the sign-in slot taken and
                            // continues with the implicit Google attempt.
                            implifiedLogin();
                        }
                    }
                });
            } else {
                implifiedLogin();
            }
        } else {
            // Slot already taken: the new caller gets this in-progress result, and the earlier
            // caller's listener stays the one that receives the final result.
            ResultAPI authInProgress = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn);
            listener.onAuthV4Helper(authInProgress, null);
        }
    }

    /**
     * The flag is set before the engine signs out, so the next signIn that reaches implifiedLogin
     * shows explicit sign-in even if a Google provider is available.
     */
    public void signOut(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[signOut]");

        isFromLogout = true;
        internalSignOut(new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    /**
     * Passes the engine's disconnect result straight through; no player info is returned and
     * conflict state is left unchanged.
     */
    public void disconnect(final AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : " + providerType);

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        authv4Impl.disconnect(providerType, new AuthV4.AuthV4DisconnectListener() {
            @Override
            public void onAuthV4Disconnect(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    /**
     * Connect is guarded by its own slot, separate from sign-in, so a connect and a sign-in can
     * run at the same time; the result goes out through connectResult.
     */
    public void connect(final AuthV4.ProviderType providerType, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[connect] ProvideType : " + providerType);

        if (connectListener == null) {
            connectListener = listener;

            internalConnect(providerType, useConnectCustomUI(), new AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                    connectResult(result, playerInfo);
                }
            });
        } else {
            // A second connect while one is running is refused with the same in-progress code that
            // sign-in uses.
            ResultAPI authInProgress = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn);
            listener.onAuthV4Helper(authInProgress, null);
        }
    }

    /**
     * Shares internalAchievements with showLeaderboard; the boolean picks which Google screen is
     * shown once the account is synced.
     */
    public void showAchievements(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[showAchievements]");

        internalAchievements(true, listener);
    }

    public void showLeaderboard(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[showLeaderboard]");

        internalAchievements(false, listener);
    }

    /**
     * Needs a pending conflict. The dialog is built at once but shown on the main looper, since
     * dialogs must be created and shown from the UI thread.
     */
    public void showConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[showConflict]");

        if (!hasConflict()) {
            ResultAPI invalidConflictInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted.");
            listener.onAuthV4Helper(invalidConflictInfo, null);
            return;
        }

        // A successful dialog result resolves the conflict, otherwise the account is switched.
        final AuthV4HelperConflictDialog conflictDialog = new AuthV4HelperConflictDialog(conflictProviderType, new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                if (result.isSuccess()) {
                    resolveConflict(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            listener.onAuthV4Helper(result, playerInfo);
                        }
                    });
                } else {
                    switchAccount(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            listener.onAuthV4Helper(result, playerInfo);
                        }
                    });
                }
            }
        });

        // Posting to the main looper lets this method be called from a network or background
        // thread, which is where the connect and sync callbacks that lead here come from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                conflictDialog.show();
            }
        });
    }

    /**
     * Single-view variant: shows the engine's own selection screen with the caller's player data
     * instead of this helper's dialog.
     */
    public void showConflict(final AuthV4.Helper.ConflictSingleViewInfo conflictData, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : " + (conflictData != null ? conflictData.toString() : "conflictData is null"));

        if (!hasConflict()) {
            ResultAPI invalidConflictInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted.");
            listener.onAuthV4Helper(invalidConflictInfo, null);
            return;
        }

        // Unless player_id is an empty string, it is replaced by the conflicting player's id.
        if (!"".equals(conflictData.getPlayerData().get("player_id"))) {
            conflictData.getPlayerData().put("player_id", conflictPlayerInfo.playerId);
        }

        // The first argument to showConflictSelection is passed as null here; the player data map,
        // after the player_id replacement above, is what the selection screen receives.
        AuthV4Impl.getInstance().showConflictSelection(null, conflictData.getPlayerData(), new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                // Conflict state is cleared whatever the outcome, so after a failed or cancelled
                // selection hasConflict is false and further conflict calls return
                // AuthV4InvalidConflictInfo.
                cleanUpConflictInfo();
                if(result.isSuccess()) {
                    ResultAPI changePlayerResult = new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(changePlayerResult, playerInfo);
                } else
                    listener.onAuthV4Helper(result, playerInfo);
            }
        });
    }

    /**
     * Keeps the currently signed-in player and drops the conflicting one; refused with
     * AuthV4InvalidConflictInfo when no conflict is pending.
     */
    public void resolveConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[resolveConflict]");

        if (!hasConflict()) {
            ResultAPI invalidConflictInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted.");
            listener.onAuthV4Helper(invalidConflictInfo, null);
            return;
        }

        internalResolveConflict(listener);
    }

    /**
     * Signs in as the conflicting player; the hasConflict check guards internalSwitchAccount,
     * which reads conflictPlayerInfo.playerId directly.
     */
    public void switchAccount(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[switchAccount]");

        if (!hasConflict()) {
            ResultAPI invalidConflictInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted.");
            listener.onAuthV4Helper(invalidConflictInfo, null);
            return;
        }

        internalSwitchAccount(listener);
    }

    /**
     * Delegates to the engine; this helper does not filter or change the returned provider list.
     */
    public ArrayList<AuthV4.ProviderType> getIDPList() {
        Logger.i(AuthV4.Helper.TAG, "[getIDPList]");
        return AuthV4Impl.getInstance().getIDPList();
    }

    // Private
    // Login
    private void explicitLogin() {
        // Called when implicit sign-in is not possible; either reports failure to the sign-in
        // listener or opens the engine's sign-in screen.
        Logger.i(AuthV4.Helper.TAG, "[explicitLogin]");

        // useSignInCustomUI returns true in this class, so unless it is overridden this branch
        // runs and the caller gets an AuthV4HelperImplifiedLoginFail result, leaving it to show
        // its own sign-in UI.
        if (useSignInCustomUI()) {
            ResultAPI result = new ResultAPI(-9, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login.");
            signInResult(result, null);
        } else {
            AuthV4Impl authV4Impl = AuthV4Impl.getInstance();
            authV4Impl.showSignIn(new AuthV4.AuthV4SignInListener() {
                @Override
                public void onAuthV4SignIn(ResultAPI result, final AuthV4.PlayerInfo playerInfo) {
                    signInResult(result, playerInfo);
                }
            });
        }
    }

    private void implifiedLogin() {
        Logger.i(AuthV4.Helper.TAG, "[implifiedLogin]");

        // The silent Google sign-in is tried only when the engine reports a Google provider and
        // the user did not sign out in this run; otherwise the explicit path is used.
        if (!AuthV4Impl.getInstance().hasGoogleProvider() || isFromLogout) {
            explicitLogin();
        } else {
            internalImplifiedLogin();
        }
    }

    /**
     * Asks the engine which account of the given provider is active on the device and compares it
     * with the account stored on the signed-in player. When the two user IDs differ, it asks the
     * server which player owns the device account and records that player as the pending conflict.
     */
    private void checkProvider(final AuthV4.ProviderType providerType, final AuthV4.ProviderInfo currentProviderInfo, final AuthV4.PlayerInfo playerInfo, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[checkProvider] "
                + "ProviderType : " + providerType
                + "\nProviderInfo : " + currentProviderInfo
                + "\nPlayerInfo : " + playerInfo);

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        authv4Impl.checkProvider(providerType, new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI result, final AuthV4.ProviderInfo providerInfo) {
                switch (result.errorCode) {
                    case 0: {
                        // A conflict needs all four values non-null and unequal; for example, a
                        // stored ID "a1" against a device ID "b2" leads to a conflict, while equal
                        // IDs or any missing ID passes the engine's result through with the
                        // current player.
                        if (currentProviderInfo != null && currentProviderInfo.providerUserId != null
                                && providerInfo != null && providerInfo.providerUserId != null
                                && !currentProviderInfo.providerUserId.equals(providerInfo.providerUserId)) {
                            final ResultAPI conflictResult = new ResultAPI(-11, ResultAPI.Code.AuthV4ConflictPlayer);

                            // The conflict result is built before the request but sent only if the
                            // server lookup succeeds; a failed lookup passes the network result on
                            // and records no conflict.
                            AuthV4Network.getInstance().playerGetIdpUid(providerType, providerInfo.providerUserId, new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                    if (resultApi.isSuccess()) {
                                        AuthV4Network.ResponseProviderFriendsList res = new AuthV4Network.ResponseProviderFriendsList(httpClientResponse);

                                        // Conflict state is written before the listener runs, so a
                                        // handler that calls showConflict or switchAccount from
                                        // that callback sees hasConflict return true.
                                        conflictProviderType = providerType;
                                        long conflictPlayerId = res.mapIdpFromProviderUid.get(providerInfo.providerUserId);
                                        conflictPlayerInfo = createPlayer(conflictPlayerId, providerInfo);

                                        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
                                        // The engine gets the same conflicting player, keeping its
                                        // record in step with this helper's.
                                        authv4Impl.setRecentConflictPlayerInfo(conflictPlayerInfo);

                                        listener.onAuthV4Helper(conflictResult, conflictPlayerInfo);
                                    } else {
                                        listener.onAuthV4Helper(resultApi, null);
                                    }
                                }
                            });
                        } else {
                            listener.onAuthV4Helper(result, playerInfo);
                        }
                        break;
                    }
                    // An errorCode of -6 and any other non-zero code are handled alike: the result
                    // is passed on with no player.
                    case -6: {
                        listener.onAuthV4Helper(result, null);
                        break;
                    }
                    default: {
                        listener.onAuthV4Helper(result, null);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Connects a provider to the current player. The player is read before the call so that
     * success and Google cancel report it, while a conflict reports the other player found by the
     * engine.
     */
    private void internalConnect(final AuthV4.ProviderType providerType, final boolean useCustomUI, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalConnect] "
                + "ProviderType : " + providerType
                + "\nuseCustomUI : " + useCustomUI);

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        final AuthV4.PlayerInfo currentPlayer = authv4Impl.getPlayerInfo();
        authv4Impl.connect(providerType, new AuthV4.AuthV4ConnectListener() {
            @Override
            public void onAuthV4Connect(final ResultAPI result, final AuthV4.PlayerInfo conflictPlayer) {
                Logger.i(AuthV4.Helper.TAG, "internalConnect result: " + result);
                Logger.i(AuthV4.Helper.TAG, "internalConnect playerInfo: " + conflictPlayer);

                // Branches on result.code, not errorCode; Success and AuthV4GoogleLoginCancel both
                // return the player captured before connecting.
                switch (result.code) {
                    case Success: {
                        listener.onAuthV4Helper(result, currentPlayer);
                        break;
                    }
                    case AuthV4GoogleLoginCancel:
                        listener.onAuthV4Helper(result, currentPlayer);
                        break;
                    // The conflicting player from the engine becomes the pending conflict,
                    // allowing later showConflict, resolveConflict or switchAccount calls to act
                    // on it.
                    case AuthV4ConflictPlayer : {
                        conflictProviderType = providerType;
                        conflictPlayerInfo = conflictPlayer;

                        // With a custom UI the conflict goes to the caller; otherwise the built-in
                        // dialog is shown through SELECT mode.
                        if (useCustomUI) {
                            listener.onAuthV4Helper(result, conflictPlayerInfo);
                        } else {
                            handleHiveConflict(conflictPlayer, AuthV4HelperResolveMode.SELECT, result, listener);
                        }
                        break;
                    }
                    default:
                        listener.onAuthV4Helper(result, null);
                        break;
                }
            }
        });
    }

    /**
     * Checks that the signed-in player's account for the given provider still matches the device.
     * On conflict, useCustomUI and resolveMode decide whether to report it, show the dialog or
     * switch.
     */
    private void syncAccount(final AuthV4.ProviderType providerType, final boolean useCustomUI,
                             final AuthV4HelperResolveMode resolveMode, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[syncAccount] "
                + "ProviderType : " + providerType
                + "\nuseCustomUI : " + useCustomUI
                + "\nResolveMode : " + resolveMode);

        // Needs engine setup and a stored player record; without them the status result goes to
        // the listener with no player.
        ResultAPI syncAccountStatus = syncAccountStatus(providerType);
        if (!syncAccountStatus.isSuccess()) {
            listener.onAuthV4Helper(syncAccountStatus, null);
        } else {
            AuthV4.PlayerInfo currentPlayer = currentPlayer();

            // AUTO is treated as Google for the lookup, so syncAccount(AUTO, ...) checks the
            // player's GOOGLE entry.
            AuthV4.ProviderType _providerType = providerType;
            if (_providerType == AuthV4.ProviderType.AUTO) {
                _providerType = AuthV4.ProviderType.GOOGLE;
            }

            // The player must already have an entry for this provider; a player with no Google
            // entry gets AuthV4NotSupportedProviderType together with the current player.
            final AuthV4.ProviderInfo providerInfo = getProviderInfo(currentPlayer, _providerType);
            if (providerInfo != null) {
                checkProvider(_providerType, providerInfo, currentPlayer, new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                        switch (result.code) {
                            case AuthV4ConflictPlayer : {
                                if (useCustomUI) {
                                    listener.onAuthV4Helper(result, playerInfo);
                                } else {
                                    handleHiveConflict(playerInfo, resolveMode, result, listener);
                                }
                                break;
                            }
                            default:
                                listener.onAuthV4Helper(result, playerInfo);
                                break;
                        }
                    }
                });
            } else {
                ResultAPI unknownProvider = new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found");
                listener.onAuthV4Helper(unknownProvider, currentPlayer);
            }
        }
    }

    /**
     * Applies the resolve mode to a conflict that has already been recorded; SELECT and SWITCH go
     * through the public methods, which check hasConflict again before acting.
     */
    private void handleHiveConflict(final AuthV4.PlayerInfo conflictPlayer, final AuthV4HelperResolveMode resolveMode,
                                    final ResultAPI result, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[handleHiveConflict]"
                + " PlayerInfo : " + (conflictPlayer != null ? conflictPlayer.toString() : "conflictPlayer is null")
                + "\nResolveMode : " + resolveMode
                + "\nResultAPI : " + (result != null ? result.toString() : "result is null"));

        // Switching on a null mode would throw; every caller in this class passes a named
        // constant.
        switch (resolveMode) {
            case NONE : {
                listener.onAuthV4Helper(result, conflictPlayer);
                break;
            }
            case SELECT : {
                showConflict(new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, final AuthV4.PlayerInfo showConflictPlayerInfo) {
                        listener.onAuthV4Helper(result, showConflictPlayerInfo);
                    }
                });
                break;
            }
            case SWITCH : {
                switchAccount(new AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI result, final AuthV4.PlayerInfo playerInfo) {
                        listener.onAuthV4Helper(result, playerInfo);
                    }
                });
                break;
            }
        }
    }

    /**
     * Signs out through the engine and passes its result on with no player; any pending conflict
     * is not cleared here.
     */
    private void internalSignOut(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalSignOut]");

        AuthV4.PlayerInfo currentPlayer = currentPlayer();
        getProviderInfo(currentPlayer, AuthV4.ProviderType.GUEST);
        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        authv4Impl.signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                listener.onAuthV4Helper(result, null);
            }
        });
    }

    /**
     * On success the conflict is cleared before the listener runs, and the listener gets an
     * AuthV4PlayerResolved result with the engine's current player.
     */
    private void internalResolveConflict(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalResolveConflict]");

        AuthV4Impl.getInstance().resolveConflict(new AuthV4.AuthV4ResolveConflictListener() {
            @Override
            public void onAuthV4ResolveConflict(ResultAPI result) {
                if (result.isSuccess()) {
                    ResultAPI playerResolveResult = new ResultAPI(-6, ResultAPI.Code.AuthV4PlayerResolved);
                    cleanUpConflictInfo();
                    listener.onAuthV4Helper(playerResolveResult, currentPlayer());
                } else {
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    /**
     * Precondition: conflictPlayerInfo is non-null, which the public switchAccount checks before
     * calling here.
     */
    private void internalSwitchAccount(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalSwitchAccount]");

        // Conflict state is cleared only on success, so after a failed switch the conflict is
        // still pending and the caller can retry or resolve.
        AuthV4Impl.getInstance().selectConflict(conflictPlayerInfo.playerId, new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                if(result.isSuccess()) {
                    cleanUpConflictInfo();
                    ResultAPI playerChangeResult = new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange);
                    listener.onAuthV4Helper(playerChangeResult, playerInfo);
                } else {
                    listener.onAuthV4Helper(result, null);
                }
            }
        });
    }

    /**
     * Tries a Google sign-in without showing the engine's picker first; a failure falls back to
     * explicitLogin, which still ends in signInResult.
     */
    private void internalImplifiedLogin() {
        Logger.i(AuthV4.Helper.TAG, "[internalImplifiedLogin]");

        AuthV4Impl.getInstance().signIn(AuthV4.ProviderType.GOOGLE, new AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                if (!result.isSuccess()) {
                    explicitLogin();
                } else {
                    signInResult(result, playerInfo);
                }
            }
        });
    }

    /**
     * Wraps the Google achievements screen and forwards only its result; the player argument is
     * always null.
     */
    private void internalShowAchievement(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalShowAchievement]");

        ProviderGoogle.showAchievements(new ProviderGoogle.GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(ResultAPI resultAPI) {
                listener.onAuthV4Helper(resultAPI, null);
            }
        });
    }

    /**
     * Same pattern as internalShowAchievement, for the leaderboard screen.
     */
    private void internalShowLeaderboard(final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalShowLeaderboard]");

        ProviderGoogle.showLeaderboards(new ProviderGoogle.GoogleLeaderboardsListener() {
            @Override
            public void onLeaderboardsResult(ResultAPI resultAPI) {
                listener.onAuthV4Helper(resultAPI, null);
            }
        });
    }

    /**
     * Needs engine setup and a stored player, then claims the achievement slot. A player already
     * linked to Google is synced first (with the dialog on conflict); otherwise Google is
     * connected first. The screen opens only after that step succeeds.
     */
    public void internalAchievements(final boolean isAchievement, final AuthV4.Helper.AuthV4HelperListener listener) {
        Logger.i(AuthV4.Helper.TAG, "[internalAchievements] isAchievement : " + isAchievement);


        // The status is checked before the slot is claimed, so a not-ready call does not leave the
        // slot taken.
        ResultAPI achieveResult = syncAccountStatus(AuthV4.ProviderType.GOOGLE);
        if (!achieveResult.isSuccess()) {
            listener.onAuthV4Helper(achieveResult, null);
        } else if (achievementListener == null) {
            achievementListener = listener;

            // The engine must support Google at all; if it does not, the flow ends with
            // AuthV4GoogleNotSupported through achievementResult, which also frees the slot.
            if (AuthV4Impl.getInstance().hasGoogleProvider()) {
                AuthV4.PlayerInfo currentPlayerInfo = currentPlayer();
                AuthV4.ProviderInfo providerInfo = getGoogleProviderInfo(currentPlayerInfo);

                // An existing Google entry on the player means a sync is enough; without one, the
                // player must first connect a Google account.
                if (providerInfo != null) {
                    syncAccount(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            if (result.isSuccess()) {
                                if (isAchievement) {
                                    internalShowAchievement(new AuthV4.Helper.AuthV4HelperListener() {
                                        @Override
                                        public void onAuthV4Helper(ResultAPI achievementResult, AuthV4.PlayerInfo achievementPlayerInfo) {
                                            // The result reported is the sync result captured from
                                            // the enclosing callback, not the screen's own result.
                                            achievementResult(result, playerInfo);
                                        }
                                    });
                                } else {
                                    internalShowLeaderboard(new AuthV4.Helper.AuthV4HelperListener() {
                                        @Override
                                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                                            achievementResult(result, playerInfo);
                                        }
                                    });
                                }
                            } else {
                                achievementResult(result, playerInfo);
                            }
                        }
                    });
                } else {
                    // Connecting Google here reuses internalConnect, so a conflict found during
                    // this connect is recorded as the pending conflict just as in connect.
                    internalConnect(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            if (result.isSuccess()) {
                                if (isAchievement) {
                                    internalShowAchievement(new AuthV4.Helper.AuthV4HelperListener() {
                                        @Override
                                        public void onAuthV4Helper(ResultAPI achievementResult, AuthV4.PlayerInfo achievementPlayerInfo) {
                                            achievementResult(result, playerInfo);
                                        }
                                    });
                                } else {
                                    internalShowLeaderboard(new AuthV4.Helper.AuthV4HelperListener() {
                                        @Override
                                        public void onAuthV4Helper(ResultAPI achievementResult, AuthV4.PlayerInfo achievementPlayerInfo) {
                                            achievementResult(result, playerInfo);
                                        }
                                    });
                                }
                            } else {
                                achievementResult(result, playerInfo);
                            }
                        }
                    });
                }
            } else {
                ResultAPI notSupportResult = new ResultAPI(-2, ResultAPI.Code.AuthV4GoogleNotSupported);
                achievementResult(notSupportResult, null);
            }
        } else {
            // A second request while one is running is refused; the earlier listener still
            // receives the final result.
            ResultAPI authInProgress = new ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn);
            listener.onAuthV4Helper(authInProgress, null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Private method
    //////////////////////////////////////////////////////////////////////////////////////
    private ResultAPI.Code cancelResultCodeBy(AuthV4.ProviderType providerType) {
        // Maps a provider to its user-cancel result code; for example, VK gives
        // AuthV4VKCancelLogin and any provider not listed gives AuthV4ProviderLoginCancel.
        ResultAPI.Code code;

        switch (providerType) {
            case HIVE:
                code = ResultAPI.Code.AuthV4HIVEDialogCancel;
                break;
            case GOOGLE:
                code = ResultAPI.Code.AuthV4GoogleLoginCancel;
                break;
            case FACEBOOK:
                code = ResultAPI.Code.AuthV4FacebookUserCanceled;
                break;
            case WECHAT:
                code = ResultAPI.Code.AuthV4WechatLoginCancel;
                break;
            case QQ:
                code = ResultAPI.Code.AuthV4QQCancelLogin;
                break;
            case VK:
                code = ResultAPI.Code.AuthV4VKCancelLogin;
                break;
            default:
                code = ResultAPI.Code.AuthV4ProviderLoginCancel;
                break;
        }

        return code;
    }

    /**
     * Shortcut for the GOOGLE entry of a player; null when the player, its map or the entry is
     * missing.
     */
    private AuthV4.ProviderInfo getGoogleProviderInfo(AuthV4.PlayerInfo playerInfo) {
        Logger.i(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : " + (playerInfo != null ? playerInfo.toString() : "playerInfo is null"));
        return getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE);
    }

    /**
     * Empties both conflict fields together, so hasConflict turns false and the conflict methods
     * refuse until a new conflict is recorded.
     */
    private void cleanUpConflictInfo() {
        Logger.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]");

        conflictPlayerInfo = null;
        conflictProviderType = null;
    }

    /**
     * Looks up one provider entry by scanning the player's map keys and comparing with ==, which
     * is enough for enum constants. The first matching key's value is returned, or null when
     * nothing matches.
     */
    private AuthV4.ProviderInfo getProviderInfo(AuthV4.PlayerInfo playerInfo, AuthV4.ProviderType providerType) {
        Logger.i(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : " + playerInfo + "\nProviderType : " + providerType);
        if (playerInfo == null || playerInfo.providerInfoData == null)
            return null;

        for ( AuthV4.ProviderType key : playerInfo.providerInfoData.keySet() ) {
            if (providerType == key) {
                AuthV4.ProviderInfo info = playerInfo.providerInfoData.get(key);
                return info;
            }
        }

        return null;
    }

    /**
     * Builds a minimal player with the given ID and one provider entry keyed by that provider's
     * own type; providerInfo must be non-null, since its type is read.
     */
    private AuthV4.PlayerInfo createPlayer(long playerId, AuthV4.ProviderInfo providerInfo) {
        Logger.i(AuthV4.Helper.TAG, "[createPlayer] PlayerId : " + playerId + "\nProviderInfo : " + (providerInfo != null ? providerInfo.toString() : "providerInfo is null"));
        AuthV4.PlayerInfo result = new AuthV4.PlayerInfo();

        result.playerId = playerId;
        result.providerInfoData.put(providerInfo.providerType, providerInfo);

        return result;
    }

    /**
     * Always reads the player from the engine rather than caching it, so each call reflects the
     * latest sign-in or switch.
     */
    private AuthV4.PlayerInfo currentPlayer() {
        Logger.i(AuthV4.Helper.TAG, "[currentPlayer]");
        return AuthV4Impl.getInstance().getPlayerInfo();
    }

    /**
     * Delivers at most once: the slot is cleared after the call, so a late second result for the
     * same flow is dropped.
     */
    private void achievementResult(ResultAPI result, AuthV4.PlayerInfo currentPlayerInfo) {
        Logger.i(AuthV4.Helper.TAG, "[achievementResult] ResultAPI : " + result + "\nPlayerInfo : " + currentPlayerInfo);
        if (achievementListener != null) {
            achievementListener.onAuthV4Helper(result, currentPlayerInfo);
            achievementListener = null;
        }
    }

    /**
     * Same at-most-once delivery as achievementResult, for the connect slot.
     */
    private void connectResult(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
        Logger.i(AuthV4.Helper.TAG, "[connectResult] ResultAPI : " + result + "\nPlayerInfo : " + playerInfo);
        if (connectListener != null) {
            connectListener.onAuthV4Helper(result, playerInfo);
            connectListener = null;
        }
    }

    /**
     * Ends a sign-in flow; the logout flag is cleared only on success, so a failed sign-in after
     * logout still avoids the silent Google attempt next time.
     */
    private void signInResult(ResultAPI result, AuthV4.PlayerInfo currentPlayerInfo) {
        Logger.i(AuthV4.Helper.TAG, "[signInResult] ResultAPI : " + result + "\nPlayerInfo : " + currentPlayerInfo);
        if (signInListener != null) {
            if (result.isSuccess()) {
                isFromLogout = false;
            }

            signInListener.onAuthV4Helper(result, currentPlayerInfo);
            signInListener = null;
        }
    }

    /**
     * Readiness check for account sync and the achievement screens: setup first (-7,
     * AuthV4NotInitialized), then a stored player record (-9, AuthV4SigninFirst), else a default
     * ResultAPI.
     */
    private ResultAPI syncAccountStatus(AuthV4.ProviderType ProviderType) {
        Logger.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : " + ProviderType);
        ResultAPI result;
        if (!AuthV4Impl.getInstance().isSetup()) {
            Logger.w(AuthV4.Helper.TAG, "Need AuthV4 setup first");
            result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized);
            return result;
        }

        // Authorization is taken from the stored player JSON, not the engine's in-memory player; a
        // missing or unreadable value deserializes to null and counts as signed out.
        String player = Property.getInstance().getValue("authv4.player_info_json");
        boolean authorized = (AuthV4.PlayerInfo.deserialize(player) != null);
        if (!authorized) {
            String logMsg = "User not authorized.";
            Logger.w(AuthV4.Helper.TAG, logMsg);
            result = new ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst);
            return result;
        }

        result = new ResultAPI();
        return result;
    }

    /**
     * Sign-in precondition, the opposite of syncAccountStatus: setup is needed and no player may
     * be signed in, or the result is AuthV4AlreadyAuthorized.
     */
    private ResultAPI signInStatus() {
        Logger.i(AuthV4.Helper.TAG, "[signInStatus]");

        ResultAPI result;
        if(!AuthV4Impl.getInstance().isSetup()) {
            Logger.w(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first");
            String logMsg = "[SignIn] Need AuthV4 setup first";
            result = new ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, logMsg);
            return result;
        }

        AuthV4.PlayerInfo currentPlayerInfo = currentPlayer();
        if (currentPlayerInfo != null) {
            result = new ResultAPI(-1, ResultAPI.Code.AuthV4AlreadyAuthorized);
        } else {
            result = new ResultAPI();
        }

        return result;
    }

    /**
     * Only the player field is tested; the provider type is assumed to be set with it, since every
     * writer in this class sets both.
     */
    private boolean hasConflict() {
        Logger.i(AuthV4.Helper.TAG, "[hasConflict]");
        return (conflictPlayerInfo != null);
    }

    /**
     * Returns true here, as do the other use*CustomUI methods, so conflicts found during sign-in,
     * connect, sync or achievements are reported to the caller instead of opening the built-in
     * dialog, unless these methods are overridden.
     */
    public boolean useSignInCustomUI() {
        return true;
    }

    public boolean useConnectCustomUI() {
        return true;
    }

    public boolean useAchievementCustomUI() {
        return true;
    }

    public boolean useSyncAccountCustomUI() {
        return true;
    }
}
