/*
 * Drives sign-in, account connect, account sync and Google achievements and leaderboards on top of
 * AuthV4Impl, and reports every outcome through an AuthV4HelperListener. Sign-in, connect and the
 * achievement and leaderboard screens each keep one pending caller in a field. The matching result
 * method (signInResult, connectResult, achievementResult) answers that caller and frees the field,
 * and a second call made while one is pending gets IN_PROGRESS. A conflict found by checkProvider
 * or internalConnect is kept in conflictProviderType and conflictPlayerInfo. showConflict,
 * resolveConflict and switchAccount refuse to run without it and clear it once they succeed. The
 * fixed custom-UI switches decide whether a conflict is handed back to the caller or routed
 * through handleHiveConflict.
 */
package com.galvivo.authv4.helper

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Property

/**
 * AuthV4.Helper: sign-in with auto / implicit Google / explicit fallbacks, account sync against
 * the device's Google account with conflict handling, and Google achievements and leaderboards.
 * At most one sign-in, one connect and one achievements call are pending at a time.
 */
object AuthV4HelperImpl {
    /**
     * Picks how handleHiveConflict answers a conflict once it has been found; each mode also
     * carries a numeric value.
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(1),
        SELECT(2),
        SWITCH(3);
    }

    /**
     * Non-null while a sign-in is pending. signIn sets it and only signInResult clears it, so
     * every sign-in path must end in signInResult.
     */
    private var signInListener: AuthV4.Helper.AuthV4HelperListener? = null
    /**
     * Non-null while a connect is pending. connect sets it and connectResult clears it.
     */
    private var connectListener: AuthV4.Helper.AuthV4HelperListener? = null
    /**
     * Shared by showAchievements and showLeaderboard, so only one Google screen flow can be
     * pending at a time. achievementResult clears it.
     */
    private var achievementListener: AuthV4.Helper.AuthV4HelperListener? = null
    /**
     * Holds the provider of the pending conflict. It is set together with conflictPlayerInfo and
     * cleared with it in cleanUpConflictInfo.
     */
    private var conflictProviderType: AuthV4.ProviderType? = null
    /**
     * The conflicting player. hasConflict tests only this field, so it alone decides whether a
     * conflict is pending.
     */
    private var conflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * signOut sets it to true and a successful signInResult sets it back to false. While it is
     * true, implifiedLogin skips Google.
     */
    private var isFromLogout = false

    /**
     * Wraps a lambda as a helper listener, so internal steps can chain their results without
     * declaring named classes.
     */
    private fun listener(block: (ResultAPI, AuthV4.PlayerInfo?) -> Unit) = object : AuthV4.Helper.AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = block(result, playerInfo)
    }

    /**
     * Uses mode NONE, so a conflict is not resolved here. It comes back as AuthV4ConflictPlayer
     * with the conflicting player and stays pending until the caller resolves, switches or shows
     * it.
     */
    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : $providerType")
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener)
    }

    fun signIn(listener: AuthV4.Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signIn]")
        if (listener == null) {
            LoggerImpl.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }
        // Fails when setup is not done or a player is already signed in. The listener is answered
        // at once and the sign-in slot is left free.
        val signInResult = signInStatus()
        if (!signInResult.isSuccess()) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[SignIn] $signInResult")
            listener.onAuthV4Helper(signInResult, null)
            return
        }
        // Only one sign-in may be pending; signInResult clears the field again.
        if (signInListener != null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null)
            return
        }
        // From this point every branch must reach signInResult; otherwise the slot stays taken and
        // later signIn calls only get IN_PROGRESS.
        signInListener = listener

        // With automatic sign-in, a player with Google is synced in SELECT mode so a device account
        // conflict is settled first. Any failure falls back to the implicit, then explicit login.
        if (AuthV4Impl.isAutoSignIn()) {
            AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                    when {
                        // A failed automatic sign-in falls through to the implicit Google login
                        // and, after that, to the explicit one.
                        result.isFailure() -> implifiedLogin()
                        // useSignInCustomUI is true, so a conflict found during this sync reaches
                        // the caller through signInResult together with the conflicting player.
                        getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE) != null ->
                            syncAccount(AuthV4.ProviderType.AUTO, useSignInCustomUI(), AuthV4HelperResolveMode.SELECT, listener { r, p -> signInResult(r, p) })
                        else -> signInResult(result, playerInfo)
                    }
                }
            })
        } else {
            implifiedLogin()
        }
    }

    fun signOut(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signOut]")
        // Set before signing out so that the next signIn skips the implicit Google login.
        isFromLogout = true
        // The helper's pending slots and conflict fields are left untouched here; the sign-out
        // result is forwarded without a player.
        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = listener.onAuthV4Helper(result, null)
        })
    }

    /**
     * Passes straight through to AuthV4Impl and reports the result without a player.
     */
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : $providerType")
        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) = listener.onAuthV4Helper(result, null)
        })
    }

    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connect] ProvideType : $providerType")
        // Only one connect may be pending; connectResult answers it and frees the slot.
        if (connectListener != null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null)
            return
        }
        connectListener = listener
        // useConnectCustomUI is true, so a conflict is stored and returned to the caller as
        // AuthV4ConflictPlayer instead of showing a prompt.
        internalConnect(providerType, useConnectCustomUI(), listener { r, p -> connectResult(r, p) })
    }

    /**
     * Goes through internalAchievements with the shared slot, so it cannot overlap a pending
     * showLeaderboard call.
     */
    fun showAchievements(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showAchievements]")
        internalAchievements(true, listener)
    }

    fun showLeaderboard(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showLeaderboard]")
        internalAchievements(false, listener)
    }

    /**
     * The Google call runs only with setup done and a player signed in; the listener, when given,
     * gets the Google result with the current player.
     */
    private fun googleCall(name: String, listener: AuthV4.Helper.AuthV4HelperListener?, call: (((ResultAPI) -> Unit)?) -> Unit) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[$name]")
        val status = syncAccountStatus(AuthV4.ProviderType.GOOGLE)
        if (!status.isSuccess()) {
            listener?.onAuthV4Helper(status, null)
            return
        }
        // With no listener the call receives null and uses the Google overload that takes no
        // listener. The player is read when the result arrives, not when the call is made.
        call(listener?.let { { result: ResultAPI -> it.onAuthV4Helper(result, currentPlayer()) } })
    }

    /**
     * Returns null for a null callback, so each caller uses its elvis branch to pick the overload
     * without a listener.
     */
    private fun achievements(callback: ((ResultAPI) -> Unit)?) = callback?.let {
        object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) = it(resultAPI)
        }
    }

    /**
     * No pending slot is held, so reveal, unlock, increment and score calls may overlap each other
     * and the screen flows.
     */
    fun achievementsReveal(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?) =
        googleCall("achievementsReveal", listener) { callback ->
            achievements(callback)?.let { ProviderGoogle.achievementsReveal(achievementId, it) } ?: ProviderGoogle.achievementsReveal(achievementId)
        }

    fun achievementsUnlock(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?) =
        googleCall("achievementsUnlock", listener) { callback ->
            achievements(callback)?.let { ProviderGoogle.achievementsUnlock(achievementId, it) } ?: ProviderGoogle.achievementsUnlock(achievementId)
        }

    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4.Helper.AuthV4HelperListener?) =
        googleCall("achievementsIncrement", listener) { callback ->
            achievements(callback)?.let { ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, it) }
                ?: ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
        }

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4.Helper.AuthV4HelperListener?) =
        googleCall("leaderboardsSubmitScore", listener) { callback ->
            if (callback == null) ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
            else ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) = callback(resultAPI)
            })
        }

    /** The built-in conflict prompt: yes switches to the conflicting player, no keeps the current one (resolve). */
    fun showConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict]")
        val providerType = conflictProviderType
        if (!hasConflict() || providerType == null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }
        // Shown on the main looper, so showConflict may be called from any thread.
        Handler(Looper.getMainLooper()).post {
            // Yes resolves the conflict and no switches accounts. The caller receives the outcome
            // of resolveConflict or switchAccount, and the conflict is cleared only when that step
            // succeeds.
            AuthV4HelperConflictDialog(HiveActivity.recentActivity, providerType, listener { result, _ ->
                if (result.isSuccess()) resolveConflict(listener) else switchAccount(listener)
            }).show()
        }
    }

    fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")
        val conflictPlayer = conflictPlayerInfo
        if (!hasConflict() || conflictPlayer == null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }
        // Unless player_id is an empty string, it is replaced by the conflicting player's id.
        val playerData = conflictData.getPlayerData() as MutableMap<String, Any>
        // For example, a player_id of "" is left as "", while any other value, including a missing
        // key (null differs from ""), becomes the conflicting player's id. The map is changed in
        // place.
        if ("" != playerData["player_id"]) playerData["player_id"] = conflictPlayer.playerId

        AuthV4Impl.showConflictSelection(null, playerData, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                // Cleared whatever the outcome; a success is reported as a player change.
                cleanUpConflictInfo()
                if (result.isSuccess()) listener.onAuthV4Helper(ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange), playerInfo)
                else listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * Keeps the signed-in player. A success is reported with CANCELED and AuthV4PlayerResolved
     * together with the current player, not with a plain success code.
     */
    fun resolveConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[resolveConflict]")
        if (!hasConflict()) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }
        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {
                // The conflict is cleared only once resolved; the current player is unchanged.
                if (result.isSuccess()) {
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4PlayerResolved), currentPlayer())
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    fun switchAccount(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[switchAccount]")
        val conflictPlayer = conflictPlayerInfo
        if (!hasConflict() || conflictPlayer == null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }
        // The conflict is cleared only on success, so a failed switch can be retried.
        AuthV4Impl.selectConflict(conflictPlayer.playerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                if (result.isSuccess()) {
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange), playerInfo)
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Passes straight through to AuthV4Impl, with logging only.
     */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getIDPList]")
        return AuthV4Impl.getIdpList()
    }

    // Login

    /**
     * useSignInCustomUI is always true, so this ends with AuthV4HelperImplifiedLoginFail and the
     * game shows its own login UI.
     */
    private fun explicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[explicitLogin]")
        if (useSignInCustomUI()) {
            // Goes through signInResult, so the pending sign-in slot is freed even though no login
            // took place.
            signInResult(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
        } else {
            // Runs only when the custom-UI switch returns false; in that case the built-in sign-in
            // screen's result is forwarded.
            AuthV4Impl.showSignIn(object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = signInResult(result, playerInfo)
            })
        }
    }

    /**
     * After signOut, isFromLogout forces the explicit path so the user is not signed straight back
     * in through Google. Any Google failure also falls back to the explicit login.
     */
    private fun implifiedLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[implifiedLogin]")
        // A missing Google provider also goes straight to the explicit path.
        if (!AuthV4Impl.hasGoogleProvider || isFromLogout) {
            explicitLogin()
            return
        }
        AuthV4Impl.signIn(AuthV4.ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                if (result.isSuccess()) signInResult(result, playerInfo) else explicitLogin()
            }
        })
    }

    /**
     * A conflict exists only when both sides have a provider user id and they differ; the player
     * owning the device's account is then looked up and kept as the pending conflict.
     */
    private fun checkProvider(providerType: AuthV4.ProviderType, currentProviderInfo: AuthV4.ProviderInfo?, playerInfo: AuthV4.PlayerInfo?, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo")
        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) {
                // Any nonzero error code from the device check is forwarded as it is, without a
                // player, and nothing is stored.
                if (result.errorCode != 0) {
                    listener.onAuthV4Helper(result, null)
                    return
                }
                // For example, a current id "a" and a device id "b" lead to a lookup. A device id
                // of "" or "a", or either info being null, means no conflict, and the current
                // player is returned.
                if (currentProviderInfo == null || providerInfo == null || providerInfo.providerUserId.isEmpty() || currentProviderInfo.providerUserId == providerInfo.providerUserId) {
                    listener.onAuthV4Helper(result, playerInfo)
                    return
                }
                // The map is keyed by provider user id and gives a player id. A failed response or
                // a missing entry is answered with the network result and no player, and no
                // conflict is stored.
                AuthV4Network.getIdpUid(providerType, providerInfo.providerUserId) { protocol, map ->
                    val conflictPlayerId = map[providerInfo.providerUserId]
                    if (!protocol.response.isSuccess || conflictPlayerId == null) {
                        listener.onAuthV4Helper(AuthV4Network.resultOf(protocol.response), null)
                        return@getIdpUid
                    }
                    conflictProviderType = providerType
                    // The stored conflict player holds only the looked-up id and the device's
                    // provider info, not a full player record.
                    conflictPlayerInfo = AuthV4.PlayerInfo().apply {
                        playerId = conflictPlayerId
                        providerInfoData[providerInfo.providerType] = providerInfo
                    }
                    // Also handed to AuthV4Impl, so resolve, switch and showConflict act on this player.
                    AuthV4Impl.setRecentConflictPlayerInfo(conflictPlayerInfo)
                    listener.onAuthV4Helper(ResultAPI(ResultAPI.CONFLICT_PLAYER, ResultAPI.Code.AuthV4ConflictPlayer), conflictPlayerInfo)
                }
            }
        })
    }

    private fun internalConnect(providerType: AuthV4.ProviderType, useCustomUI: Boolean, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalConnect] ProviderType : $providerType\nuseCustomUI : $useCustomUI")
        // On success the player captured before the call is returned.
        val currentPlayer = AuthV4Impl.getPlayerInfo()
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) {
                LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect result: $result\ninternalConnect playerInfo: $conflictPlayer")
                when (result.code) {
                    // A Google login cancel is handled like a success: the caller receives the
                    // player read before the connect.
                    ResultAPI.Code.Success, ResultAPI.Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, currentPlayer)
                    ResultAPI.Code.AuthV4ConflictPlayer -> {
                        // Stored before the callback, so resolve, switch and showConflict see it pending.
                        conflictProviderType = providerType
                        // If the conflict player is null, hasConflict stays false, and the later
                        // conflict calls answer "Not conflicted.".
                        conflictPlayerInfo = conflictPlayer
                        if (useCustomUI) listener.onAuthV4Helper(result, conflictPlayerInfo)
                        else handleHiveConflict(conflictPlayer, AuthV4HelperResolveMode.SELECT, result, listener)
                    }
                    else -> listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    private fun syncAccount(providerType: AuthV4.ProviderType, useCustomUI: Boolean, resolveMode: AuthV4HelperResolveMode, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProviderType : $providerType\nuseCustomUI : $useCustomUI\nResolveMode : $resolveMode")
        // Requires setup and a saved, readable player, the same as the Google calls.
        val status = syncAccountStatus(providerType)
        if (!status.isSuccess()) {
            listener.onAuthV4Helper(status, null)
            return
        }
        val currentPlayer = currentPlayer()
        // AUTO is treated as GOOGLE: the automatic sign-in path syncs only players with Google.
        val type = if (providerType == AuthV4.ProviderType.AUTO) AuthV4.ProviderType.GOOGLE else providerType
        val providerInfo = getProviderInfo(currentPlayer, type)
        if (providerInfo == null) {
            // A sync needs the provider already attached to the current player.
            listener.onAuthV4Helper(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found"), currentPlayer)
            return
        }
        // Only a conflict with the custom UI off goes through resolveMode; every other result,
        // including a conflict under the custom UI, is passed on unchanged.
        checkProvider(type, providerInfo, currentPlayer, listener { result, playerInfo ->
            if (result.code == ResultAPI.Code.AuthV4ConflictPlayer && !useCustomUI) handleHiveConflict(playerInfo, resolveMode, result, listener)
            else listener.onAuthV4Helper(result, playerInfo)
        })
    }

    /**
     * NONE returns the conflict as it is, SELECT opens the conflict prompt, SWITCH moves straight to
     * the conflicting player.
     */
    private fun handleHiveConflict(conflictPlayer: AuthV4.PlayerInfo?, resolveMode: AuthV4HelperResolveMode, result: ResultAPI, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : $conflictPlayer\nResolveMode : $resolveMode\nResultAPI : $result")
        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> listener.onAuthV4Helper(result, conflictPlayer)
            // With SELECT, the caller receives whatever the prompt leads to, that is, the result
            // of resolveConflict or switchAccount.
            AuthV4HelperResolveMode.SELECT -> showConflict(listener)
            AuthV4HelperResolveMode.SWITCH -> switchAccount(listener)
        }
    }

    /**
     * The Google screen's own result is ignored. done runs when the screen reports back, so the
     * caller receives the earlier sync or connect result.
     */
    private fun internalShowAchievement(isAchievement: Boolean, done: () -> Unit) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalShowAchievement] isAchievement : $isAchievement")
        if (isAchievement) ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) = done()
        }) else ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) = done()
        })
    }

    /**
     * A player with Google attached is synced (with conflict handling) before the Google screen;
     * otherwise Google is connected first. The sync or connect result is what the caller gets.
     */
    private fun internalAchievements(isAchievement: Boolean, listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalAchievements] isAchievement : $isAchievement")
        val status = syncAccountStatus(AuthV4.ProviderType.GOOGLE)
        if (!status.isSuccess()) {
            listener.onAuthV4Helper(status, null)
            return
        }
        // Checked after the status test, so a call that fails the status test never takes the
        // slot.
        if (achievementListener != null) {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn), null)
            return
        }
        achievementListener = listener
        if (!AuthV4Impl.hasGoogleProvider) {
            // Reported through achievementResult so that the slot taken just above is freed again.
            achievementResult(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported), null)
            return
        }
        // On success the screen is shown first and the sync or connect result is reported after it
        // closes. A failure, including a conflict, is reported without showing the screen.
        val afterSync = listener { result, playerInfo ->
            if (result.isSuccess()) internalShowAchievement(isAchievement) { achievementResult(result, playerInfo) }
            else achievementResult(result, playerInfo)
        }
        // Google already attached means a sync against the device account. Otherwise Google is
        // connected first, and that connect does not use the public connect slot.
        if (getProviderInfo(currentPlayer(), AuthV4.ProviderType.GOOGLE) != null)
            syncAccount(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, afterSync)
        else
            internalConnect(AuthV4.ProviderType.GOOGLE, useAchievementCustomUI(), afterSync)
    }

    /**
     * Clears both conflict fields together, so hasConflict and showConflict(listener) agree
     * afterwards.
     */
    private fun cleanUpConflictInfo() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]")
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * A null player or a provider that is not attached gives null.
     */
    private fun getProviderInfo(playerInfo: AuthV4.PlayerInfo?, providerType: AuthV4.ProviderType): AuthV4.ProviderInfo? =
        playerInfo?.providerInfoData?.get(providerType)

    /**
     * Reads AuthV4Impl again on every call, so each use sees the player as it is at that moment.
     */
    private fun currentPlayer(): AuthV4.PlayerInfo? = AuthV4Impl.getPlayerInfo()

    // Each result is delivered once, then the slot is freed for the next call.
    private fun achievementResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        achievementListener?.onAuthV4Helper(result, playerInfo)
        achievementListener = null
    }

    /**
     * The slot is freed only after the listener returns, so calling connect from inside that
     * callback gets IN_PROGRESS.
     */
    private fun connectResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * As with connectResult, the slot is still taken while the listener runs. A result that
     * arrives with no pending sign-in is only logged.
     */
    private fun signInResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        // A success also ends the post-logout state.
        if (signInListener != null && result.isSuccess()) isFromLogout = false
        signInListener?.onAuthV4Helper(result, playerInfo)
        signInListener = null
    }

    /** Setup done and a saved player that reads back. */
    private fun syncAccountStatus(providerType: AuthV4.ProviderType): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : $providerType")
        if (!AuthV4Impl.isSetup()) return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized)
        // Checks the serialized player saved in Property instead of the in-memory player; when it
        // cannot be deserialized, the caller is asked to sign in first.
        if (AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) == null) {
            LoggerImpl.w(AuthV4.Helper.TAG, "User not authorized.")
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst)
        }
        // The no-argument ResultAPI is the passing value that callers test with isSuccess.
        return ResultAPI()
    }

    /** Setup done and nobody signed in. */
    private fun signInStatus(): ResultAPI = when {
        !AuthV4Impl.isSetup() -> ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
        // For example, calling signIn while a player is already loaded returns
        // AuthV4AlreadyAuthorized instead of signing in again.
        currentPlayer() != null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized)
        else -> ResultAPI()
    }

    /**
     * Looks only at the conflicting player, not at the stored provider type.
     */
    private fun hasConflict() = conflictPlayerInfo != null

    // Fixed at true: conflicts and login go back to the game instead of built-in UI.
    private fun useSignInCustomUI() = true
    private fun useConnectCustomUI() = true
    private fun useAchievementCustomUI() = true
    private fun useSyncAccountCustomUI() = true
}
