/*
 * Signs the player in to Google Play Games through Google Sign-In and exposes achievements,
 * leaderboards and the cached Games player ID to the rest of the auth layer. Login first tries a
 * silent sign-in and falls back to the interactive sign-in screen, whose result returns through
 * onResult. Both paths end in onConnected, which builds the Games clients, fetches the player ID
 * and stores it with the server auth code before marking the provider logged in. One pending
 * InternalConnectedListener and one login or logout listener are held at a time, and each is
 * cleared after it is told the outcome. The achievement and leaderboard calls check isConnected
 * and then depend on the clients that onConnected built.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.recaptcha.Recaptcha
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import java.security.SecureRandom

object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {

    val TAG: String = AuthV4ProviderGoogle::class.java.simpleName

    private const val KEY_googlePlayAppId = "@playAppId"
    /**
     * Read once on first use from the provider JSON; later changes to that JSON are not seen.
     */
    private val GOOGLE_PLAY_APP_ID: String by lazy {
        providerJsonObject.optString(KEY_googlePlayAppId, "")
    }
    private const val KEY_googleServerClientId = "@serverClientId"
    private val GOOGLE_SERVER_CLIENT_ID: String by lazy {
        // Takes the first non-blank of three sources: the core Configuration value, then the
        // provider JSON key, then the string resource. For example, if the Configuration value is
        // blank and the JSON holds an ID, the JSON value wins. A null resource gives an empty
        // string, which makes isProvisionalKey false.
        com.prilerex.hivecore.Configuration.googleServerClientId.takeUnless { it.isBlank() } ?: providerJsonObject.optString(KEY_googleServerClientId, "").takeUnless { it.isBlank() } ?: Resource.getString("google_server_client_id") ?: ""
    }

    /**
     * The single pending sign-in callback. signInSilently overwrites it, and onConnected or a
     * failed sign-in result clears it after calling it once.
     */
    private var mInternalConnectedListener: InternalConnectedListener? = null

    /**
     * The negative start values cannot equal any code from generatorRequestCode, which returns 0
     * to 65499, so onResult matches none of them before the first flow begins.
     */
    private var mRequestCodeSignIn = -1
    private var mRequestCodeAchievement = -2
    private var mRequestCodeLeaderboards = -3

    private var mGamesClient: GamesClient? = null
    private var mAchievementsClient: AchievementsClient? = null
    private var mLeaderboardsClient: LeaderboardsClient? = null
    private var mPlayersClient: PlayersClient? = null
    /**
     * The account cached by onConnected. onStop clears it, so the next signInSilently skips its
     * shortcut and asks the client again.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    private var googleAchievementsListener: ProviderGoogle.GoogleAchievementsListener? = null
    private var googleLeaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener? = null

    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions
    internal var mLoginListener: ProviderLoginListener? = null
    private var mLogoutListener: ProviderLogoutListener? = null

    override var userToken: String? = null
        get() = if (isLogIn) mGoogleSignInAccount?.idToken else null
    val isConnected: Boolean
        @JvmName("isConnectedProperty") get() {
            val account = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
            // Needs a last signed-in account on the recent activity, a usable client
            // (isInitialized may create one here) and every scope requested in the sign-in
            // options.
            return account != null && isInitialized() && GoogleSignIn.hasPermissions(
                account, *mGoogleSignInOptions.scopeArray)
        }

    // Callers use both the property and this function.
    fun isConnected(): Boolean = isConnected

    /**
     * Has a side effect: on the first check it runs initialize, so callers do not need to call
     * initialize themselves.
     */
    private fun isInitialized(): Boolean = ::mGoogleSignInClient.isInitialized || initialize()

    fun initialize(): Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")

        // Passes false, unlike login, and returns false without building any client when Play
        // Services are unavailable.
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
            return false
        }

        return try {
            // Starts from the games sign-in defaults. It requests both an ID token, which backs
            // userToken, and a server auth code, which onConnected requires and stores, for the
            // same server client ID.
            mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
                .build()

            mGoogleSignInClient =
                GoogleSignIn.getClient(HiveActivity.recentActivity, mGoogleSignInOptions)

            true
        } catch (e: Exception) {
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
            false
        }
    }

    /**
     * Runs three checks in order (Play Services, both configured IDs, client creation), and each
     * failure reports to the listener right away. On success the listener is kept in
     * mLoginListener, called once when the silent or interactive sign-in finishes, and then
     * cleared.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Login()")

        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true)) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleNotSupported))
            return
        }

        if (!isProvisionalKey()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        if (isInitialized()) {
            mLoginListener = listener
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    // The account ID becomes the provider user ID only when it is non-null.
                    // onConnected has already refused blank IDs before it calls onSuccess.
                    googleSignInAccount.id?.let {
                        myProviderInfo.providerUserId = it
                    }
                    mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.SUCCESS, Code.Success))
                    mLoginListener = null
                }

                override fun onFailure() {
                    mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLogin))
                    mLoginListener = null
                }
            })
        } else {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
        // Stored so that signOut or onDisconnected can report the outcome later.
        mLogoutListener = listener
        signOut()
    }

    /**
     * Ignores bRemoveProviderAlso and behaves the same as the one-argument logout.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean){
        logout(listener)
    }

    override fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        // If Recaptcha.execute throws, the listener receives status -4 with a null response
        // instead of the exception.
        runCatching {
            Recaptcha.execute { status, response ->
                listener(status, response)
            }
        }.onFailure {
            LoggerImpl.w("Execute Recaptcha failed: $it")
            listener(-4, null)
        }
    }

    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()
        // Only checks for a changed Google account when a check-provider listener is set, the
        // provider is logged in, and the current player info holds a Google provider user ID.
        if (isSetCheckProviderListener && isLogIn) {
            val hasProviderUserId =
                !AuthV4Impl.playerInfo?.providerInfoData
                    ?.get(AuthV4.ProviderType.GOOGLE)
                    ?.providerUserId
                    .isNullOrBlank()
            if (hasProviderUserId && isInitialized()) {
                signInSilently(object : InternalConnectedListener {
                    override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                        val newGoogleSignInAccountId = googleSignInAccount.id
                        if (newGoogleSignInAccountId != null) {
                            // Reports a change only when a previous userId exists and differs from
                            // the account now signed in. A blank userId or the same ID gives no
                            // notification.
                            if (userId.isNotBlank() && userId != newGoogleSignInAccountId) {
                                LoggerImpl.d(TAG, "GoogleSignIn: notifyChangedProviderInfo()")
                                notifyChangedProviderInfo(AuthV4.ProviderInfo(AuthV4.ProviderType.GOOGLE, newGoogleSignInAccountId, GOOGLE_PLAY_APP_ID))
                            }
                        } else {
                            LoggerImpl.d(TAG, "mGoogleSignInAccountId is null")
                        }
                    }

                    // A failed re-check on start is ignored; the logged-in state is left as it is.
                    override fun onFailure() {
                    }
                })
            }
        }
    }

    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        mGoogleSignInAccount = null
        super.onStop()
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)

        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")
        if (requestCode == mRequestCodeSignIn) {
            // The sign-in result is handed to onConnected, which tells the pending listener. A
            // successful task with a null account only runs onDisconnected, and the pending
            // listener is not called in that case.
            GoogleSignIn.getSignedInAccountFromIntent(intent).addOnCompleteListener { task: Task<GoogleSignInAccount?> ->
                if (task.isSuccessful) {
                    val googleSignInAccount = task.result
                    if (googleSignInAccount != null) { onConnected(googleSignInAccount) } else { onDisconnected() }
                } else {
                    logTaskError(task)
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
        } else if (requestCode == mRequestCodeAchievement) {
            googleAchievementsListener?.onAchievementsResult(
                if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    ResultAPI(Code.AuthV4GoogleLogout, "")
                } else {
                    ResultAPI()
                }
            )
        } else if (requestCode == mRequestCodeLeaderboards) {
            googleLeaderboardsListener?.onLeaderboardsResult(
                if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    ResultAPI(Code.AuthV4GoogleLogout, "")
                } else {
                    ResultAPI()
                }
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Google is not supported provider.")

        // Posted to the main thread, so the not-supported result arrives after this method
        // returns.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4ProviderNotSupportGetFriends,"[getFriends] Google is not supported provider."), null)
        }
    }

    override fun getProfile() = getProfile(null)

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Both values come from the account cached by onConnected. With no cached account the
        // image is null, the name is empty, and the result is a failure.
        userProfileImage = mGoogleSignInAccount?.photoUrl?.toString()
        userName = mGoogleSignInAccount?.displayName ?: ""
        val result = if (userProfileImage.isNullOrBlank()) {
            val message = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(message)
            ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailUploadProfile, message)
        } else ResultAPI()

        // A null listener still updates userProfileImage and userName; only the callback is
        // skipped.
        mainThreadHandler.post { listener?.onProviderGetProfileListener(result) }
    }

    /**
     * True only when both the Play app ID and the server client ID are non-blank; login refuses to
     * start otherwise.
     */
    override fun isProvisionalKey() = GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()

    /**
     * Internal callback between the sign-in paths and their callers: onSuccess gets the fully
     * connected account, and onFailure gets no details.
     */
    interface InternalConnectedListener {
        fun onSuccess(googleSignInAccount: GoogleSignInAccount)
        fun onFailure()
    }

    private fun signInSilently(internalConnectedListener: InternalConnectedListener) {
        LoggerImpl.i(TAG,"GoogleSignIn : call signInSilently()")
        mInternalConnectedListener = internalConnectedListener
        // Shortcut for an already connected session. If getLastSignedInAccount returns null here,
        // nothing runs and the pending listener is left waiting.
        if (isConnected && mGoogleSignInAccount != null) {
            LoggerImpl.i(TAG,"GoogleSignIn : signInSilently() - Already signed in")
            GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)?.let { onConnected(it) }
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    LoggerImpl.i(TAG,"GoogleSignIn : success signInSilently()")
                    // A successful silent sign-in with a null account goes to the interactive
                    // flow, the same as a failed one.
                    task.result?.let { onConnected(it) } ?: signInInteractively()
                } else {
                    LoggerImpl.i(null, "GoogleSignIn : failure signInSilently()")
                    signInInteractively()
                }
            }
        }
    }

    private fun signInInteractively() {
        LoggerImpl.i(TAG,"GoogleSignIn : call signInInteractively()")
        // A fresh code is drawn for each attempt and stored, so onResult only treats the result of
        // this latest sign-in screen as a sign-in result.
        mRequestCodeSignIn = generatorRequestCode()
        val signInIntent = mGoogleSignInClient.signInIntent
        HiveActivity.recentActivity.startActivityForResultCatching(signInIntent, mRequestCodeSignIn)
    }

    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG,"GoogleSignIn : call onConnected()")
        mGoogleSignInAccount = googleSignInAccount
        mAchievementsClient = Games.getAchievementsClient(Configuration.context, googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(Configuration.context, googleSignInAccount)
        mGamesClient = Games.getGamesClient(Configuration.context, googleSignInAccount).apply {
            // Games pop-ups are attached to the root content view of the recent activity.
            setViewForPopups(HiveActivity.recentActivity.findViewById(android.R.id.content))
        }
        mPlayersClient = Games.getPlayersClient(Configuration.context, googleSignInAccount).apply {
            // Login does not finish until the Games player ID lookup completes. isLogIn and
            // onSuccess are only reached inside this callback.
            currentPlayerId.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val providerUserId = googleSignInAccount.id
                    val googleGamesPlayerId = task.result
                    val authCode = googleSignInAccount.serverAuthCode

                    // All three values are required. A blank serverAuthCode fails the login even
                    // when the player ID was found.
                    if (providerUserId.isNullOrBlank() || googleGamesPlayerId.isNullOrBlank() || authCode.isNullOrBlank()) {
                        logTaskError(task)
                        onDisconnected()
                        mInternalConnectedListener?.onFailure()
                        mInternalConnectedListener = null
                    } else {
                        // Keys are the prefix plus the account ID: an account ID of 1234 stores
                        // under playerId@1234 and authCode@1234, which is where getGooglePlayerId
                        // looks them up.
                        Property.INSTANCE.setValue(PLAYER_ID_PREFIX_KEY + providerUserId, googleGamesPlayerId)
                        Property.INSTANCE.setValue(AUTH_CODE_PREFIX_KEY + providerUserId, authCode)
                        Property.INSTANCE.writeProperties()

                        isLogIn = true

                        LoggerImpl.iL(TAG,
                            "GoogleSignIn : call onConnected() - " +
                                "\nGoogleSignInAccountId (Provider UserId) : $providerUserId" +
                                "\nGoogleGamesPlayerId : $googleGamesPlayerId")
                        mInternalConnectedListener?.onSuccess(googleSignInAccount)
                        mInternalConnectedListener = null
                    }
                } else {
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
        }
    }

    /**
     * Only calls the client's sign-out when a connected session exists. Otherwise the logout
     * listener is told of success at once.
     */
    private fun signOut() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")
        if (isConnected && isInitialized()) {
            mGoogleSignInClient.signOut().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // onDisconnected sends the success result to the logout listener.
                    onDisconnected()
                } else {
                    logTaskError(task)
                    // On failure the logout listener gets the failure, but the client and login
                    // state are not reset.
                    mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLogout))
                    mLogoutListener = null
                }
            }
        } else {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
        }
    }

    private fun onDisconnected() {
        LoggerImpl.i(TAG,"GoogleSignIn : Call onDisconnected()")
        mAchievementsClient = null
        mLeaderboardsClient = null
        // Games and players clients are kept, but achievement and leaderboard clients are cleared,
        // so those calls are skipped until reconnect.
        myProviderInfo.providerUserId = ""
        isLogIn = false
        // Also runs after failed sign-ins, so any logout listener still pending at that point
        // receives this success result.
        mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, Code.Success))
        mLogoutListener = null
    }

    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        if (achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }

        // Both the isConnected check and the null-safe client call are needed. A session restored
        // by the platform can pass isConnected before onConnected has built the clients, and then
        // the call is skipped and only a given listener is told of the failure.
        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call reveal()")
                    // With no listener, the fire-and-forget reveal is used and nothing reports its
                    // outcome.
                    mAchievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call revealImmediate()")
                    if (mAchievementsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsReveal))
                    mAchievementsClient?.revealImmediate(achievementId)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, Code.Success))
                        } else {
                            logTaskError(task)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsReveal))
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions are only printed; a listener passed in is not told.
                e.printStackTrace()
            }
        } else { listener?.let { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")}
    }

    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        if (achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }

        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call unlock()")
                    mAchievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call unlockImmediate()")
                    if (mAchievementsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsUnlock))
                    mAchievementsClient?.unlockImmediate(achievementId)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, Code.Success))
                        } else {
                            logTaskError(task)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsUnlock))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else { listener?.let { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")}
    }

    @JvmOverloads
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ProviderGoogle.GoogleAchievementsListener? = null) {
        if (incrementalAchievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }

        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call increment()")
                    mAchievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call incrementImmediate()")
                    if (mAchievementsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsIncrement))
                    mAchievementsClient?.incrementImmediate(incrementalAchievementId, value)?.addOnCompleteListener {
                        task ->
                        if (task.isSuccessful) {
                            listener.onAchievementsResult(ResultAPI(ResultAPI.SUCCESS, Code.Success))
                        } else {
                            logTaskError(task)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailAchievementsIncrement))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else { listener?.let { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")}
    }

    fun showAchievements(listener: ProviderGoogle.GoogleAchievementsListener) {
        LoggerImpl.i(TAG,"GoogleSignIn : Call showAchievements()")
        // Stored for onResult, which reports how the achievements screen was closed.
        googleAchievementsListener = listener
        if (isConnected) {
            try {
                // A new request code is drawn before the intent is fetched, so onResult can match
                // the screen launched below.
                mRequestCodeAchievement = generatorRequestCode()
                if (mAchievementsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowAchievements))
                mAchievementsClient?.let {
                    it.achievementsIntent?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Launched with the plain startActivityForResult, not the catching
                            // wrapper used for sign-in; an exception thrown here comes out inside
                            // the task callback, outside the try block.
                            HiveActivity.recentActivity.startActivityForResult(
                                task.result,
                                mRequestCodeAchievement)
                        } else {
                            logTaskError(task)
                            listener.onAchievementsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowAchievements))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowAchievements, "$e"))
            }
        } else { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) }
    }

    @JvmOverloads
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ProviderGoogle.GoogleLeaderboardsListener? = null) {
        if (leaderboardId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }

        if (isConnected) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call submitScore()")
                    mLeaderboardsClient?.submitScore(leaderboardId, score)
                } else {
                    LoggerImpl.i(TAG,"GoogleSignIn : Call submitScoreImmediate()")
                    if (mLeaderboardsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore))
                    mLeaderboardsClient?.submitScoreImmediate(leaderboardId, score)?.addOnCompleteListener {
                        task ->
                        if (task.isSuccessful) {
                            listener.onLeaderboardsResult(ResultAPI(ResultAPI.SUCCESS, Code.Success))
                        } else {
                            logTaskError(task)
                            listener.onLeaderboardsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else { listener?.let { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) } ?: LoggerImpl.i("AuthV4GoogleNeedSignIn")}
    }

    fun showLeaderboards(listener: ProviderGoogle.GoogleLeaderboardsListener) {
        LoggerImpl.i(TAG,"GoogleSignIn : Call showLeaderboards()")
        // Kept for onResult, which reports the leaderboard screen's close result, including a
        // reconnect-required response.
        googleLeaderboardsListener = listener
        if (isConnected) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode()
                if (mLeaderboardsClient == null) listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowLeaderboards))
                mLeaderboardsClient?.let {
                    it.allLeaderboardsIntent?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            HiveActivity.recentActivity.startActivityForResult(
                                task.result,
                                mRequestCodeLeaderboards)
                        } else {
                            logTaskError(task)
                            listener.onLeaderboardsResult(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowLeaderboards))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4GoogleResponseFailShowLeaderboards, "$e"))
            }
        } else { listener.toMainThread(ResultAPI(ResultAPI.CANCELED, Code.AuthV4GoogleNeedSignIn)) }
    }

    /**
     * Answers on the caller's thread from stored values only; no sign-in or network call is made.
     */
    fun getGooglePlayerId(listener: ProviderGoogle.GooglePlayerIdListener) {
        var resultAPI = ResultAPI()
        var googleGamesPlayerId = ""
        var authCode = ""

        AuthV4.getPlayerInfo()?.providerInfoData?.let { providerInfoData ->
            val providerUserId = providerInfoData[AuthV4.ProviderType.GOOGLE]?.providerUserId
            googleGamesPlayerId = Property.INSTANCE.getValue(PLAYER_ID_PREFIX_KEY + providerUserId, "")
            authCode = Property.INSTANCE.getValue(AUTH_CODE_PREFIX_KEY + providerUserId, "")
        }

        // NOT_SUPPORTED is reported only when the ID is blank and no Google provider is present. A
        // blank ID with a Google provider still gives the default result.
        if (googleGamesPlayerId.isNullOrBlank() && !AuthV4Impl.hasGoogleProvider) {
            resultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4GoogleNotSupported)
        }
        LoggerImpl.iL(TAG,
            "GoogleSignIn : getGooglePlayerId - " +
                "\nGoogleGamesPlayerId : $googleGamesPlayerId")

        listener.onPlayerIdResult(resultAPI, googleGamesPlayerId, authCode)
    }

    private fun getTaskErrorCode(task: Task<*>): Int {
        val exception =
            task.exception as? ApiException
        // Gives -99 when the task has no exception or its exception is not an ApiException.
        return exception?.statusCode ?: -99
    }

    private fun logTaskError(task: Task<*>) {
        val statusCode = getTaskErrorCode(task)
        LoggerImpl.d(TAG,"TaskError: ${CommonStatusCodes.getStatusCodeString(statusCode)}")
    }

    /**
     * Posts the result to the main thread, so a failure reported this way arrives after the
     * calling method returns.
     */
    private fun ProviderGoogle.GoogleAchievementsListener.toMainThread(resultAPI: ResultAPI) {
        mainThreadHandler.post {
            this.onAchievementsResult(resultAPI)
        }
    }

    private fun ProviderGoogle.GoogleLeaderboardsListener.toMainThread(resultAPI: ResultAPI) {
        mainThreadHandler.post {
            this.onLeaderboardsResult(resultAPI)
        }
    }

    /**
     * nextInt(65500) returns 0 to 65499. A new SecureRandom is created on each call.
     */
    private fun generatorRequestCode(): Int = SecureRandom().nextInt(65500).let { if (it < 0) -it else it }

    /**
     * Prefixes for the per-account Property keys written in onConnected and read in
     * getGooglePlayerId.
     */
    private const val PLAYER_ID_PREFIX_KEY = "playerId@"
    private const val AUTH_CODE_PREFIX_KEY = "authCode@"
}
