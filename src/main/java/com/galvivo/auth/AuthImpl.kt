/*
 * Runs Auth v1 as chains of callbacks over shared singleton state. initialize goes through
 * configuration, permissions, the agreement decision and the verifier, then settles a login type
 * and ends in onInitializeFinish. login, the selection calls and logout require isInitialized, are
 * guarded by isLoginInProgress, write sessions through Property.INSTANCE, and end in onLoginFinish
 * or onLogoutFinish, which publish to HiveLifecycle before calling back on the main thread.
 * loginType moves to AUTO after a successful login, to SELECT on an account conflict, back to AUTO
 * after a selection, and to ACCOUNT after logout or an invalid session. One JSON property holds
 * the agreement version per country and the vids already logged under it.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.logincenter.LoginCenter
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth v1: initialize (configuration, permissions, agreement, verifier, login type), the
 * login-center logins (guest, account, selection), logout, terms, adult confirm, maintenance check
 * and emergency mode. Requests go through AuthNetwork; sign-in state is published through
 * HiveLifecycle, whose listeners start push, promotion and analytics.
 */
object AuthImpl {
    /**
     * Each initialize call replaces this listener. onInitializeFinish reports only through it, so
     * a result that arrives while it is null is never delivered.
     */
    private var internalAuthInitializeListener: Auth.AuthInitializeListener? = null
    /**
     * Set only just before the agreement screen opens, otherwise it keeps its previous value (0 at
     * start). onInitializeFinish records it for the current country. A 0 only creates a missing
     * entry and never overwrites an existing one.
     */
    private var checkedAgreementVersion = 0
    /**
     * Null until an initialize finishes, and null again after memoryReset.
     */
    private var loginType: Auth.LoginType? = null
    private var isInitialized = false
    /**
     * The single guard for login, the selection calls and logout. Every path that sets it clears
     * it before reporting, and the blacklist paths clear it only when the dialog closes.
     */
    private var isLoginInProgress = false
    private var currentAccount: Auth.Account? = null
    /**
     * Set only by a conflicting account login. Both selection calls need it to be non-empty.
     */
    private var recentSelectAccountUrl: String? = null
    /**
     * Cleared by the internal listener on any result, by the XML failure branch, or by
     * memoryReset.
     */
    private var isInProgressInitialize = false
    /**
     * Set only by setEmergencyModeWithUid and cleared by memoryReset.
     */
    private var isEmergencyMode = false
    /**
     * agreement_show from the last GetAgreement response. A value of 0 stops
     * sendAgreementLogWithVid.
     */
    private var agreementShowValue = 0
    /**
     * Handed to HiveLifecycle.onInitializeFinished when initialization succeeds.
     */
    private var isSdkV1 = false
    /**
     * Defaults to true, so checkMaintenance shows its dialog whenever isShow is true until
     * setShowsNoticePopup(false).
     */
    private var showsNoticePopup = true
    private var peppermintCurrentUid: String? = null

    /**
     * The vid whose agreement log is being sent. AuthNetwork.ActiveUser.agreement reads it, and the
     * response handler clears it after use.
     */
    var loginedVid: String = ""

    interface PreLoginListener {
        /**
         * extraInfo is null whenever result is a failure.
         */
        fun onPreLoginFinish(result: ResultAPI, extraInfo: JSONObject?)
    }

    /**
     * Maintenance info for the SDK's own dialogs: a blacklist notice carries an HTML message and
     * the blacklist layout.
     */
    class AuthMaintenanceInfoInternal(
        title: String, message: String, button: String, action: Auth.AuthMaintenanceActionType,
        url: String, remainingTime: Int, customerButton: String, customerLink: String
    ) : Auth.AuthMaintenanceInfo(title, message, button, action, url, remainingTime, customerButton, customerLink) {
        /**
         * Set only for blacklist notices, which carry the HTML form of the message.
         */
        var htmlMessage: String? = null
        /**
         * DEFAULT for maintenance notices; showBlacklist switches it to BLACKLIST.
         */
        var dialogType = AuthMaintenanceDialogType.DEFAULT

        enum class AuthMaintenanceDialogType { DEFAULT, BLACKLIST }
    }

    /**
     * True only after an initialize that succeeded, until memoryReset clears it.
     */
    fun isInitialize(): Boolean = isInitialized

    // Callers use both the property and the function.
    val isInitialize: Boolean @JvmName("isInitializeProperty") get() = isInitialized

    fun initializeV4(listener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?) {
        // The v4 path leaves the zone as already configured.
        initialize(listener, engagementListener, false)
    }

    fun initializeV1(zone: ZoneType, listener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?) {
        // The zone is set before the shared initialize, so every later step of that run sees it.
        ConfigurationImpl.setZone(zone)
        initialize(listener, engagementListener, true)
    }

    private fun postInitializeResult(listener: Auth.AuthInitializeListener?, result: ResultAPI) {
        // Posted so that even the early rejections reach the listener on the main thread. The
        // message is logged at error level whatever the code is.
        Handler(Looper.getMainLooper()).post {
            Log.e("HIVE", result.message)
            listener?.onAuthInitialize(result, null)
        }
    }

    /**
     * Steps: configuration XML, permissions, GetAgreement, agreement UI, verifier, agreement log,
     * login type, onInitializeFinish. They chain through callbacks, so this returns before
     * initialization ends. Every early failure is reported on the main thread.
     */
    private fun initialize(initializeListener: Auth.AuthInitializeListener?, engagementListener: Promotion.EngagementListener?, isSdkV1: Boolean) {
        // v1 and v4 auth are mutually exclusive.
        if (HiveLifecycle.isSetup) {
            // Neither in-progress flag is touched, so this rejection leaves no state behind.
            postInitializeResult(initializeListener, ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthOnRunningV4, "AuthV4 is already setup. Please use AuthV4 class."))
            return
        }
        if (isInProgressInitialize) {
            // The first run goes on, and only this second caller gets IN_PROGRESS.
            postInitializeResult(initializeListener, ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressInitialize, "Auth initialize is already in progress!"))
            return
        }
        // Set before any asynchronous step so that overlapping calls are rejected from this point
        // on.
        isInProgressInitialize = true
        this.isSdkV1 = isSdkV1

        // Taken here, on the caller's thread, because the callbacks run later with a different
        // stack. The name labels the callback log.
        val fApiName = LoggerImpl.getCallMethodName(2)

        val sbVersion = StringBuffer("\n=== SDK Version ===\nHIVE SDK=").append(Configuration.hiveSDKVersion)
        val refSDKVersion = ConfigurationImpl.getReferenceSDKVersion()
        // The reference SDK line is added only when it is non-empty.
        if (refSDKVersion.isNotEmpty()) sbVersion.append("\n").append(refSDKVersion)
        sbVersion.append("\n=== SDK Version ===\n\n\n")
        LoggerImpl.i("HIVE", sbVersion.toString())

        // Registered before the configuration is parsed, so it stays registered even if this
        // initialize fails.
        engagementListener?.let { PromotionImpl.setEngagementListener(it) }

        val isSuccess = ConfigurationImpl.parseXmlConfigurationFile()
        // The default Facebook permission is applied even when the configuration fails to parse.
        if (ConfigurationImpl.getFacebookPermissions() == null) {
            // The default list is applied only when the configuration supplied none.
            setFacebookPermission(listOf("user_friends"))
        }
        // The internal listener that normally clears the flag does not exist yet.
        if (!isSuccess) {
            isInProgressInitialize = false
            postInitializeResult(initializeListener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidConfigurationXml, "parse error - check configuration xml file"))
            return
        }

        LoggerImpl.i(Auth.TAG, "\n=== Advertising ID in initialize ===\n" +
                (Android.getAdvertisingId() ?: "It could not obtained Advertising Id") + "\n=== Advertising ID ===\n\n")
        // The emulator check here runs only when an activity is known, and its result is not used.
        if (HiveActivity.isActivityInitialized()) Android.isEmulator(HiveActivity.recentActivity)

        if (ConfigurationImpl.getPermissions()[Configuration.HIVEPermissionType.SDWRITE] == true) {
            // Storage permission is requested only when the configuration enables SDWRITE.
            CheckPermission.setEnableRequestStoragePermission()
        }

        // An empty app id falls back to the package name.
        if (ConfigurationImpl.getAppId().isEmpty()) {
            // A null package name leaves the app id empty.
            ConfigurationImpl.setAppId(Android.getPackageName() ?: "")
        }

        // Marks the instance initialized only on success and clears the in-progress flag on every
        // outcome, so a failed initialize can be retried. The caller's callback runs on the main
        // thread.
        internalAuthInitializeListener = object : Auth.AuthInitializeListener {
            override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) {
                if (result.isSuccess()) {
                    // Only a success marks the object initialized. A failed run leaves
                    // isInitialized false, so login and the other calls keep rejecting.
                    isInitialized = true
                }
                isInProgressInitialize = false
                Handler(Looper.getMainLooper()).post {
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                    initializeListener?.onAuthInitialize(result, authInitResult)
                }
            }
        }
        LoggerImpl.i(Auth.TAG, "[API_CALL] ===  Auth.initialize() ===\nlistener = $initializeListener")

        // The referrer is sent once, while it is unsent and a referrer value exists.
        if (Property.INSTANCE.getValue(AuthKeys.IS_SENT_REFERRER) != "true" && !Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER).isNullOrEmpty()) {
            // Initialization does not wait for this request. Only a successful response marks the
            // referrer sent, so any failure sends it again on the next initialize.
            AuthNetwork.ActiveUser.referrer {
                if (it.response.isSuccess) {
                    Property.INSTANCE.setValue(AuthKeys.IS_SENT_REFERRER, "true")
                    Property.INSTANCE.writeProperties()
                }
            }
        }

        // Runtime permissions exist only from API 23 on. Below that, or once checked, the flow goes
        // straight to GetAgreement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || CheckPermission.isChecked()) {
            LoggerImpl.i(Auth.TAG, "[initialize 1. Android 6.0 permission check ...PASS]")
            requestGetAgreement()
        } else {
            LoggerImpl.i(Auth.TAG, "[initialize 1. Android 6.0 permission check]")
            CheckPermission.launchFlow(Configuration.context, object : CheckPermission.OnAuthCheckPermissionListener {
                override fun onAuthCheckPermissionListener() {
                    LoggerImpl.d(Auth.TAG, "[Auth] onAuthCheckPermissionListener")
                    // Recorded before moving on, so later initialize calls skip the permission
                    // flow.
                    CheckPermission.checked()
                    requestGetAgreement()
                }
            })
        }

        // The emulator check does not hold up initialization. An analytics event is sent only when
        // the result changed: first detection, detection gone, another emulator or another cause.
        try {
            // The last stored emulator name and cause are the baseline for the comparison below.
            var emulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
            var emulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")
            val result = EmulatorDetector(HiveActivity.recentActivity).checkEmulator()
            // The toast and the clipboard copy appear only when logging is enabled.
            if (result != null && ConfigurationImpl.useLog) {
                Android.runOnMainThread {
                    Android.copyToClipboard(HiveActivity.recentActivity, "EmulatorDetector", result.cause)
                    Toast.makeText(HiveActivity.recentActivity, result.emulatorName, Toast.LENGTH_LONG).show()
                }
            }
            // For example, stored "" with a detection of "X" stores "X" and its cause. Stored "X"
            // with no detection keeps the name "X", empties the cause and sends "X" with an empty
            // cause.
            if (emulatorName.isEmpty() && result != null) {
                emulatorName = result.emulatorName
                emulatorCause = result.cause
            } else if (emulatorName.isNotEmpty() && result == null) {
                emulatorCause = ""
            } else if (emulatorName.isNotEmpty() && result != null && (emulatorName != result.emulatorName || emulatorCause != result.cause)) {
                emulatorName = result.emulatorName
                emulatorCause = result.cause
            } else {
                // Nothing follows this block in initialize, so the return only skips storing and
                // sending.
                return
            }
            Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
            Property.INSTANCE.setValue("EmulatorCause", emulatorCause)
            Property.INSTANCE.writeProperties()
            AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, emulatorCause)
        } catch (e: Exception) {
            // Any exception from the detector or from storage is printed only. The agreement chain
            // started above keeps running.
            e.printStackTrace()
        }
    }

    /**
     * Step 2. The response is processed even when the request failed; processAgreement then falls
     * through on the nonzero errno.
     */
    private fun requestGetAgreement() {
        LoggerImpl.i(Auth.TAG, "[initialize 2. RequestGetAgreement]")
        // Only one GetAgreement runs per initialize. The chain continues inside this callback.
        AuthNetwork.ActiveUser.getAgreement().request {
            val response = it.response
            if (!response.result.isSuccess) {
                LoggerImpl.w(Auth.TAG, "[RequestGetAgreement] request failed : ${response.result}")
            }
            LoggerImpl.i(Auth.TAG, "[Response GetAgreement] ${response.contentString}")
            // Kept so that showTerms can open it later without another request.
            if (response.agreement_review_url.isNotEmpty()) {
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, response.agreement_review_url)
                Property.INSTANCE.writeProperties()
            }
            processAgreement(response)
        }
    }

    /**
     * True only when the stored state equals the completed value. A missing property counts as not
     * completed.
     */
    private fun isCheckedAgreement(): Boolean =
        Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED

    /**
     * The log property is set to sending before the dialog opens, so onAgreementUIFinish posts the
     * agreement log. UserAgreeDialog goes on to onAgreementUIFinish when it closes.
     */
    private fun needAgreementShowing(agreementData: GetAgreement.GetAgreementResponse) {
        // Written before the dialog starts, so a process that dies with the dialog open still has
        // the sending state on the next start.
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
        Property.INSTANCE.writeProperties()

        Handler(Looper.getMainLooper()).post {
            val intent = Intent(Configuration.context, UserAgreeDialog::class.java)
            intent.putExtra("agreement_version", agreementData.agreement_version)
            intent.putExtra("url", agreementData.agreement_url)
            intent.putExtra("agreement_ex_url", agreementData.agreement_ex_url)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            if (Configuration.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Configuration.context.startActivity(intent)
        }
    }

    /**
     * Shows the same dialog with the main agreement URL emptied, so only the extra agreement loads.
     */
    private fun needSMSShowing(agreementData: GetAgreement.GetAgreementResponse) {
        // This changes the response object itself, so later reads of agreement_url on it see "".
        agreementData.agreement_url = ""
        needAgreementShowing(agreementData)
    }

    /**
     * Stored shape: {"KR": {"version": 3, "vid": ["v1", "v2"]}}, the agreement version per country
     * and the vids whose agreement log was sent under it. -1 when nothing is stored.
     */
    private fun getAgreementVersionWithCountry(country: String): Int {
        // For example, with stored {"KR":{"version":3,"vid":[]}}, the country "kr" is uppercased
        // and gives 3, "JP" gives -1, and unparsable text gives -1.
        val strData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID) ?: return -1
        return try {
            JSONObject(strData).optJSONObject(country.uppercase())?.getInt("version") ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Creates the country entry if missing; an existing entry changes only for a strictly greater
     * version, which also empties its vid list so every vid is logged again.
     */
    private fun setAgreementCountryAndVersionInfo(country: String, version: Int) {
        // Kotlin's uppercase() ignores the device locale, so the key is the same on every device.
        val key = country.uppercase()
        try {
            val json = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)?.let { JSONObject(it) } ?: JSONObject()
            val entry = json.optJSONObject(key)
            // For example, with version 3 stored, a call with 3 or 2 returns unchanged, while 4
            // replaces the entry with version 4 and an empty vid list.
            if (entry != null && version <= entry.getInt("version")) return
            json.put(key, JSONObject().put("version", version).put("vid", JSONArray()))
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, json.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun ignoreAgreementShowing(agreementData: GetAgreement.GetAgreementResponse, isCreateInfo: Boolean) {
        if (isCreateInfo) {
            // With isCreateInfo false the country record is left exactly as it is.
            setAgreementCountryAndVersionInfo(ConfigurationImpl.getHiveCountry(), agreementData.agreement_version)
        }
        executeModules()
    }

    /**
     * Marks the agreement as completed on this device and goes on to the verifier step.
     */
    private fun executeModules() {
        // This is also reached on the errno and configuration-off paths, so those mark the
        // agreement completed without any screen.
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
        Property.INSTANCE.writeProperties()
        onAgreementUIFinish()
    }

    private fun hasAgreementEx(agreementData: GetAgreement.GetAgreementResponse) =
        agreementData.agreement_ex_show == 1 && agreementData.agreement_ex_url.isNotEmpty()

    /**
     * Step 3: whether the agreement screen must be shown. A nonzero errno, or the agreement screen
     * switched off in the configuration, goes on as if the agreement were complete.
     */
    private fun processAgreement(agreementData: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(Auth.TAG, "[initialize 3. processAgreement]")
        // Stored before any branch, so a later login reads the value even when errno was nonzero.
        agreementShowValue = agreementData.agreement_show
        // The bundled agreement file is chosen on every response, whatever the branch.
        setAgreementLocalData()
        // Country and timezone from this response are applied only when errno is 0 and the
        // agreement is switched on.
        if (agreementData.errno != 0 || !ConfigurationImpl.getAuthV1Agreement()) {
            executeModules()
            return
        }
        agreementData.hive_country?.let { ConfigurationImpl.setHiveCountry(it) }
        agreementData.timezone?.let { ConfigurationImpl.setHiveTimeZone(it) }

        if (agreementData.agreement_show == 0 && agreementData.agreement_ex_show == 0) {
            // The version is forced to 0, so a missing country entry is created with version 0.
            agreementData.agreement_version = 0
            ignoreAgreementShowing(agreementData, true)
        } else if (isCheckedAgreement()) {
            // Shown again only when the version stored for the current country differs from the
            // server's. A country with no entry counts as a new user, with no screen.
            val versionWithCountry = getAgreementVersionWithCountry(ConfigurationImpl.getHiveCountry())
            // For example, with 3 stored and the server at 4, the screen is shown. With 4 stored,
            // the server at 4 and the extra agreement on, only the extra agreement is shown. With
            // 4 stored and no extra agreement, nothing is shown.
            if (versionWithCountry != -1 && versionWithCountry != agreementData.agreement_version) {
                checkedAgreementVersion = agreementData.agreement_version
                needAgreementShowing(agreementData)
            } else if (hasAgreementEx(agreementData)) {
                needSMSShowing(agreementData)
            } else if (versionWithCountry != -1) {
                ignoreAgreementShowing(agreementData, false)
            } else {
                // Anything but the completed value makes onAgreementUIFinish send the log again.
                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                // A country with no stored entry gets one created at the server's version.
                ignoreAgreementShowing(agreementData, true)
            }
        } else {
            // Nothing completed on this device yet: the screen is always shown.
            checkedAgreementVersion = agreementData.agreement_version
            needAgreementShowing(agreementData)
        }
    }

    /**
     * Step 4, after the agreement screen (UserAgreeDialog calls it when it closes) or in its place:
     * the verifier, then the agreement log unless already completed, then the login type.
     */
    fun onAgreementUIFinish() {
        LoggerImpl.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]")
        // The verifier is asynchronous. Everything after it runs from its callback.
        AuthVerifier.verifier(object : AuthVerifier.OnAuthVerifiedListener {
            override fun onAuthVerifiedListener() {
                if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY) == AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED) {
                    // With the log already completed, no request is made and the chain goes
                    // straight to the login type.
                    pgsLoginProc()
                    return
                }
                AuthNetwork.ActiveUser.agreement().request {
                    val response = it.response
                    LoggerImpl.i(Auth.TAG, "[Response Agreement] ${response.contentString}")
                    // Only errno 0 records the log as completed; a failed send is retried on the
                    // next initialize.
                    if (response.errno == 0) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                        Property.INSTANCE.writeProperties()
                    }
                    // Reached on every outcome of the log request, so a failed log never stops
                    // initialization.
                    pgsLoginProc()
                }
            }
        })
    }

    private fun pgsLoginProc() {
        LoggerImpl.i(Auth.TAG, "[initialize 5. pgsLoginProc]")
        // This path always passes a non-PGS login with no id or name.
        processLoginType(false, null, null)
    }

    /**
     * A stored session key (account first) or a PGS login means AUTO, a local authorized flag
     * means ACCOUNT. Only in the remaining GUEST case is the server asked through preLogin.
     */
    private fun processLoginType(isPGSLogin: Boolean, pgsId: String?, pgsName: String?) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")
        // toBoolean is true only for "true", ignoring case. A missing value defaults to "false".
        val localIsAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // An empty account key falls back to the guest key.
        val sessionkey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).takeUnless { it.isNullOrEmpty() }
            ?: Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

        val srvLoginType = when {
            // For example, a stored guest key alone gives AUTO, no key with the authorized flag
            // gives ACCOUNT, and neither gives GUEST.
            !sessionkey.isNullOrEmpty() || isPGSLogin -> Auth.LoginType.AUTO
            localIsAuthorized -> Auth.LoginType.ACCOUNT
            else -> Auth.LoginType.GUEST
        }
        if (srvLoginType != Auth.LoginType.GUEST) {
            // AUTO and ACCOUNT finish without any server round trip.
            onInitializeFinish(Auth.AuthInitResult(localIsAuthorized, srvLoginType, did, isPGSLogin, pgsName, pgsId))
            return
        }
        LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
        processLoginTypeForV1(isPGSLogin, pgsId, pgsName, object : PreLoginListener {
            override fun onPreLoginFinish(result: ResultAPI, extraInfo: JSONObject?) {
                // A failure, or a missing extraInfo, ends initialization with that failure and no
                // init result.
                if (result.isFailure() || extraInfo == null) {
                    onInitializeFinish(result, null)
                } else {
                    // The local flag can only add to isAuthorized, while the login type comes from
                    // the server alone. A local true with a server false gives isAuthorized true
                    // with type GUEST.
                    val isAuthorized = localIsAuthorized || extraInfo.optBoolean("isAuthorized")
                    val loginType = if (extraInfo.optBoolean("isAuthorized")) Auth.LoginType.ACCOUNT else Auth.LoginType.GUEST
                    onInitializeFinish(Auth.AuthInitResult(isAuthorized, loginType, did, isPGSLogin, pgsName, pgsId))
                }
            }
        })
    }

    /**
     * Asks the login center whether this device has a linked account. The server confirms one only
     * when vid, platform and uid are all non-empty; the authorized flag is then saved. extraInfo
     * carries those three, the flag and the stored guest and account session keys.
     */
    fun processLoginTypeForV1(isPGSLogin: Boolean, pgsId: String?, pgsName: String?, listener: PreLoginListener) {
        AuthNetwork.LoginCenter.preLogin().request {
            val response = it.response
            if (response.result.isFailure) {
                // A network failure is reported with the UNDEFINED code and the network message.
                listener.onPreLoginFinish(ResultAPI(ResultAPI.UNDEFINED, ResultAPI.Code.AuthNetworkErrorProcessLoginType, response.result.message), null)
                return@request
            }
            // For example, errno 0 with an empty uid still counts as not authorized.
            val isAuthorized = response.errno == 0 && response.vid.isNotEmpty() && response.platform.isNotEmpty() && response.uid.isNotEmpty()
            if (isAuthorized) {
                // The flag is only ever set here, never cleared.
                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                Property.INSTANCE.writeProperties()
            }
            val extraInfo = JSONObject()
                .put("vid", response.vid)
                .put("platform", response.platform)
                .put("uid", response.uid)
                .put("isAuthorized", isAuthorized)
                .put("guestSession", Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY, ""))
                .put("authSession", Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY, ""))
            // The success case returns a ResultAPI built with no arguments.
            listener.onPreLoginFinish(ResultAPI(), extraInfo)
        }
    }

    private fun saveAgreementLocalData(version: String, fileName: String) {
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOCAL_VERSION, version)
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOCAL_FILE_NAME, fileName)
        Property.INSTANCE.writeProperties()
    }

    /**
     * Picks the bundled agreement file for this device from "hive_terms_meta_<company>": by mobile
     * country code first, then by country name. The first entry whose raw resource opens wins. On
     * a failure the saved version becomes "0" and the file empty; no match leaves both untouched.
     */
    private fun setAgreementLocalData() {
        LoggerImpl.i(Auth.TAG, "[setAgreementLocalData]")
        val context = Configuration.context
        // A missing or non-numeric country code becomes 0, which only matches a meta entry that
        // lists 0.
        val mcc = Android.getMobileCountryCode(context)?.toIntOrNull() ?: 0
        val country = Android.getCountry().uppercase(Locale.US)
        try {
            // A null resource throws, and the catch below then saves "0" and "".
            val page = Resource.openRawResource(context, "hive_terms_meta_" + ConfigurationImpl.getCompany().lowercase(Locale.US))
                ?: throw IllegalStateException("no terms meta file")
            // use closes the reader whether or not the read succeeds.
            val metaData = JSONArray(BufferedReader(InputStreamReader(page)).use { it.readText() })
            for (i in 0 until metaData.length()) {
                val element = metaData.getJSONObject(i)
                val mccArray = element.getJSONArray("mcc")
                val countryArray = element.getJSONArray("country")
                // Only the number of hits matters. Every hit retries the same version and file of
                // this element, mcc hits first and then country hits.
                val matches = (0 until mccArray.length()).filter { mcc == mccArray.getInt(it) } +
                        (0 until countryArray.length()).filter { country == countryArray.getString(it).uppercase(Locale.US) }
                for (match in matches) {
                    val version = element.getInt("version")
                    val fileName = element.getString("file")
                    // The last five characters of the file name are dropped to get the raw
                    // resource name. A shorter name throws and lands in the catch.
                    if (Resource.openRawResource(context, fileName.substring(0, fileName.length - 5)) != null) {
                        saveAgreementLocalData(version.toString(), fileName)
                        LoggerImpl.d(Auth.TAG, "[setAgreementLocalData] version : $version, fileName : $fileName")
                        return
                    }
                    LoggerImpl.w(Auth.TAG, "[setAgreementLocalData] FileNotFoundException : $fileName")
                    saveAgreementLocalData("0", "")
                }
            }
            // Reached when no element matched, and also when every match had a missing file.
            LoggerImpl.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing")
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "[setAgreementLocalData] Exception : $e")
            saveAgreementLocalData("0", "")
        }
    }

    fun getLoginType(): Auth.LoginType? = loginType

    /**
     * Rejects calls without a listener (logged only), before initialize, during another login, or
     * with a null type. Otherwise isLoginInProgress is set, and every later path clears it before
     * reporting.
     */
    fun login(requestLoginType: Auth.LoginType?, listener: Auth.AuthLoginListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // A missing listener is only logged, because there is no one to report to.
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[Login] AuthLoginListener is null")
            return
        }
        val error = when {
            !isInitialized -> ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[Login] need initialize first")
            isLoginInProgress -> ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[Login] login is already in progress")
            requestLoginType == null -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamLoginType, "[Login] invalid loginType param (null)")
            else -> null
        }
        if (error != null) {
            LoggerImpl.w(Auth.TAG, error.message)
            onLoginFinish(error, requestLoginType, null, null, fApiName, listener)
            return
        }
        // Set only after every check passes, so a rejected call never blocks a later one.
        isLoginInProgress = true
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        // Either key is enough for AUTO.
        val hasSessionKey = !Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY).isNullOrEmpty() ||
                !Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).isNullOrEmpty()

        when (requestLoginType) {
            // GUEST is allowed only before any guest vid exists.
            Auth.LoginType.GUEST -> if (guestVid.isNullOrEmpty()) {
                internalGuestLogin(fApiName, listener)
            } else {
                invalidLoginParam("[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type.",
                    ResultAPI.Code.AuthInvalidParamVID, requestLoginType, fApiName, listener)
            }
            // ACCOUNT always opens the Hive login dialog, even when an account session is already
            // stored.
            Auth.LoginType.ACCOUNT -> internalAccountLogin(fApiName, listener)
            // AUTO needs a stored session key; a stored guest vid chooses the guest path.
            Auth.LoginType.AUTO -> if (!hasSessionKey) {
                invalidLoginParam("[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type.",
                    ResultAPI.Code.AuthInvalidParamSessionKey, requestLoginType, fApiName, listener)
            } else if (!guestVid.isNullOrEmpty()) {
                internalGuestLogin(fApiName, listener)
            } else {
                internalAccountLogin(fApiName, listener)
            }
            else -> invalidLoginParam("[Login] invalid loginType param $requestLoginType",
                ResultAPI.Code.AuthInvalidParamLoginType, requestLoginType, fApiName, listener)
        }
    }

    private fun invalidLoginParam(msg: String, code: ResultAPI.Code, requestLoginType: Auth.LoginType?, fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.w(Auth.TAG, msg)
        // Every caller reaches this after login set the flag, so clearing it here is required.
        isLoginInProgress = false
        onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, code, msg), requestLoginType, null, null, fApiName, listener)
    }

    private fun saveSession(guestVid: String, guestSessionKey: String, accountVid: String, accountSessionKey: String) {
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, guestVid)
        // The vid type is "v1" only for a non-empty vid.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, if (guestVid.isEmpty()) "" else "v1")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, guestSessionKey)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, accountVid)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, if (accountVid.isEmpty()) "" else "v1")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, accountSessionKey)
        // The authorized flag is set only when an account vid is stored. Saving with an empty
        // account vid, as logout does, leaves it true.
        if (accountVid.isNotEmpty()) Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
        Property.INSTANCE.writeProperties()
    }

    /**
     * errno 0 stores the guest session and clears any account session, errno 10 discards the
     * stored guest session, errno 2000 shows the blacklist dialog and reports when it closes.
     */
    private fun internalGuestLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin]")
        AuthNetwork.LoginCenter.guestLogin().request {
            val response = it.response
            // did is read inside the callback, so a value written while the request runs is picked
            // up.
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            if (response.result.isFailure) {
                val logMsg = "[Login] [internalGuestLogin] network error : ${response.result}"
                LoggerImpl.w(Auth.TAG, logMsg)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorGuestLogin, logMsg), Auth.LoginType.GUEST, null, null, fApiName, listener)
                return@request
            }
            when (response.errno) {
                0 -> {
                    // Empty account fields clear any stored account session, so AUTO later takes
                    // the guest path.
                    saveSession(response.guestVid, response.guestSessionkey, "", "")
                    val logMsg = "[Login] [internalGuestLogin] ${response.contentString}"
                    LoggerImpl.i(Auth.TAG, logMsg)
                    // A session key is now stored, so the next login is AUTO.
                    loginType = Auth.LoginType.AUTO
                    currentAccount = Auth.Account(response.guestVid, null, did, response.guestSessionkey)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg), Auth.LoginType.GUEST, currentAccount, null, fApiName, listener)
                }
                10 -> {
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()
                    val logMsg = "[Login] [internalGuestLogin] invalid session"
                    LoggerImpl.w(Auth.TAG, logMsg)
                    // The next login has to be ACCOUNT, since the guest session has just been
                    // cleared.
                    loginType = Auth.LoginType.ACCOUNT
                    // The account has no session key and the result is not a success, so
                    // onLoginFinish publishes no sign-in.
                    currentAccount = Auth.Account(response.guestVid, null, did, null)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidGuestSession, logMsg), Auth.LoginType.GUEST, currentAccount, null, fApiName, listener)
                }
                // The callback and the in-progress reset wait for the dialog to close, so no new
                // login starts while the block notice is on screen.
                2000 -> showBlacklist(response) { result ->
                    loginType = Auth.LoginType.AUTO
                    // The account and the AUTO type are set from the response, whatever button
                    // closes the dialog.
                    currentAccount = Auth.Account(response.guestVid, null, did, response.guestSessionkey)
                    isLoginInProgress = false
                    onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener)
                }
                else -> {
                    val logMsg = "[Login] [internalGuestLogin] guest login developer error : ${response.contentString}"
                    LoggerImpl.w(Auth.TAG, logMsg)
                    isLoginInProgress = false
                    // Any other errno ends with RESPONSE_FAIL and no account.
                    onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg), Auth.LoginType.GUEST, null, null, fApiName, listener)
                }
            }
        }
    }

    /**
     * The Hive login dialog, then a login-center login. An empty account session key in a
     * successful answer means the account conflicts with the current guest: the select URL is kept
     * and the type becomes SELECT, for showLoginSelection or bindLogin.
     */
    private fun internalAccountLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin]")
        // The dialog is created and shown on the main thread, and its callback decides whether the
        // network request runs at all.
        Android.runOnMainThread {
            SocialDialog.loginHive(object : SocialHive.ShowHiveDialogListener {
                override fun onShowHiveDialog(result: ResultAPI) {
                    if (result.isSuccess()) {
                        requestAccountLogin(fApiName, listener)
                    } else {
                        val logMsg = "[Login] [internalAccountLogin] Hive Login canceled : $result"
                        LoggerImpl.w(Auth.TAG, logMsg)
                        isLoginInProgress = false
                        onLoginFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthHIVESocialLoginCancelled, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                    }
                }
            }).show()
        }
    }

    private fun requestAccountLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        AuthNetwork.LoginCenter.login().request {
            // did and uid are read after the response arrives, so the uid comes from the Hive
            // dialog that just finished.
            val response = it.response
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val uid = Property.INSTANCE.getValue(SocialKeys.UID)
            if (response.result.isFailure) {
                val logMsg = "[Login] [internalAccountLogin] network error : ${response.result}"
                LoggerImpl.w(Auth.TAG, logMsg)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                return@request
            }
            when (response.errno) {
                // errno 0 alone does not mean signed in. The account session key decides between a
                // conflict and a full login.
                0 -> if (response.accountSessionkey.isEmpty()) {
                    // Conflict: Success with both accounts; currentAccount stays as it was.
                    recentSelectAccountUrl = response.url
                    // The guest side of the conflict is rebuilt from the stored guest vid, with no
                    // session.
                    val currentVid = Auth.Account(Property.INSTANCE.getValue(AuthKeys.GUEST_VID), null, did, null)
                    val usedVid = Auth.Account(response.accountVid, uid, did, null)
                    val logMsg = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = ${currentVid.vid}, used vid = ${usedVid.vid}"
                    LoggerImpl.d(Auth.TAG, logMsg)
                    loginType = Auth.LoginType.SELECT
                    isLoginInProgress = false
                    // The result is a success and currentVid is non-null, so onLoginFinish
                    // publishes a sign-in for currentVid as well.
                    onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg), Auth.LoginType.SELECT, currentVid, usedVid, fApiName, listener)
                } else {
                    // The guest session is cleared, so AUTO later picks the account path.
                    saveSession("", "", response.accountVid, response.accountSessionkey)
                    val logMsg = "[Login] [internalAccountLogin] ${response.contentString}"
                    LoggerImpl.i(Auth.TAG, logMsg)
                    loginType = Auth.LoginType.AUTO
                    currentAccount = Auth.Account(response.accountVid, uid, did, response.accountSessionkey)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg), Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener)
                }
                // The log message names errno 10 as the login-center session and 103 as the hive
                // session.
                10, 103 -> {
                    // Only the account session is cleared. Any guest session stays stored.
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()
                    Android.runOnMainThread {
                        SocialDialog.logoutHive(object : SocialHive.ShowHiveDialogListener {
                            // The result of the logout dialog is ignored, and the login always
                            // ends as INVALID_SESSION.
                            override fun onShowHiveDialog(result: ResultAPI) {
                                val logMsg = "[Login] [internalAccountLogin] invalid " +
                                        (if (response.errno == 10) "login center" else "hive") + " session : ${response.contentString}"
                                LoggerImpl.w(Auth.TAG, logMsg)
                                loginType = Auth.LoginType.ACCOUNT
                                currentAccount = null
                                isLoginInProgress = false
                                onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                            }
                        }).show()
                    }
                }
                2000 -> showBlacklist(response) { result ->
                    loginType = Auth.LoginType.AUTO
                    currentAccount = Auth.Account(response.accountVid, uid, did, response.accountSessionkey)
                    isLoginInProgress = false
                    onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener)
                }
                else -> {
                    // Any other errno is reported as RESPONSE_FAIL with the raw response in the
                    // message.
                    val logMsg = "[Login] [internalAccountLogin] login developer error : ${response.contentString}"
                    LoggerImpl.w(Auth.TAG, logMsg)
                    isLoginInProgress = false
                    onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                }
            }
        }
    }

    /**
     * The blacklist notice from a login-center answer with errno 2000. block_action 1 exits the
     * app, any other value just closes the dialog. onClosed gets AuthUserInBlacklist, or the
     * matching _DoExit code when the game takes the exit itself.
     */
    private fun showBlacklist(response: LoginCenter.LoginCenterResponse, onClosed: (ResultAPI) -> Unit) {
        val logMsg = "[Login] black list user : ${response.block_message}"
        LoggerImpl.w(Auth.TAG, logMsg)
        // Only block_action 1 maps to EXIT. Every other value, 0 included, maps to DONE.
        val actionType = if (response.block_action == 1) Auth.AuthMaintenanceActionType.EXIT else Auth.AuthMaintenanceActionType.DONE
        val info = AuthMaintenanceInfoInternal(response.block_title, response.block_message, response.block_button, actionType,
            "", -1, response.block_customerButton, response.block_customerLink).apply {
            htmlMessage = response.block_html_message
            dialogType = AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST
        }
        Android.runOnMainThread {
            MaintenanceDialog(HiveActivity.recentActivity, info, object : MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    // Closing without a button action always reports AuthUserInBlacklist.
                    onClosed(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthUserInBlacklist, logMsg))
                }

                override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                    // A button action is turned into a blacklist _DoExit code by exitCode.
                    onClosed(ResultAPI(exitCode(true, buttonAction), logMsg))
                }
            }).show()
        }
    }

    /**
     * For example, OPEN_URL gives AuthUserInBlacklistActionOpenURL_DoExit on a blacklist and
     * AuthMaintenanceActionOpenURL_DoExit on maintenance. DONE and any other action fall to the
     * Default codes.
     */
    private fun exitCode(isBlacklist: Boolean, action: Auth.AuthMaintenanceActionType): ResultAPI.Code = when (action) {
        Auth.AuthMaintenanceActionType.TIMEOVER -> if (isBlacklist) ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit else ResultAPI.Code.AuthMaintenanceTimeover_DoExit
        Auth.AuthMaintenanceActionType.OPEN_URL -> if (isBlacklist) ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit else ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit
        Auth.AuthMaintenanceActionType.EXIT -> if (isBlacklist) ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit else ResultAPI.Code.AuthMaintenanceActionExit_DoExit
        else -> if (isBlacklist) ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit else ResultAPI.Code.AuthMaintenanceActionDefault_DoExit
    }

    /**
     * A selection session is open after a conflicting account login, until the selection is made.
     */
    fun selectionSessionCheck(): Boolean = loginType == Auth.LoginType.SELECT && !recentSelectAccountUrl.isNullOrEmpty()

    /**
     * Returns true when the caller must stop. A null listener returns true after only a log line,
     * because nothing can be reported.
     */
    private fun selectionError(name: String, listener: Auth.AuthLoginListener?, fApiName: String): Boolean {
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$name] AuthLoginListener is null")
            return true
        }
        val error = when {
            !isInitialized -> ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[$name] need initialize first")
            isLoginInProgress -> ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[$name] login is already in progress")
            // The URL exists only after a conflicting account login, so the login has to come
            // first.
            recentSelectAccountUrl.isNullOrEmpty() -> ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedAccountURL, "[$name] select web url is empty. Please try login first")
            else -> return false
        }
        LoggerImpl.w(Auth.TAG, error.message)
        onLoginFinish(error, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
        return true
    }

    /**
     * The server page for choosing between the guest and the conflicting account. A selection goes
     * to requestUpdate; none logs out of Hive and reports as canceled.
     */
    fun showLoginSelection(currentVidData: Map<String, Any>?, usedVidData: Map<String, Any>?, listener: Auth.AuthLoginListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The second check only lets Kotlin treat listener as non-null below, since selectionError
        // already returned true for null.
        if (selectionError("selectLogin", listener, fApiName) || listener == null) return
        if (currentVidData == null || usedVidData == null) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] invalid vid data (null)")
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidParamVID, "[selectLogin] invalid vid data (null)"), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // All four values must be stored: the guest vid and session plus the uid and its session
        // token.
        if (listOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY, SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN).any { Property.INSTANCE.getValue(it).isNullOrEmpty() }) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] invalid account session")
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidAccountSession, "[selectLogin] invalid account session"), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // Set before the profile request. Every later exit clears it, either here or through
        // requestUpdate.
        isLoginInProgress = true
        SocialHiveImpl.getMyProfile(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
                // The official account's userid comes from the first profile.
                val uidId = profileList?.firstOrNull()?.identifier
                val postData = try {
                    JSONObject()
                        .put("ui_ver", 1)
                        .put("appid", ConfigurationImpl.getAppId())
                        .put("guest_account", Android.mapToJSON(currentVidData))
                        .put("official_account", (Android.mapToJSON(usedVidData) as JSONObject).put("userid", uidId))
                        .toString()
                } catch (e: Exception) {
                    isLoginInProgress = false
                    LoggerImpl.w(Auth.TAG, "[selectLogin] invalid post data")
                    onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthJsonException, "[selectLogin] invalid post data"), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                    return
                }
                Android.runOnMainThread {
                    LoginCenterSelectDialog(HiveActivity.recentActivity, recentSelectAccountUrl ?: "", postData, object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                        override fun onWebViewFinish(select: String?) {
                            // A non-empty selection goes on to requestUpdate, which sets the
                            // in-progress flag again and clears it when it finishes.
                            if (!select.isNullOrEmpty()) {
                                requestUpdate(select, listener, fApiName)
                                return
                            }
                            SocialDialog.logoutHive(object : SocialHive.ShowHiveDialogListener {
                                override fun onShowHiveDialog(result: ResultAPI) {
                                    LoggerImpl.w(Auth.TAG, "[selectLogin] webView select error (canceled)")
                                    // A cancel ends the selection: loginType leaves SELECT, and
                                    // the result is reported as a GUEST login.
                                    loginType = Auth.LoginType.AUTO
                                    isLoginInProgress = false
                                    onLoginFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "[selectLogin] webView select error (canceled)"), Auth.LoginType.GUEST, null, null, fApiName, listener)
                                }
                            }).show()
                        }
                    }).show()
                }
            }
        })
    }

    /**
     * Binds to a vid chosen without the web page, with the same preconditions as
     * showLoginSelection.
     */
    fun bindLogin(selectedVid: String?, listener: Auth.AuthLoginListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Here selectionError labels its messages with the caller's method name instead of a fixed
        // name.
        if (selectionError(fApiName, listener, fApiName) || listener == null) return
        if (selectedVid.isNullOrEmpty()) {
            val logMsg = "[$fApiName] selected vid is empty or null."
            LoggerImpl.w(Auth.TAG, logMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthInvalidSelectedVID, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // requestUpdate checks SELECT again. After a cancelled selection the URL is still set but
        // loginType is AUTO, so the call fails with AuthInvalidParamLoginType.
        requestUpdate(selectedVid, listener, fApiName)
    }

    /**
     * Valid only while loginType is SELECT. Success stores the account session and clears the
     * guest one; every outcome returns the type to AUTO.
     */
    fun requestUpdate(select: String, listener: Auth.AuthLoginListener?, fApiName: String) {
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$fApiName] AuthLoginListener is null")
            return
        }
        // Checking the stored type here stops a late or repeated selection from reaching the
        // server.
        if (loginType != Auth.LoginType.SELECT) {
            val logMsg = "[$fApiName] LoginType is not SELECT. current is ${loginType?.getValue()}"
            LoggerImpl.w(Auth.TAG, logMsg)
            onLoginFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidParamLoginType, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        isLoginInProgress = true
        AuthNetwork.LoginCenter.update(select).request {
            val response = it.response
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val uid = Property.INSTANCE.getValue(SocialKeys.UID)
            // Set before the result is examined, so a network failure or an error also ends the
            // selection.
            loginType = Auth.LoginType.AUTO
            if (response.result.isFailure) {
                val logMsg = "[selectLogin] UpdateUser network error : ${response.result}"
                LoggerImpl.i(Auth.TAG, logMsg)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestUpdate, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            } else if (response.errno == 0) {
                // Empty guest fields clear the guest session, so the chosen account becomes the
                // only stored session.
                saveSession("", "", response.accountVid, response.accountSessionkey)
                val logMsg = "[selectLogin] success : ${response.contentString}"
                LoggerImpl.i(Auth.TAG, logMsg)
                currentAccount = Auth.Account(response.accountVid, uid, did, response.accountSessionkey)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, logMsg), Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener)
            } else if (response.errno == 2000) {
                showBlacklist(response) { result ->
                    isLoginInProgress = false
                    onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                }
            } else {
                val logMsg = "[selectLogin] UpdateUser error : ${response.contentString}"
                LoggerImpl.i(Auth.TAG, logMsg)
                isLoginInProgress = false
                onLoginFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, logMsg), Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
            }
        }
    }

    /**
     * Clears both stored sessions whatever the server answers. With a uid on the current account,
     * the Hive logout dialog runs before the result is reported. The next login type is ACCOUNT.
     */
    fun logout(listener: Auth.AuthLogoutListener?) {
        LoggerImpl.i(Auth.TAG, "[logout]")
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[logout] AuthLogoutListener is null")
            return
        }
        if (!isInitialized) {
            LoggerImpl.w(Auth.TAG, "[logout] need initialize first")
            onLogoutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[logout] need initialize first"), fApiName, listener)
            return
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[logout] login is already in progress")
            onLogoutFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthInProgressLoginLogout, "[logout] login is already in progress"), fApiName, listener)
            return
        }
        // The response is not examined, and the sessions are cleared even when the request fails.
        AuthNetwork.LoginCenter.logout().request {
            // IS_AUTHORIZED stays true if it was set, so the next initialize with no session
            // chooses ACCOUNT.
            saveSession("", "", "", "")
            val finish = {
                currentAccount = null
                loginType = Auth.LoginType.ACCOUNT
                onLogoutFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
            }
            // A null account, or one without a uid, skips the Hive logout dialog.
            if (currentAccount?.uid.isNullOrEmpty()) {
                finish()
            } else {
                Android.runOnMainThread {
                    SocialDialog.logoutHive(object : SocialHive.ShowHiveDialogListener {
                        // The dialog's own result is ignored, and logout always reports success.
                        override fun onShowHiveDialog(result: ResultAPI) = finish()
                    }).show()
                }
            }
        }
    }

    /**
     * The account of the signed-in user, v1 or v4, as HiveLifecycle holds it.
     */
    fun getAccount(): Auth.Account = HiveLifecycle.account.let {
        // The account is rebuilt from HiveLifecycle, so it includes accessToken and uidSession and
        // reflects v4 sign-ins as well.
        Auth.Account(it.vid, it.uid, it.did, it.accessToken, it.uidSession)
    }

    fun getDID(): String? = Property.INSTANCE.getValue(AuthKeys.DID)

    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null")
            return
        }
        if (!isInitialized) {
            LoggerImpl.w(Auth.TAG, "[showTerms] need initialize first")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[showTerms] need initialize first")
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthShowTerms(result)
            return
        }
        Android.runOnMainThread {
            val dialog = TermsDialog(HiveActivity.recentActivity)
            // The URL is the one stored from GetAgreement. With none stored the dialog gets "".
            dialog.setUrl(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL) ?: "")
            dialog.setOnDismissListener {
                // Posted again so that the listener runs after the dismiss handling has finished.
                Handler(Looper.getMainLooper()).post {
                    val result = ResultAPI()
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                    listener.onAuthShowTerms(result)
                }
            }
            dialog.show()
        }
    }

    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
            return
        }
        if (!isInitialized) {
            LoggerImpl.w(Auth.TAG, "[showAdultConfirm] need initialize first")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthNotInitialized, "[showAdultConfirm] need initialize first")
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthAdultConfirm(result)
            return
        }
        Android.runOnMainThread {
            // The dialog's own result is passed on unchanged, after the callback log.
            AdultConfirmDialog(HiveActivity.recentActivity, object : Auth.AuthAdultConfirmListener {
                override fun onAuthAdultConfirm(result: ResultAPI) {
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                    listener.onAuthAdultConfirm(result)
                }
            }).show()
        }
    }

    /**
     * Works without initialize. notice_action 1 opens the URL, 3 closes the dialog, anything else
     * exits. With isShow (and notice popups on), the callback waits for the dialog to close.
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: Auth.AuthMaintenanceListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Every outcome goes through this lambda, so the listener always runs on the main thread.
        val callback = { result: ResultAPI, info: Auth.AuthMaintenanceInfo? ->
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                authMaintenanceListener.onAuthMaintenance(result, info)
            }
            Unit
        }
        AuthNetwork.ActiveUser.getNotice().request {
            val response = it.response
            val successMsg = "checkMaintenance success : ${response.contentString}"
            if (response.result.isFailure) {
                // A network failure reports an empty message.
                callback(ResultAPI(ResultAPI.UNDEFINED, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, ""), null)
            } else if (response.errno != 0) {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : ${response.contentString}"), null)
            } else if (response.notice_show != 1) {
                callback(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, successMsg), null)
            } else {
                // For example, notice_action 1 gives OPEN_URL, 3 gives DONE, and 0 or 2 give EXIT.
                val actionType = when (response.notice_action) {
                    1 -> Auth.AuthMaintenanceActionType.OPEN_URL
                    3 -> Auth.AuthMaintenanceActionType.DONE
                    else -> Auth.AuthMaintenanceActionType.EXIT
                }
                val info = Auth.AuthMaintenanceInfo(response.notice_title, response.notice_message, response.notice_button,
                    actionType, response.notice_url, response.remaining_time)
                // Both the isShow flag and the showsNoticePopup setting must be true for the
                // dialog to appear.
                if (isShow && showsNoticePopup) {
                    Android.runOnMainThread {
                        MaintenanceDialog(HiveActivity.recentActivity, info, object : MaintenanceDialog.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                callback(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, successMsg), info)
                            }

                            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                                // A button action is turned into a maintenance _DoExit code.
                                callback(ResultAPI(exitCode(false, buttonAction), successMsg), info)
                            }
                        }).show()
                    }
                } else {
                    // The notice is returned without a dialog, so the game shows it itself.
                    callback(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, successMsg), info)
                }
            }
        }
    }

    /**
     * Whether checkMaintenance may show its dialog (the "showNotice" setting).
     */
    fun setShowsNoticePopup(isShow: Boolean) {
        showsNoticePopup = isShow
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Forwarded to PermissionImpl unchanged, and initialize is not required.
        PermissionImpl.requestPermissionViewData(listener)
    }

    /**
     * Logs out, then deletes the property file and resets every part through HiveLifecycle (which
     * also clears this object's memory). A reset does not happen while a login is in progress.
     */
    fun reset() {
        logout(object : Auth.AuthLogoutListener {
            override fun onAuthLogout(result: ResultAPI) {
                // Only an in-progress login stops the reset. A NEED_INITIALIZE result still
                // deletes the file and resets, so reset also works before initialize.
                if (result.code == ResultAPI.Code.AuthInProgressLoginLogout) return
                // Every stored value goes, including sessions, the device id and the agreement
                // records.
                Property.INSTANCE.deletePropertyFile()
                HiveLifecycle.onReset()
            }
        })
    }

    /**
     * Clears the in-memory auth state; the stored sessions stay.
     */
    fun memoryReset() {
        // The stored sessions and the agreement properties are untouched, so a later initialize
        // can choose AUTO again.
        loginType = null
        currentAccount = null
        recentSelectAccountUrl = null
        isLoginInProgress = false
        isInitialized = false
        isInProgressInitialize = false
        isEmergencyMode = false
    }

    /**
     * On the success path: applies the login type and publishes the initialization, whose listeners
     * start promotion, push and analytics.
     */
    private fun onInitializeFinish(authInitResult: Auth.AuthInitResult) {
        // The type is applied before the lifecycle listeners run, so getLoginType already returns
        // it inside them.
        loginType = authInitResult.loginType
        // Called only on the success path. A failed initialize publishes nothing to HiveLifecycle.
        HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig(), authInitResult.did, isSdkV1)
        onInitializeFinish(ResultAPI(), authInitResult)
    }

    /**
     * Records the agreement country and version, then hands the result to the internal listener
     * built in initialize, on the main thread.
     */
    private fun onInitializeFinish(resultApi: ResultAPI, authInitResult: Auth.AuthInitResult?) {
        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.let {
                // This runs for failures as well. For example, with checkedAgreementVersion 0 and
                // an existing entry, nothing changes, while a missing entry is created with
                // version 0.
                setAgreementCountryAndVersionInfo(ConfigurationImpl.getHiveCountry(), checkedAgreementVersion)
                it.onAuthInitialize(resultApi, authInitResult)
            }
        }
    }

    /**
     * Throws when the country has no entry or the entry has no vid array, and both callers catch
     * that.
     */
    private fun countryVidArray(json: JSONObject): JSONArray =
        json.getJSONObject(ConfigurationImpl.getHiveCountry().uppercase()).getJSONArray("vid")

    /**
     * True when the current country's entry exists and does not list this vid yet.
     */
    private fun isNeedToSendLogWithVid(vid: String): Boolean {
        // With nothing stored there is no log to send, so the answer is false.
        val strData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID) ?: return false
        return try {
            val vidArray = countryVidArray(JSONObject(strData))
            (0 until vidArray.length()).none { vidArray.getString(it) == vid }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun setAgreementVidInfo(vid: String) {
        val strData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID) ?: return
        try {
            val json = JSONObject(strData)
            // put changes the array held inside json, so the toString below includes the new vid.
            countryVidArray(json).put(vid)
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, json.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the agreement log once per vid and country version, when the last GetAgreement asked
     * for the agreement and agreement data is stored.
     */
    private fun sendAgreementLogWithVid(vid: String?) {
        // All three conditions must hold: a vid, a last agreement_show other than 0, and stored
        // scheme data.
        if (vid == null || agreementShowValue == 0 || Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) == null) return
        if (!isNeedToSendLogWithVid(vid)) return
        // The agreement request reads this field, so two overlapping sends share one value.
        loginedVid = vid
        AuthNetwork.ActiveUser.agreement().request {
            LoggerImpl.i(Auth.TAG, "[Response Agreement] ${it.response.contentString}")
            if (it.response.errno == 0) {
                // The vid is recorded only on errno 0, so a failed send is retried at the next
                // sign-in of the same vid.
                setAgreementVidInfo(loginedVid)
            }
            // Cleared whatever the outcome.
            loginedVid = ""
        }
    }

    /**
     * On success the sign-in is published (push, promotion, analytics listen to it) and the
     * agreement log is sent for the vid; the listener is then called on the main thread.
     */
    private fun onLoginFinish(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?, fApiName: String, listener: Auth.AuthLoginListener) {
        // Both a success and an account are needed. Failures that carry an account publish
        // nothing.
        if (result.isSuccess() && currentAccount != null) {
            HiveLifecycle.onSignIn(currentAccount)
            sendAgreementLogWithVid(currentAccount.vid)
        }
        // Posted, so the listener always runs on the main thread after HiveLifecycle has been
        // updated.
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthLogin(result, loginType, currentAccount, usedAccount)
        }
    }

    private fun onLogoutFinish(result: ResultAPI, fApiName: String, listener: Auth.AuthLogoutListener) {
        if (result.isSuccess()) {
            // Only a success signs out of HiveLifecycle. The rejections leave the signed-in state
            // alone.
            HiveLifecycle.onSignOut()
        }
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthLogout(result)
        }
    }

    fun onStart(activity: Activity) {
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list keeps the current permissions.
        if (permission != null) {
            ConfigurationImpl.setFacebookPermissions(permission)
        }
    }

    /**
     * Restores the stored session without the server, the account vid and key before the guest
     * ones, with the current Peppermint uid. False when the vid or the key is missing.
     */
    fun setEmergencyMode(): Boolean = setEmergencyModeWithUid(peppermintCurrentUid)

    /**
     * setEmergencyMode with a uid obtained elsewhere.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        // An empty account vid falls back to the guest vid, and the key below is chosen the same
        // way on its own.
        val vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).takeUnless { it.isNullOrEmpty() } ?: Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val sessionkey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).takeUnless { it.isNullOrEmpty() } ?: Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        // For example, an account vid with only a guest key still passes, mixing the two.
        if (vid.isNullOrEmpty() || sessionkey.isNullOrEmpty()) {
            return false
        }
        val account = Auth.Account(vid, uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionkey)
        currentAccount = account
        isEmergencyMode = true
        // The sign-in is published without any server call or any check of the session key.
        HiveLifecycle.onSignIn(account)
        return true
    }

    /**
     * The uid of the Peppermint guest login in progress, used by setEmergencyMode.
     */
    fun setPeppermintCurrentUid(uid: String?) {
        // Stored only, and read by setEmergencyMode.
        peppermintCurrentUid = uid
    }

    /**
     * A JSONObject as a Map, nested objects as Maps and arrays as Lists.
     */
    fun convertJsonToMap(json: JSONObject): Map<String, Any> {
        // A HashMap, so the key order of the JSON object is not kept.
        val map = HashMap<String, Any>()
        for (key in json.keys()) {
            // Only objects at key level are converted. An array becomes a List of its raw
            // elements, so objects inside arrays stay JSONObject and JSONObject.NULL stays as is.
            map[key] = when (val value = json.get(key)) {
                is JSONObject -> convertJsonToMap(value)
                is JSONArray -> List(value.length()) { value.get(it) }
                else -> value
            }
        }
        return map
    }
}
