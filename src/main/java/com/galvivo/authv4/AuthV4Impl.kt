/*
 * Runs account setup, sign-in and account linking as chains of asynchronous callbacks. setup walks
 * provision download, the permission flow, provision/get-info, maintenance notices, agreements,
 * provision/set and the IdP list, and processSignInType reports the outcome through
 * internalAuthV4SetupListener. Sign-in, sign-out, connect, disconnect and conflict calls share
 * isInProgressSign. The signed-in player lives both in currentPlayer and, serialized, under
 * AuthV4Keys.PLAYER_INFO_SERIALIZE. Sign-in results pass through finishSignIn and onSignInFinish,
 * which send provision/set, fetch a session and the profile, and notify HiveLifecycle before the
 * listener hears. Most public calls first need a successful setup.
 */
package com.galvivo.authv4

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.prilerex.hivecore.CookieManager
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * AuthV4 itself: setup (provision, maintenance, agreements, IdP list), sign-in with the guest,
 * saved player, providers or an auth key, connect / disconnect and conflicts, and the web views of
 * sign-in, profile, inquiry and terms. Results always reach the listeners on the main thread.
 */
object AuthV4Impl {

    @JvmStatic
    var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
        internal set

    // Interface Listener
    private var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    /**
     * onSetupFinish copies this from processSignInType's stored-player test on success.
     * onSignInFinish sets it after a successful sign-in, and onSignOutFinish clears it after a
     * successful sign-out.
     */
    private var isAutoSignIn = false
    /**
     * The getter is renamed on the JVM because the property's default getter isSetup() would clash
     * with the function isSetup() declared below. Kotlin code reads the property; Java code calls
     * the function.
     */
    @get:JvmName("isSetupProperty")
    var isSetup = false
        private set
    /**
     * Guards setup against re-entry. It is set right after the two early rejections in setup, and
     * cleared by internalAuthV4SetupListener, by memoryReset or, when a listener was given, by a
     * configuration parse failure.
     */
    private var isInProgressSetup = false
    /**
     * One flag covers sign-in, sign-out, connect, disconnect and the conflict and web sign-in
     * flows, so a second such call is rejected with IN_PROGRESS while one runs. onSignInFinish and
     * the finishing paths of the other flows clear it.
     */
    private var isInProgressSign = false
    /**
     * Set by requestGetIDPList's callback. Together with isExecutedAgreement it gates
     * processSignInType, which resets both before reporting.
     */
    private var isExecutedGetIDPList = false
    /**
     * Set by onAgreementFinish's provision/set callback just before the IdP request starts, so it
     * is already true when requestGetIDPList finishes.
     */
    private var isExecutedAgreement = false

    /**
     * Starts empty and is replaced only by a successful IdP response. getIdpList turns a null here
     * into an empty list for callers.
     */
    private var appProviderTypeList: ArrayList<AuthV4.ProviderType>? = ArrayList()

    /**
     * The in-memory signed-in player; savedPlayer() reads the persisted copy. The sign-in,
     * connect, conflict-bind and profile paths write both, so the stored JSON matches this object.
     */
    private var currentPlayer: AuthV4.PlayerInfo? = null
    /**
     * Cleared by a bind, a switch, resolveConflict, a cancelled conflict page or memoryReset. The
     * next connect conflict replaces it.
     */
    private var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    /**
     * Handler bound to the main looper; post() routes listener calls and dialogs through it.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Recomputed on each setup from appProviderTypeList. Only the private setter changes it, so
     * other modules can read it but not write it.
     */
    var hasGoogleProvider = false
        private set

    // Callers use both the properties and these functions.
    val playerInfo: AuthV4.PlayerInfo?
        @JvmName("playerInfoProperty") get() = currentPlayer

    /**
     * Returns null before a sign-in, and after signOut, the conflict switch or memoryReset until
     * the following sign-in, because those paths clear currentPlayer.
     */
    fun getPlayerInfo(): AuthV4.PlayerInfo? = currentPlayer

    /**
     * Becomes true only when setup's internal listener sees success; memoryReset sets it back to
     * false.
     */
    fun isSetup(): Boolean = isSetup

    /**
     * True after a setup that found a stored player or after a successful sign-in; false after a
     * successful sign-out or memoryReset.
     */
    fun isAutoSignIn(): Boolean = isAutoSignIn

    /** The IdP list the server gave at setup. */
    fun getIdpList(): ArrayList<AuthV4.ProviderType> = appProviderTypeList ?: ArrayList()

    /**
     * Handler.post queues the block even when already on the main thread, so listeners run after
     * the current call returns rather than inside it.
     */
    private fun post(block: () -> Unit) {
        mainLooperHandler.post(block)
    }

    /**
     * Reads the persisted player on each call. checkSignIn, signIn(AUTO), processSignInType and
     * setup's lifecycle notice treat a null result as "no stored session".
     */
    private fun savedPlayer(): AuthV4.PlayerInfo? =
        AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))

    /**
     * A null player stores an empty string; signOut, the conflict switch and processSignInType use
     * this to drop the stored session. writeProperties persists the change at once.
     */
    private fun savePlayer(player: AuthV4.PlayerInfo?) {
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, player?.serialize() ?: "")
        Property.INSTANCE.writeProperties()
    }

    /** The account HiveLifecycle hands to push, promotion and analytics. */
    private fun accountOf(player: AuthV4.PlayerInfo) = HiveLifecycle.HiveAccount().apply {
        // A player id of 0 is reported as no vid rather than as the string "0".
        vid = if (player.playerId == 0L) null else player.playerId.toString()
        accessToken = player.playerToken
        did = player.did
        vidType = "v4"
        // Only the HIVE provider's user id counts as uid; a blank or missing id gives null.
        uid = player.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId?.takeIf { it.isNotBlank() }
        // The session is reported only alongside a uid; when uid is null it is null as well.
        uidSession = if (uid == null) null else Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
    }

    /** The body the sign-in web views post. */
    private fun webPostData(): JSONObject = JSONObject().putCI().apply {
        // These keys form the common body of the sign-in, conflict, profile and support pages,
        // which add their own keys on top. A change here reaches all of them.
        put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        put(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
        put(HiveKeys.KEY_sdk_version, com.prilerex.hivecore.Configuration.sdkVersion)
        put(HiveKeys.KEY_os_version, Android.OSVersion)
        put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
        put(HiveKeys.KEY_os, Platform.platform)
        put(HiveKeys.KEY_device_model, Android.deviceModel)
        put(HiveKeys.KEY_country, Android.country)
        put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
    }

    /**
     * 게임의 정보를 읽고 프로비전 다운로드 콜과 프로비전 get / set 콜을 시킨다.
     * 결과값으로 autoSignIn 여부, did, providerTypeList 가 콜백으로 전달된다.
     */
    @Synchronized
    fun setup(setupListener: AuthV4.AuthV4SetupListener?) {
        // An app that already initialized the Auth API cannot run this setup. The rejection is
        // posted, so the listener hears it after setup has returned.
        if (AuthImpl.isInitialize) {
            post {
                val errorMessage = "Auth is already initialized. Please use Auth class."
                LoggerImpl.e(AuthV4.TAG, errorMessage)
                setupListener?.onAuthV4Setup(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4OnRunningV1, errorMessage), false, null, null)
            }
            return
        }

        // The flag is cleared again in internalAuthV4SetupListener or on a config parse error.
        if (isInProgressSetup) {
            post {
                val errorMessage = "AuthV4 Setup is already in progress!"
                LoggerImpl.e(AuthV4.TAG, errorMessage)
                setupListener?.onAuthV4Setup(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgress, errorMessage), false, null, null)
            }
            return
        }
        // Set only after both rejections, so a rejected call leaves the flag of a running setup
        // untouched.
        isInProgressSetup = true

        // Taken now, on the caller's stack, since the callback log that uses it is written later
        // from a network or main-thread callback.
        val fApiName = LoggerImpl.getCallMethodName(2)

        // Builds the version banner logged below; the reference version line is added only when
        // one is configured.
        val sbVersion = StringBuilder("\n=== SDK Version ===\nHIVE SDK=").append(Configuration.hiveSDKVersion)
        ConfigurationImpl.referenceSDKVersion.takeIf { it.isNotEmpty() }?.let { sbVersion.append("\n").append(it) }
        sbVersion.append("\n=== SDK Version ===\n\n\n")
        LoggerImpl.i(AuthV4.TAG, sbVersion.toString())

        // Config parse
        if (!ConfigurationImpl.parseXmlConfigurationFile()) {
            post {
                val errorMessage = "parse error - check configuration xml file"
                LoggerImpl.e(AuthV4.TAG, errorMessage)
                // With a null listener, a config parse failure leaves setup marked as in progress.
                if (setupListener != null) {
                    isInProgressSetup = false
                    setupListener.onAuthV4Setup(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConfigurationXml, errorMessage), false, null, null)
                }
            }
            return
        }

        // AdvertisingID 정보를 로그출력이 꺼져있어도 출력하게 한다.
        LoggerImpl.iL(AuthV4.TAG, "\n=== Advertising ID in setup ===\n" +
                (Android.advertisingId ?: "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()") +
                "\n=== Advertising ID ===\n\n")

        // 에뮬 여부 확인
        if (HiveActivity.isActivityInitialized()) Android.isEmulator(HiveActivity.recentActivity)

        // The map lookup yields null when SDWRITE is not configured, so it is compared with true
        // instead of being used directly.
        if (ConfigurationImpl.permissions[Configuration.HIVEPermissionType.SDWRITE] == true)
            CheckPermission.setEnableRequestStoragePermission()

        // appId 설정되지 않았다면 패키지 이름 설정
        if (ConfigurationImpl.appId.isEmpty()) {
            // Falls back to the package name, or to an empty string when none is available, before
            // the requests below read appId.
            ConfigurationImpl.appId = Android.getPackageName() ?: ""
        }

        // isSetup and isInProgressSetup are updated first, then the caller is told on the main thread.
        internalAuthV4SetupListener = object : AuthV4.AuthV4SetupListener {
            // Every setup outcome arrives here through onSetupFinish: success or error from
            // processSignInType, or an exit result from maintenance or a denied agreement.
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                if (result.isSuccess()) {
                    // Every other public API checks this flag first and fails with AuthV4NotInitialized otherwise.
                    isSetup = true
                    // On success, HiveLifecycle gets the configured providers, the account of the
                    // stored player (null without one) and the did, all before the caller's
                    // listener runs.
                    HiveLifecycle.onSetupFinished(ConfigurationImpl.getProvidersFromHiveConfig(), savedPlayer()?.let { accountOf(it) }, did)
                }
                // Cleared on failure too, so the app may call setup again after an error.
                isInProgressSetup = false
                post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
                }
            }
        }

        LoggerImpl.i(AuthV4.TAG, "[API_CALL] ===  AuthV4.setup() ===\nlistener = $setupListener")

        // 1. Provision Download
        requestProvisionDownload()

        // 2. Permission Check
        checkPermission()
    }

    /**
     * Fired without waiting: setup goes straight on to checkPermission, and no later step of the
     * chain waits for this request.
     */
    private fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 1. requestProvisionDownload]")
        // Requested only when the verifier asks for it; success is recorded so that provision/set
        // can reset the marker later.
        if (AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.provisionDownload {
                // Only a successful download is recorded; onAgreementFinish clears the record
                // after a successful provision/set.
                if (it.response.isSuccess) AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    /**
     * Decides whether the permission flow must run before provision/get. Both branches end in
     * requestProvisionGet.
     */
    private fun checkPermission() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android permission check]")
        // SDK 버전이 23보다 작거나 이미 체크했다면 ProvisionGet 수행
        if (Build.VERSION.SDK_INT < 23 || CheckPermission.isChecked()) {
            LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check ...PASS]")
            requestProvisionGet()
            return
        }
        // Provision/get continues only from the callback below, so the setup chain waits here
        // until the permission flow calls back.
        CheckPermission.launchFlow(Configuration.context, object : CheckPermission.OnAuthCheckPermissionListener {
            override fun onAuthCheckPermissionListener() {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener")
                // Recorded as done whatever the user chose, so the prompt is not shown again.
                CheckPermission.checked()
                requestProvisionGet()
            }
        })
    }

    /**
     * Reads device and game settings from the server and saves them. It then hands maintenance
     * notices and agreements to the next steps, whether or not the request succeeded.
     */
    private fun requestProvisionGet() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3. provision/get-info]")
        AuthV4Network.provisionGet { protocol ->
            val response = protocol.response
            // A missing "data" object is handled like a failed request: nothing is saved, the
            // agreement list stays empty and the maintenance list stays null.
            val data = response.contentJSONObject.optJSONObject("data")
            val agreementList = ArrayList<Agreement>()
            var maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>? = null
            if (response.isSuccess && data != null) {
                LoggerImpl.i(AuthV4.TAG, "[Response ProvisionGet] $response")
                // Each field is saved only when present, so an omitted value keeps the earlier one.
                val did = data.optString("did")
                if (did.isNotEmpty()) Property.INSTANCE.setValue(AuthV4Keys.DID, did)
                val hiveCountry = data.optString("hive_country")
                // did and hive_country are copied into each agreement, so onAgreementResult can
                // store the country with the consent.
                data.optJSONArray("agreement")?.let { agreementList.addAll(parseAgreements(it, did, hiveCountry)) }
                // When several terms entries carry a review URL, the last one wins. For example,
                // entries with review URLs A and then B save B for showTerms.
                agreementList.lastOrNull { it.type == "terms" && !it.reviewUrl.isNullOrEmpty() }?.let {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, it.reviewUrl)
                }
                // The mirror object is saved as its JSON text under MIRROR_SERVER_DOMAIN.
                data.optJSONObject("mirror")?.let { Property.INSTANCE.setValue(AuthV4Keys.MIRROR_SERVER_DOMAIN, it.toString()) }
                // One write persists the did, review URL and mirror together.
                Property.INSTANCE.writeProperties()
                if (hiveCountry.isNotEmpty()) ConfigurationImpl.setHiveCountry(hiveCountry)
                data.optJSONObject("timezone")?.let { ConfigurationImpl.setHiveTimeZone(it) }
                // Parsed after the settings are saved and applied, so maintenance handling runs
                // with them in place.
                maintenanceInfoList = AuthV4Network.maintenanceList(data.optJSONArray("maintenance"))
            } else {
                // On failure maintenanceInfoList stays null and agreementList empty, so
                // processMaintenance and processAgreement pass straight through to provision/set.
                LoggerImpl.w(AuthV4.TAG, "[requestProvisionGet] request failed : $response")
            }

            // base 값 설정해둠
            AuthV4Verifier.startSession()

            // 3. 점검 처리
            processMaintenance(maintenanceInfoList, agreementList)
        }
    }

    /** A missing or unknown view_mode is OPTION; an agreement without a type is skipped. */
    private fun parseAgreements(array: JSONArray, did: String, country: String): List<Agreement> = (0 until array.length()).mapNotNull { i ->
        val obj = array.optJSONObject(i) ?: return@mapNotNull null
        val type = obj.optString("type")
        if (type.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG, "ResponseProvisionGet agreement data exception: invalid agreement type")
            return@mapNotNull null
        }
        // A missing version is stored as -1, and a missing or unknown view_mode as OPTION. For
        // example, an entry with only type "terms" and show true becomes an Agreement with version
        // -1, mode OPTION and an empty url.
        Agreement(did, country, obj.optBoolean("show"), Agreement.ViewMode.getViewMode(obj.optString("view_mode")) ?: Agreement.ViewMode.OPTION,
            type, obj.optString("url"), obj.optString("group_code"), obj.optInt("version", -1), obj.optString("review_url"), obj.optString("scheme"))
    }

    // 3. 점검 처리: the notices one at a time, then the agreements
    private fun processMaintenance(maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>?, agreementList: ArrayList<Agreement>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3. process Maintenance]")
        // No notices, or a failed provision/get, continues straight to the agreements.
        if (maintenanceInfoList.isNullOrEmpty()) {
            processAgreement(agreementList)
            return
        }
        // A null exitResult means the user went past the notices, and setup continues. Any other
        // result ends setup with that result and the saved did, skipping agreements, provision/set
        // and the IdP list.
        AuthV4Network.showMaintenanceDialogs(maintenanceInfoList) { exitResult ->
            if (exitResult == null) processAgreement(agreementList)
            else onSetupFinish(exitResult, false, Property.INSTANCE.getValue(AuthV4Keys.DID), null)
        }
    }

    /**
     * Shows the agreement dialog when something qualifies and otherwise continues to
     * provision/set. A denial in the dialog ends setup.
     */
    private fun processAgreement(agreementList: ArrayList<Agreement>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 5. process Agreement]")
        // Only agreements worth showing: marked to show with a URL, or carrying a scheme.
        val shown = agreementList.filterTo(ArrayList()) { (it.show && !it.url.isNullOrEmpty()) || !it.scheme.isNullOrEmpty() }
        if (shown.isEmpty()) {
            onAgreementFinish()
            return
        }
        // The dialog is built and shown on the main thread; the setup chain resumes from its
        // listener.
        post {
            AuthV4AgreementDialog(HiveActivity.recentActivity, shown, object : AuthV4AgreementDialog.AuthV4AgreementDialogListener {
                // The accepted list and the hardware-id string the page returned are merged and
                // saved before provision/set.
                override fun onAgreementFinish(agreementList: ArrayList<Agreement>, strHwIds: String) {
                    onAgreementResult(agreementList, strHwIds)
                }

                override fun onAgreementDeny(resultAPI: ResultAPI) {
                    // A denial skips provision/set and the IdP list and ends setup with the
                    // dialog's result.
                    onSetupFinish(resultAPI, false, Property.INSTANCE.getValue(AuthV4Keys.DID), null)
                }
            }).show()
        }
    }

    /**
     * Merges the accepted agreements into the persisted list (one entry per type, "terms" one per
     * country), records the hardware-id choices of the page, then continues to provision/set.
     */
    private fun onAgreementResult(agreementList: ArrayList<Agreement>, strHwIds: String) {
        // A missing or unparsable saved list starts from an empty array, so a corrupt value is
        // replaced by the new entries instead of stopping setup.
        val agreementJsonArray = try {
            JSONArray(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA).orEmpty().ifEmpty { "[]" })
        } catch (e: Exception) {
            JSONArray()
        }
        try {
            // Stays false when every accepted entry lacks both type and scheme; in that case
            // nothing is saved.
            var isAdded = false
            for (agreement in agreementList) {
                LoggerImpl.d(AuthV4.TAG, "[onAgreementResult] $agreement")
                if (agreement.type.isNullOrEmpty() && agreement.scheme.isNullOrEmpty()) continue
                isAdded = true

                // Consent record: the agreement's type, scheme and country, plus the app version,
                // mobile country code, device number, OS language and game language at the time of
                // acceptance.
                val agreementJsonObject = JSONObject()
                    .put("type", agreement.type.orNull())
                    .put("scheme", agreement.scheme.orNull())
                    .put("app_version", Android.appVersion.orNull())
                    .put("mcc", Android.getMobileCountryCode(Configuration.context).orNull())
                    .put("mdn", Android.mobileDeviceNumber.orNull())
                    .put("country", agreement.country.orNull())
                    .put("language", Android.language.orNull())  // os language
                    .put("game_language", ConfigurationImpl.hiveLanguage.orNull())

                var isPut = false
                for (i in 0 until agreementJsonArray.length()) {
                    val obj = agreementJsonArray.optJSONObject(i) ?: continue
                    // Only the first stored entry of the same type is examined, because both
                    // branches below break out of the loop.
                    if (obj.optString("type") != agreement.type) continue
                    // For terms, the country decides. With a stored KR terms entry, accepted US
                    // terms are appended beside it, while accepted KR terms replace it in place.
                    // Other types simply replace the stored entry.
                    if (agreement.type == "terms" && obj.optString("country") != agreement.country) agreementJsonArray.put(agreementJsonObject)
                    else agreementJsonArray.put(i, agreementJsonObject)
                    isPut = true
                    break
                }
                // No stored entry of this type, so the new record is appended.
                if (!isPut) agreementJsonArray.put(agreementJsonObject)
            }

            // New agreement data resets the sent markers, so the next sign-in sends it again.
            if (agreementJsonArray.length() > 0 && isAdded) {
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreementJsonArray.toString())
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                Property.INSTANCE.writeProperties()
                LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
            } else {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
        }

        // The page's message: which hardware ids ("device_token", ...) the user allowed.
        try {
            // The page's string is a JSON object of booleans; each key overwrites its entry in
            // Android.getHwIds(). A blank string leaves the map as it was.
            if (strHwIds.isNotBlank()) JSONObject(strHwIds).let { json ->
                json.keys().forEach { key -> Android.getHwIds()[key] = json.optBoolean(key) }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "hardware id consent parse exception: $e")
        }
        // Reached after both try blocks, so a JSON error still lets setup go on to provision/set.
        onAgreementFinish()
    }

    /**
     * Used for the consent JSON: null or empty strings become JSONObject.NULL, and anything else
     * is kept as is.
     */
    private fun String?.orNull(): Any = if (isNullOrEmpty()) JSONObject.NULL else this

    private fun onAgreementFinish() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. Provision / Set]")
        // The IdP request starts only from this callback, so provision/set and the IdP list run
        // one after the other.
        AuthV4Network.provisionSet(false) {
            if (it.response.isSuccess) {
                // 다운로드 체크 결과 초기화, 성공하면은 디바이스 데이터 저장
                AuthV4Verifier.saveCheckDownloadResult(false)
                AuthV4Verifier.saveDeviceInfo()
            }
            // Set on success and on failure alike, so setup always reaches processSignInType.
            isExecutedAgreement = true

            // 7. IDP 리스트 처리
            requestGetIDPList()
        }

        // Immersive 모드 설정
        if (HiveActivity.isActivityInitialized()) {
            // Queued now, independently of the provision/set answer, and skipped when no activity
            // has been initialized.
            post { Util.setOnSystemUiVisibilityChangeListener(HiveActivity.recentActivity.window?.decorView) }
        }
    }

    private fun requestGetIDPList() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 4. request Get IDP List]")
        AuthV4Network.idp { protocol ->
            // processSignInType sets it again only when the list contains GOOGLE.
            hasGoogleProvider = false
            val response = protocol.response
            if (response.isSuccess) {
                // On failure the previous list is kept; reset() leaves it null.
                appProviderTypeList = ArrayList<AuthV4.ProviderType>().apply {
                    // A success without a data array yields an empty list, not null, so
                    // processSignInType still succeeds with no providers.
                    val data = response.data ?: JSONArray()
                    for (i in 0 until data.length()) {
                        // Entries whose idp_id maps to no provider type are skipped. For example,
                        // ids for GOOGLE and for an unmapped name yield a one-item list.
                        data.optJSONObject(i)?.optString("idp_id")?.let { AuthV4.ProviderType.getProviderType(it) }?.let { add(it) }
                    }
                }
            }
            // Marked done on failure as well, so processSignInType still reports, using the
            // previous list or null.
            isExecutedGetIDPList = true
            processSignInType()
        }
    }

    @Synchronized
    private fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup 7. processSignInType]")
        // Both branches of setup must have finished. A call that arrives earlier logs and returns,
        // and the later call completes setup.
        if (!(isExecutedGetIDPList && isExecutedAgreement)) {
            LoggerImpl.w(AuthV4.TAG, "processSignInType - In Progress thread\nisExecutedGetIDPList: $isExecutedGetIDPList\nisExecutedAgreement: $isExecutedAgreement")
            return
        }
        // Reset before reporting, so the next setup needs both steps again.
        isExecutedGetIDPList = false
        isExecutedAgreement = false

        // Starts as a default result; the checks below replace it with an error.
        var resultAPI = ResultAPI()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // A later error overwrites an earlier one.
        if (did.isNullOrEmpty()) resultAPI = ResultAPI(ResultAPI.NETWORK, Code.AuthV4InvalidParamDid, "did is null")
        if (appProviderTypeList == null) resultAPI = ResultAPI(ResultAPI.NETWORK, Code.AuthV4InvalidParam, "provider type list is null")

        // HiveId 로그인이든 Provider 로그인이든 PlayerInfo가 null 이면 AutoSignIn 하면 안됨.
        val playerInfo = savedPlayer()
        // A stored value that does not deserialize is overwritten with an empty string, so it is
        // not read again.
        if (playerInfo == null) savePlayer(null)

        if (appProviderTypeList?.contains(AuthV4.ProviderType.GOOGLE) == true) hasGoogleProvider = true

        // A stored player makes isAutoSignIn true. For example, a returning device with a saved
        // player reports true and can call signIn(AUTO).
        onSetupFinish(resultAPI, playerInfo != null, did, appProviderTypeList)
    }

    /**
     * Common end of setup: maintenance exits, agreement denials and processSignInType all arrive
     * here.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
        LoggerImpl.i(AuthV4.TAG, "onSetupFinish - \nisAutoSignIn: $isAutoSignIn\ndid: $did\nproviderList: $providerTypeList")
        // A failed setup leaves the previous isAutoSignIn untouched, while the listener still
        // receives the computed value.
        if (resultAPI.isSuccess()) this.isAutoSignIn = isAutoSignIn
        // The internal listener sets isSetup and clears isInProgressSetup before posting to the
        // caller.
        internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
    }

    // ---- sign in ----

    /**
     * The common checks of the sign-in calls; false (after reporting) when one fails.
     */
    private fun checkSignIn(tag: String, listener: AuthV4.AuthV4SignInListener, fApiName: String, needSession: Boolean? = false): Boolean {
        // The first failing check wins, in this order: setup, a running sign operation, then the
        // session rule of needSession. true requires currentPlayer, false forbids a stored or
        // current player, and null skips the session check.
        val error = when {
            !isSetup -> ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[$tag] Need AuthV4 setup first")
            isInProgressSign -> ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn, "[$tag] Sign is already in progress")
            needSession == true && currentPlayer == null -> ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[$tag] Need sign in first.")
            needSession == false && (savedPlayer() != null || currentPlayer != null) ->
                ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4SessionExist, "[$tag] Already sign in or Exist remain session. please SignOut or SignIn first.")
            else -> null
        } ?: return true
        LoggerImpl.w(AuthV4.TAG, error.toString())
        // Check failures go through onSignInFinish, so they are logged and posted like real
        // sign-in results.
        onSignInFinish(error, null, fApiName, listener)
        return false
    }

    /**
     * Synchronized like setup, connect and disconnect, so their checks and flag updates do not
     * interleave.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // With a null listener there is nobody to report to, so the call is logged and ignored.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }
        // Only AUTO may resume a stored session, and AUTO needs one.
        if (!checkSignIn("SignIn", listener, fApiName, if (providerType == AuthV4.ProviderType.AUTO) null else false)) return
        // AUTO passed checkSignIn with needSession null, so the stored session is required here
        // instead.
        if (providerType == AuthV4.ProviderType.AUTO && savedPlayer() == null) {
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."), null, fApiName, listener)
            return
        }
        // Set only after every check has passed. Each branch below ends in onSignInFinish, which
        // clears it.
        isInProgressSign = true

        // GUEST and AUTO call the server directly; other types first log in through their provider
        // adapter.
        when (providerType) {
            AuthV4.ProviderType.GUEST -> internalSignInGuest(fApiName, listener)
            AuthV4.ProviderType.AUTO -> internalSignInPlayer(fApiName, listener)
            else -> signInProvider(fApiName, providerType, listener)
        }
    }

    /** Stores a signed-in player, or reports the failure (blacklist exits pass through). */
    private fun finishSignIn(result: ResultAPI, player: AuthV4.PlayerInfo?, failCode: Code, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        // A failure, or a success without a usable player, clears currentPlayer and reports. The
        // stored player is left as it was.
        if (result.isFailure() || player == null) {
            currentPlayer = null
            // Blacklist exits and successes without a player keep their own result, which becomes
            // AuthV4InvalidServerResponse only when it was a success. Other failures keep their
            // error code and message but take failCode; for example, a guest network error becomes
            // AuthV4NetworkErrorSigninGuest.
            val failure = if (result.needExit() || result.isSuccess()) result.takeIf { it.isFailure() }
                ?: ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidServerResponse, "invalid player data")
            else ResultAPI(result.errorCode, failCode, result.message)
            onSignInFinish(failure, null, fApiName, listener)
            return
        }
        // Persisted before currentPlayer is set and before onSignInFinish, so the next setup finds
        // the session even if a later step fails.
        savePlayer(player)
        currentPlayer = player
        onSignInFinish(result, player, fApiName, listener)
    }

    private fun internalSignInGuest(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInGuest")
        // 1. auth/signin (이용제한 다이얼로그 있음)
        AuthV4Network.signIn { protocol ->
            val response = protocol.response
            // The blacklist step may show a dialog. Its listener's result decides the outcome, and
            // the player is parsed only on success.
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    val player = if (result.isSuccess()) AuthV4Network.playerOf(response, response.data, false) else null
                    finishSignIn(result, player, Code.AuthV4NetworkErrorSigninGuest, fApiName, listener)
                }
            })
        }
    }

    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInPlayer")
        // A stored player that vanished between signIn's check and here ends as
        // AuthV4InvalidSavedPlayerInfo.
        val saved = savedPlayer() ?: return finishSignIn(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidSavedPlayerInfo, "no saved player"), null, Code.AuthV4InvalidSavedPlayerInfo, fApiName, listener)
        AuthV4Network.signInPlayer(saved) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    // The server answer is combined with the stored player's providers; the
                    // failure code passed on is the server's own.
                    val player = if (result.isSuccess()) AuthV4Network.savedPlayerWithProviders(response.data) else null
                    finishSignIn(result, player, result.code, fApiName, listener)
                }
            })
        }
    }

    private fun signInProvider(fApiName: String, providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener) {
        // 1. my provider 얻기
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        // A provider type with no adapter is reported as AuthV4InvalidProviderType.
        if (provider == null) {
            val logMsg = "[signIn] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, logMsg)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, logMsg), null, fApiName, listener)
            return
        }
        // 2. 로그인
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                when {
                    // A provider login failure keeps its error code and message but takes
                    // AuthV4ResponseFailSigninProvider.
                    result.isFailure() -> onSignInFinish(ResultAPI(result.errorCode, Code.AuthV4ResponseFailSigninProvider, result.message), null, fApiName, listener)
                    // A login without a user id cannot be sent to the server.
                    provider.userId.isEmpty() -> onSignInFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ResponseFailProviderUserID, "idp user id is empty."), null, fApiName, listener)
                    // 3. idp 로그인
                    else -> internalSignInProvider(provider, fApiName, listener)
                }
            }
        })
    }

    private fun internalSignInProvider(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")
        AuthV4Network.signInIdp(provider) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    val player = if (result.isSuccess()) AuthV4Network.playerOf(response, response.data, true) else null
                    // A failure or an unparsable player ends here, without a profile upload.
                    if (player == null) return finishSignIn(result, null, result.code, fApiName, listener)
                    // idp 프로필 업로드 후에 완료 시킨다.
                    uploadProfile(provider, player) { finishSignIn(result, player, result.code, fApiName, listener) }
                }
            })
        }
    }

    /** The provider's profile (name, image) uploaded for the player; done runs in every case. */
    private fun uploadProfile(provider: AuthV4ProviderAdapter, player: AuthV4.PlayerInfo, done: () -> Unit) {
        // The profile upload is best effort: a failed profile read or upload is only logged, and
        // done runs either way so the caller's flow continues.
        provider.getProfile(object : AuthV4ProviderAdapter.ProviderGetProfileListener {
            override fun onProviderGetProfileListener(result: ResultAPI) {
                if (result.isFailure()) {
                    LoggerImpl.d(AuthV4.TAG, "[${provider.idpType}] uploadProfile ignored: $result")
                    done()
                    return
                }
                // Sends the provider's image and name for this player and provider type.
                AuthV4Network.upload(player, provider.idpType, provider.userProfileImage, provider.userName) {
                    LoggerImpl.d(AuthV4.TAG, "[${provider.idpType}] uploadProfile: $it")
                    done()
                }
            }
        })
    }

    /**
     * Signs in with an auth key the game's own server issued (custom IdP).
     */
    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }
        // Uses the default needSession false, so a stored or current player blocks the call.
        if (!checkSignIn("signInWithAuthKey", listener, fApiName)) return
        // Checked after checkSignIn, so setup and session errors take precedence over a missing
        // key.
        if (authKey.isNullOrBlank()) {
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidParam, "[signInWithAuthKey] authKey is empty."), null, fApiName, listener)
            return
        }
        isInProgressSign = true
        // The key goes to the server as a custom IdP sign-in. The rest follows the provider path,
        // but without a profile upload.
        AuthV4Network.customAuthSignInIdp(authKey) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    val player = if (result.isSuccess()) AuthV4Network.playerOf(response, response.data, true) else null
                    finishSignIn(result, player, result.code, fApiName, listener)
                }
            })
        }
    }

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }
        if (!isSetup) {
            onSignOutFinish(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"), fApiName, listener)
            return
        }
        if (isInProgressSign) {
            onSignOutFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn, "[signOut] Sign is already in progress"), fApiName, listener)
            return
        }
        isInProgressSign = true

        // Cleared before the provider logouts, so the player is signed out even if one fails.
        currentPlayer = null
        savePlayer(null)

        // The logout result is ignored: once the providers answer, sign-out reports success.
        AuthV4ProviderAdapter.allLogout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                isInProgressSign = false
                onSignOutFinish(ResultAPI(), fApiName, listener)
            }
        })
    }

    // ---- connect ----

    private fun checkPlayerCall(tag: String, providerType: AuthV4.ProviderType?): ResultAPI? = when {
        // Shared checks of connect, disconnect and resolveConflict. The first failing one is
        // returned, or null when all pass.
        !isSetup -> ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[$tag] Need AuthV4 setup first.")
        providerType == null -> ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, "[$tag] ProviderType is null.")
        isInProgressSign -> ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn, "[$tag] Sign is already in progress.")
        currentPlayer == null -> ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[$tag] Need sign in first.")
        else -> null
    }

    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }
        // A provider type already linked is refused only after the common checks pass.
        val error = checkPlayerCall("connect", providerType)
            ?: if (currentPlayer?.providerInfoData?.get(providerType) != null)
                ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4ProviderAlreadyConnected, "[connect] this provider type is already connected, disconnect first.")
            else null
        if (error != null) {
            LoggerImpl.w(AuthV4.TAG, error.toString())
            onConnectFinish(error, null, fApiName, listener)
            return
        }

        // 1. my provider 얻기
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val logMsg = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, logMsg)
            onConnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, logMsg), null, fApiName, listener)
            return
        }
        // Set after the adapter check, so the early failures above leave the flag clear.
        isInProgressSign = true

        // 2. 로그인
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                if (result.isSuccess()) {
                    internalConnect(provider, fApiName, listener)
                } else {
                    // A failed provider login clears the flag here; internalConnect clears it when
                    // the server answers.
                    isInProgressSign = false
                    onConnectFinish(ResultAPI(result.errorCode, result.code, result.message), null, fApiName, listener)
                }
            }
        })
    }

    private fun internalConnect(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4ConnectListener) {
        LoggerImpl.i(AuthV4.TAG, "internalConnect")
        AuthV4Network.connect(provider) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    // currentPlayer is read when the answer arrives; without a signed-in player, a
                    // success is handled like a failure.
                    val player = currentPlayer
                    if (result.isSuccess() && player != null) {
                        // In memory first, then persisted, so the stored JSON and currentPlayer stay in step.
                        player.providerInfoData[provider.idpType] = AuthV4.ProviderInfo(provider.idpType, provider.userId, provider.myProviderInfo.providerAppId)
                        savePlayer(player)
                        // idp 프로필 업로드 후에 완료 시킨다.
                        uploadProfile(provider, player) {
                            isInProgressSign = false
                            onConnectFinish(result, null, fApiName, listener)
                        }
                        return
                    }
                    // A conflict (-11): the provider account belongs to another player, who is kept
                    // for selectConflict, resolveConflict and showConflictSelection.
                    var conflictPlayer: AuthV4.PlayerInfo? = null
                    var responseResult = result
                    if (result.code == Code.AuthV4ConflictPlayer) {
                        conflictPlayer = conflictPlayerOf(response.data)
                        // Conflict data that cannot be parsed turns the result into
                        // AuthV4ConflictPlayerHandlingFail.
                        if (conflictPlayer == null) responseResult = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ConflictPlayerHandlingFail, "invaild CONFLICT_PLAYER data")
                        // Assigned even when null, so an unparsable conflict also drops an older
                        // stored one.
                        recentConflictPlayerInfo = conflictPlayer
                    }
                    isInProgressSign = false
                    onConnectFinish(responseResult, conflictPlayer, fApiName, listener)
                }
            })
        }
    }

    /**
     * Parses player_id, idp_id and idp_user_id. A missing data object, a missing key or an
     * unmapped idp type throws inside the try and yields null.
     */
    private fun conflictPlayerOf(data: JSONObject?): AuthV4.PlayerInfo? = try {
        data ?: throw Exception("no data")
        val type = AuthV4.ProviderType.getProviderType(data.getString("idp_id")) ?: throw Exception("invaild provider type.")
        AuthV4.PlayerInfo().apply {
            playerId = data.getLong("player_id")
            // Only the provider that conflicted is recorded, which is why conflictProviderInfo can
            // take the first entry.
            providerInfoData[type] = AuthV4.ProviderInfo(type, data.getString("idp_user_id"))
        }
    } catch (e: Exception) {
        LoggerImpl.w(AuthV4.TAG, "ResponseAuthConnect Exception: $e")
        null
    }

    @Synchronized
    fun disconnect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }
        // Looked up before the checks, so the "already disconnected" case can be decided in the
        // same chain.
        val providerInfo = currentPlayer?.providerInfoData?.get(providerType)
        val error = checkPlayerCall("disconnect", providerType)
            ?: if (providerInfo == null)
                ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4ProviderAlreadyDisconnected, "[disconnect] this provider type is already disconnected, connect first.")
            else null
        // providerType and providerInfo are tested again so the compiler knows they are non-null
        // below.
        if (error != null || providerType == null || providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, error.toString())
            onDisconnectFinish(error ?: ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType), fApiName, listener)
            return
        }
        isInProgressSign = true

        AuthV4Network.disconnect(providerInfo) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    // A failure ends the disconnect before the local provider entry is removed.
                    if (result.isFailure()) {
                        isInProgressSign = false
                        onDisconnectFinish(result, fApiName, listener)
                        return
                    }
                    // Removed and persisted before the provider logout, so a failed logout still
                    // leaves the player disconnected.
                    currentPlayer?.let {
                        it.providerInfoData.remove(providerType)
                        savePlayer(it)
                    }
                    // 2. 로그아웃
                    val provider = AuthV4ProviderAdapter.getInstance(providerType)
                    if (provider == null) {
                        val logMsg = "[disconnect] this provider type is invalid. : $providerType"
                        LoggerImpl.w(AuthV4.TAG, logMsg)
                        isInProgressSign = false
                        onDisconnectFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, logMsg), fApiName, listener)
                        return
                    }
                    provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                        override fun onProviderLogoutListener(logoutResult: ResultAPI) {
                            isInProgressSign = false
                            // Reports the server's result, not the logout result, so a failed
                            // provider logout still reads as a successful disconnect.
                            onDisconnectFinish(result, fApiName, listener)
                        }
                    })
                }
            })
        }
    }

    // ---- conflict ----

    /** The first provider entry of the conflicting player, the one that was just connected. */
    private fun conflictProviderInfo(): AuthV4.ProviderInfo? = recentConflictPlayerInfo?.providerInfoData?.values?.firstOrNull()

    /**
     * Chooses between binding the conflicting provider to the current player and switching to the
     * conflicting player, based on selectedPlayerId.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }
        // needSession true: a signed-in player is required.
        if (!checkSignIn("selectConflict", listener, fApiName, true)) return
        // A successful bind or switch clears the stored conflict, so it cannot be reused.
        val conflictProviderInfo = conflictProviderInfo()
        if (conflictProviderInfo == null) {
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "[selectConflict] Conflict PlayerInfo is null."), null, fApiName, listener)
            return
        }
        isInProgressSign = true

        // 1. Bind 혹은 switch
        if (currentPlayer?.playerId == selectedPlayerId) internalSelectConflictBind(conflictProviderInfo, fApiName, listener)
        else internalSelectConflictSwitch(conflictProviderInfo, listener)
    }

    private fun internalSelectConflictBind(conflictProviderInfo: AuthV4.ProviderInfo, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        // Sends the conflicting provider and the conflicting player's id; 0 is sent if the
        // conflict was cleared in the meantime.
        AuthV4Network.selectIdp(conflictProviderInfo, recentConflictPlayerInfo?.playerId ?: 0L) { protocol ->
            val response = protocol.response
            AuthV4Network.showBlacklistDialog(response, false, object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    val player = currentPlayer
                    // On failure the current player is passed along, and onSignInFinish reports
                    // the failure without the follow-up steps.
                    if (result.isFailure() || player == null) {
                        onSignInFinish(result, player, fApiName, listener)
                        return
                    }
                    // The conflicting provider is attached to the current player, and the conflict is cleared.
                    player.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
                    savePlayer(player)
                    recentConflictPlayerInfo = null

                    // idp 프로필 업로드 후에 완료 시킨다.
                    val provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
                    // A provider type without an adapter skips the profile upload and reports at
                    // once.
                    if (provider != null) uploadProfile(provider, player) { onSignInFinish(result, player, fApiName, listener) }
                    else onSignInFinish(result, player, fApiName, listener)
                }
            })
        }
    }

    private fun internalSelectConflictSwitch(conflictProviderInfo: AuthV4.ProviderInfo, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")
        // 로그아웃 처리 (the other providers of the current player)
        for (type in currentPlayer?.providerInfoData?.keys?.toList().orEmpty()) {
            if (type == conflictProviderInfo.providerType) continue
            // Logouts are fired without waiting, and their results are ignored; the sign-in below
            // does not depend on them.
            AuthV4ProviderAdapter.getInstance(type)?.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {}
            })
        }
        // The current session is dropped before the conflicting provider signs in; otherwise
        // checkSignIn would refuse with AuthV4SessionExist.
        currentPlayer = null
        savePlayer(null)
        recentConflictPlayerInfo = null

        // Cleared before signIn, which rejects a call while a sign operation is running.
        isInProgressSign = false

        // 충돌 Provider로 로그인
        signIn(conflictProviderInfo.providerType, listener)
    }

    /**
     * Logs out the conflicting provider and forgets the conflict; the current player stays.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }
        val conflictProviderType = conflictProviderInfo()?.providerType
        // AUTO only fills the provider-type parameter so its null check passes; the other rules of
        // the check still apply.
        val error = checkPlayerCall("resolveConflict", AuthV4.ProviderType.AUTO)
            ?: if (conflictProviderType == null) ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.") else null
        val conflictProvider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
        // A conflict provider type without an adapter is reported like an invalid type.
        if (error != null || conflictProvider == null) {
            val result = error ?: ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, "[resolveConflict] this provider type is invalid. : $conflictProviderType")
            LoggerImpl.w(AuthV4.TAG, result.toString())
            post { listener.onAuthV4ResolveConflict(result) }
            return
        }
        isInProgressSign = true

        // 1. 로그아웃 (reported as success whatever the logout gave)
        conflictProvider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                LoggerImpl.w(AuthV4.TAG, "[resolveConflict] $conflictProviderType logout: $result")
                recentConflictPlayerInfo = null
                isInProgressSign = false
                val logMsg = "[resolveConflict] $conflictProviderType Success"
                post { listener.onAuthV4ResolveConflict(ResultAPI(ResultAPI.SUCCESS, Code.Success, logMsg)) }
            }
        })
    }

    /**
     * Replaces the stored conflict directly; null clears it.
     */
    fun setRecentConflictPlayerInfo(recentConflictPlayerInfo: AuthV4.PlayerInfo?) {
        this.recentConflictPlayerInfo = recentConflictPlayerInfo
    }

    // ---- profile ----

    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }
        // Needs setup but no signed-in player.
        val error = when {
            !isSetup -> ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[getProfile] Need AuthV4 setup first")
            playerIdList == null -> ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            else -> null
        }
        if (error != null || playerIdList == null) {
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, error.toString())
                listener.onAuthV4GetProfile(error ?: ResultAPI(), null)
            }
            return
        }

        // Network failures become AuthV4ProfileNetworkError and other failures
        // AuthV4ProfileResponseFail; both keep the error code and message.
        AuthV4Network.getPlayer(playerIdList) { result, profileInfoList ->
            val finalResult = if (result.isSuccess()) result
                else ResultAPI(result.errorCode, if (result.code == Code.AuthV4NetworkError) Code.AuthV4ProfileNetworkError else Code.AuthV4ProfileResponseFail, result.message)
            // 로그인 상태일 경우는 playerName, playerImageUrl 업데이트
            currentPlayer?.let { player ->
                profileInfoList?.firstOrNull { it.playerId == player.playerId }?.let {
                    // Only the entry for the signed-in player updates and persists its name and
                    // image. Other ids are returned but not stored.
                    player.playerName = it.playerName
                    player.playerImageUrl = it.playerImageUrl
                    savePlayer(player)
                }
            }
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString())
                // The profile list is passed only with a success; failures receive null.
                listener.onAuthV4GetProfile(finalResult, if (finalResult.isSuccess()) profileInfoList else null)
            }
        }
    }

    /**
     * A HIVE-linked player without a cached session fetches one first; then is reports true.
     */
    private fun withHiveSession(sessionKey: String, done: (ResultAPI, Boolean) -> Unit) {
        // Fetches a session only for a player with a HIVE provider entry and nothing cached under
        // sessionKey. Every other case calls done with a default result and false.
        val player = currentPlayer
        if (player?.providerInfoData?.get(AuthV4.ProviderType.HIVE) == null || !Property.INSTANCE.getValue(sessionKey).isNullOrEmpty()) {
            done(ResultAPI(), false)
            return
        }
        AuthV4Network.getSession(player) { protocol ->
            val response = protocol.response
            // A transport failure reports AuthV4MembershipNetworkError. A server-side failure
            // continues with a default result and false.
            if (response.result.isFailure) {
                done(ResultAPI(ResultAPI.NETWORK, Code.AuthV4MembershipNetworkError, ""), false)
                return@getSession
            }
            // Both sessions are saved only when the answer succeeds with a non-empty hive session.
            val ok = response.isSuccess && response.hiveSession.isNotEmpty()
            if (ok) {
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, response.hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, response.memberSession)
                Property.INSTANCE.writeProperties()
            }
            done(ResultAPI(), ok)
        }
    }

    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }
        if (!checkSignIn("showSignIn", listener, fApiName)) return
        isInProgressSign = true

        // The saved consent data is sent alongside the common keys.
        val postData = webPostData().put(HiveKeys.KEY_agreement, AuthV4Network.agreedData()).toString()
        post {
            // The page answers with a scheme URL; an empty answer means the page was closed
            // without a choice.
            AuthV4WebViewDialog(HiveActivity.recentActivity, UrlManager.AuthV4.viewIdp, postData, "hive", "signin",
                AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                    override fun onWebViewFinish(scheme: String?) {
                        LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $scheme")
                        if (scheme.isNullOrEmpty()) {    // 응답하지 않고, 닫음.
                            onSignInFinish(ResultAPI(ResultAPI.CANCELED, Code.AuthV4InvalidSigninSelection, "[showSignIn] webView select error (canceled)"), null, fApiName, listener)
                            return
                        }
                        // The chosen provider comes in the "idp" query parameter.
                        val providerType = try {
                            // A missing idp value, or one that getProviderType does not map,
                            // leaves providerType null and is reported as a parse error.
                            Uri.parse(scheme).getQueryParameter("idp")?.let { AuthV4.ProviderType.getProviderType(it) }
                        } catch (e: Exception) {
                            null
                        }
                        if (providerType == null) {
                            onSignInFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidSigninSelection, "[showSignIn] webView scheme parse error: $scheme"), null, fApiName, listener)
                            return
                        }
                        // Cleared before re-entering signIn, which sets it again for the real sign-in.
                        isInProgressSign = false
                        signIn(providerType, listener)
                    }

                    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                        val logMsg = "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                        LoggerImpl.d(AuthV4.TAG, logMsg)
                        onSignInFinish(ResultAPI(ResultAPI.NETWORK, Code.AuthV4WebviewDialogError, logMsg), null, fApiName, listener)
                    }
                }).show()
        }
    }

    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }
        // Needs a signed-in player, since the page compares it with the conflicting one.
        if (!checkSignIn("showConflictSelection", listener, fApiName, true)) return
        val conflictPlayer = recentConflictPlayerInfo
        val conflictProviderType = conflictProviderInfo()?.providerType
        val error = when {
            // The conflict must still be stored, and at least one of the two maps must be given.
            conflictPlayer == null || conflictProviderType == null -> "[showConflictSelection] Conflict PlayerInfo is null."
            currentPlayerData == null && conflictPlayerData == null -> "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            else -> null
        }
        if (error != null || conflictPlayer == null) {
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, error), null, fApiName, listener)
            return
        }
        isInProgressSign = true

        val postData = try {
            var jsCurrent: JSONObject? = null
            var jsConflict: JSONObject? = null
            // Each map goes to the side whose player it names; a map naming neither is ignored.
            for (data in listOfNotNull(currentPlayerData, conflictPlayerData)) {
                // player_id must be a Long. An Int or a missing key throws here and is reported
                // below as AuthV4JsonException.
                val playerId = data["player_id"] as Long
                // When both maps name the same player, the later map wins for that side.
                if (currentPlayer?.playerId == playerId) jsCurrent = Android.mapToJSON(data) as JSONObject
                else if (conflictPlayer.playerId == playerId) jsConflict = Android.mapToJSON(data) as JSONObject
            }
            // Both sides "bs", only the current player "bind", only the conflicting one "switch".
            val viewId = when {
                jsCurrent != null && jsConflict != null -> "bs"
                jsCurrent != null -> "bind"
                jsConflict != null -> "switch"
                else -> throw Exception("currentPlayerData and conflictPlayerData are invaild.")
            }
            // data lists the current player's entry first, then the conflicting one, leaving out a
            // missing side.
            webPostData().put("view_id", viewId).put("data", JSONArray(listOfNotNull(jsCurrent, jsConflict))).toString()
        } catch (e: Exception) {
            val logMsg = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(AuthV4.TAG, logMsg)
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4JsonException, logMsg), null, fApiName, listener)
            return
        }

        // Closing without a choice, or cancelling, logs the conflicting provider out and drops the
        // conflict, which returns the user to the state before the connect.
        val cancel = { code: Code, logMsg: String ->
            val conflictProvider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
            if (conflictProvider == null) {
                onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, "[selectLogin] this provider type is invalid. : $conflictProviderType"), null, fApiName, listener)
            } else {
                conflictProvider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                    override fun onProviderLogoutListener(result: ResultAPI) {
                        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")
                        recentConflictPlayerInfo = null
                        onSignInFinish(ResultAPI(ResultAPI.CANCELED, code, logMsg), null, fApiName, listener)
                    }
                })
            }
        }
        post {
            AuthV4WebViewDialog(HiveActivity.recentActivity, UrlManager.AuthV4.viewSelectIdp, postData, "hive", "selectidp",
                AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                    override fun onWebViewFinish(scheme: String?) {
                        LoggerImpl.d(AuthV4.TAG, "selectLogin scheme: $scheme")
                        if (scheme.isNullOrEmpty()) {    // 응답하지 않고, 닫음.
                            cancel(Code.AuthV4InvalidSigninSelection, "[selectLogin] webView select error (canceled)")
                            return
                        }
                        try {
                            val uri = Uri.parse(scheme)
                            when (val action = uri.getQueryParameter("action")) {
                                "success" -> {
                                    // A missing playerid makes !! throw, and a non-number makes
                                    // toLong throw; both end in the catch below as a parse error.
                                    val playerId = uri.getQueryParameter("playerid")!!.toLong()
                                    // Cleared so that the nested selectConflict passes its in-progress check.
                                    isInProgressSign = false
                                    selectConflict(playerId, listener)
                                }
                                "cancel" -> cancel(Code.AuthV4CancelDialog, "[selectLogin] webView scheme canceled")
                                else -> onSignInFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidSigninSelection, "[selectLogin] webView scheme (action) parse error: $action"), null, fApiName, listener)
                            }
                        } catch (e: Exception) {
                            onSignInFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidSigninSelection, "[selectLogin] webView scheme parse error: $scheme"), null, fApiName, listener)
                        }
                    }

                    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                        val logMsg = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                        LoggerImpl.d(AuthV4.TAG, logMsg)
                        onSignInFinish(ResultAPI(ResultAPI.NETWORK, Code.AuthV4WebviewDialogError, logMsg), null, fApiName, listener)
                    }
                }).show()
        }
    }

    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4ShowProfileListener is null")
            return
        }
        // Every outcome of showProfile goes through this, so it is logged and posted to the main
        // thread.
        val callback = { result: ResultAPI ->
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
        }
        if (!isSetup) {
            callback(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[showProfile] Need AuthV4 setup first"))
            return
        }
        // Keyed on HIVE_SESSION. isMe is true only when a new session was just fetched for a
        // signed-in HIVE player.
        withHiveSession(AuthV4Keys.HIVE_SESSION) { result, isMe ->
            if (result.isFailure()) return@withHiveSession callback(result)
            val player = currentPlayer
            val postData = webPostData().apply {
                // Without a signed-in player, the player fields are sent as JSON null, and the
                // page still opens for the given playerId.
                put(HiveKeys.KEY_player_id, player?.playerId ?: JSONObject.NULL)
                put(HiveKeys.KEY_authorization, player?.playerToken ?: JSONObject.NULL)
                put(HiveKeys.KEY_user_id, player?.providerInfoData?.get(AuthV4.ProviderType.HIVE)?.providerUserId ?: JSONObject.NULL) // uid
                put(HiveKeys.KEY_session_key, Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION) ?: JSONObject.NULL)
                put(HiveKeys.KEY_is_ingame, "Y")
            }.toString()
            post {
                // The requested player id is appended to the profile URL path, so player 42 opens
                // the view URL followed by /42.
                AuthV4WebViewDialog(HiveActivity.recentActivity, "${UrlManager.ProfileWeb.view}/$playerId", postData, "", "",
                    AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                        override fun onWebViewFinish(scheme: String?) {
                            val logMsg = "[showProfile] webView finish: $scheme"
                            LoggerImpl.d(AuthV4.TAG, logMsg)
                            // With a new session the profile may have been edited, so it is read again.
                            if (isMe) getProfile(arrayListOf(playerId), object : AuthV4.AuthV4GetProfileListener {
                                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
                                    LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
                                    // Success is reported once the refresh completes, whatever its
                                    // result.
                                    callback(ResultAPI(ResultAPI.SUCCESS, Code.Success, logMsg))
                                }
                            }) else callback(ResultAPI(ResultAPI.SUCCESS, Code.Success, logMsg))
                        }

                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                            val logMsg = "[showProfile] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                            LoggerImpl.d(AuthV4.TAG, logMsg)
                            callback(ResultAPI(ResultAPI.NETWORK, Code.AuthV4WebviewDialogError, logMsg))
                        }
                    }).show()
            }
        }
    }

    // ---- inquiry ----

    /**
     * Opens a customer-service page full screen with the member session as a cookie and the player
     * in the post data; done runs when it closes.
     */
    private fun showSupportPage(url: String, extra: JSONObject.() -> Unit, done: () -> Unit) {
        // Keyed on the member session. The session result is ignored, so the page opens even when
        // fetching a member session failed.
        withHiveSession(AuthV4Keys.HIVE_MEMBER_SESSION) { _, _ ->
            val cookie = mutableMapOf("vid_type" to "v4")
            Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.takeIf { it.isNotEmpty() }?.let { cookie["peppermint"] = it }
            // The cookie is set for the page URL's host; an unparsable URL gives an empty host.
            CookieManager.setCookie(Uri.parse(url).host ?: "", cookie)
            val postData = webPostData().apply {
                currentPlayer?.let {
                    put(HiveKeys.KEY_player_id, it.playerId)
                    put(HiveKeys.KEY_player_token, it.playerToken)
                }
                // Runs after the player keys, so an extra key with the same name replaces them.
                extra()
            }.toString()
            post {
                HiveUi(HiveActivity.recentActivity, HiveFullscreenViewData(url, postData, null, null))
                    .addOnClosedListener(object : OnClosedListener {
                        override fun onClosed() = done()
                    }).show()
            }
        }
    }

    /**
     * Returns true after posting AuthV4NotInitialized to report. False means setup is done and the
     * caller may go on.
     */
    private fun needSetup(tag: String, fApiName: String, report: (ResultAPI) -> Unit): Boolean {
        if (isSetup) return false
        val result = ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[$tag] Need AuthV4 setup first.")
        LoggerImpl.w(AuthV4.TAG, result.toString())
        post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            report(result)
        }
        return true
    }

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }
        if (needSetup("showInquiry", fApiName) { listener.onAuthV4ShowInquiry(it) }) return
        // No signed-in player is needed; the player keys are then simply left out of the post
        // data.
        showSupportPage(UrlManager.SocialWeb.inquiry, {}) {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
            listener.onAuthV4ShowInquiry(ResultAPI())
        }
    }

    /** The signed-in player's own inquiries. */
    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }
        if (needSetup("showMyInquiry", fApiName) { listener.onAuthV4ShowMyInquiry(it) }) return
        // The my-inquiry page needs a signed-in player, unlike showInquiry.
        if (currentPlayer == null) {
            post { listener.onAuthV4ShowMyInquiry(ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[showMyInquiry] Need sign in first.")) }
            return
        }
        // The path segment is appended directly to the configured base URL.
        showSupportPage("${UrlManager.SocialWeb.undefinedRequest}myinquiry", {}) {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
            listener.onAuthV4ShowMyInquiry(ResultAPI())
        }
    }

    /** The chatbot page; additionalInfo is passed to it as is. */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }
        if (needSetup("showChatbotInquiry", fApiName) { listener.onAuthV4ShowChatbotInquiry(it) }) return
        // additionalInfo is added to the post data under KEY_additionalInfo.
        showSupportPage(UrlManager.Chatbot.chat, { put(HiveKeys.KEY_additionalInfo, additionalInfo) }) {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
            listener.onAuthV4ShowChatbotInquiry(ResultAPI())
        }
    }

    // ---- terms, adult confirm ----

    /**
     * The terms page: the review URL of provision/get-agreement, or the one saved at setup.
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }
        if (needSetup("showTerms", fApiName) { listener.onAuthV4ShowTerms(it) }) return

        // Asks the server for the current review URL, sending the did, device number, saved
        // consents and certification key.
        Protocol<GetAgreement>().apply {
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
            setParam(HiveKeys.KEY_agreement, AuthV4Network.agreedData())
            setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
        }.request { protocol ->
            protocol.response.reviewUrl.takeIf { protocol.response.isSuccess && it.isNotEmpty() }?.let {
                // A fresh non-empty URL replaces the saved one, so later calls can fall back to
                // it.
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, it)
                Property.INSTANCE.writeProperties()
            }
            // Falls back to the URL saved at setup or by an earlier call, or to an empty string.
            val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL) ?: ""
            LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
            val done = {
                post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
                    listener.onAuthV4ShowTerms(ResultAPI())
                }
            }
            post {
                AuthV4WebViewDialog(HiveActivity.recentActivity, reviewUrl, "", null, null,
                    AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                        // Closing the page and a load error both report success.
                        override fun onWebViewFinish(scheme: String?) = done()
                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) = done()
                    }).show()
            }
        }
    }

    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }
        val player = currentPlayer
        // Needs setup, no running sign operation and a signed-in player, checked in that order.
        val error = when {
            !isSetup -> ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first")
            isInProgressSign -> ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn, "[showAdultConfirm] Sign is already in progress.")
            player == null -> ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[showAdultConfirm] Need sign in first.")
            else -> null
        }
        if (error != null || player == null) {
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, error.toString())
                listener.onAuthV4AdultConfirm(error ?: ResultAPI())
            }
            return
        }
        post {
            // The dialog's result is passed on unchanged from the dialog callback.
            AdultConfirmDialog(HiveActivity.recentActivity, player, object : Auth.AuthAdultConfirmListener {
                override fun onAuthAdultConfirm(result: ResultAPI) {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    listener.onAuthV4AdultConfirm(result)
                }
            }).show()
        }
    }

    // ---- provider, maintenance, blacklist ----

    /** Signs in to the provider alone (no server call) and reports its account. */
    fun checkProvider(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
        // Resolved before the checks, so an unsupported type can be reported by them.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        val error = when {
            !isSetup -> ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first.")
            providerType == null -> ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null.")
            provider == null -> ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidProviderType, "[checkProvider] this provider type is invalid. : $providerType")
            else -> null
        }
        if (error != null || provider == null) {
            LoggerImpl.w(AuthV4.TAG, error.toString())
            onCheckProviderFinish(error ?: ResultAPI(), null, fApiName, listener)
            return
        }
        provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                // A failed login keeps its error code and message but takes
                // AuthV4ResponseFailCheckProvider.
                val finalResult = if (result.isFailure()) ResultAPI(result.errorCode, Code.AuthV4ResponseFailCheckProvider, result.message) else result
                // myProviderInfo is passed on failure too.
                onCheckProviderFinish(finalResult, provider.myProviderInfo, fApiName, listener)
            }
        })
    }

    fun checkMaintenance(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }
        if (needSetup("checkMaintenance", fApiName) { listener.onAuthV4Maintenance(it, null) }) return

        AuthV4Network.provisionMaintenance { protocol ->
            val response = protocol.response
            // Converts the answer's raw result fields into a ResultAPI.
            val result = AuthV4Network.resultOf(response.result, response.resultCode, response.resultMsg)
            val maintenanceInfoList = AuthV4Network.maintenanceList(response.maintenanceInfoJSONArray)
            val report = { finalResult: ResultAPI ->
                post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString())
                    listener.onAuthV4Maintenance(finalResult, maintenanceInfoList)
                }
            }
            // Dialogs are shown only when asked for, when the request succeeded and when there are
            // notices.
            if (result.isSuccess() && isShow && maintenanceInfoList.isNotEmpty()) {
                // An exit chosen in a dialog replaces the result; otherwise the original result is
                // reported with the list.
                AuthV4Network.showMaintenanceDialogs(maintenanceInfoList) { exitResult -> report(exitResult ?: result) }
            } else {
                report(result)
            }
        }
    }

    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4MaintenanceListener is null")
            return
        }
        if (needSetup("checkBlacklist", fApiName) { listener.onAuthV4Maintenance(it, null) }) return

        AuthV4Network.blacklist { protocol ->
            val response = protocol.response
            val report = { result: ResultAPI ->
                // The blacklist entry is wrapped in a list of zero or one items.
                val infoList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
                if (response.isSuccess) AuthV4Network.blacklistInfo(response)?.let { infoList.add(it) }
                post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    listener.onAuthV4Maintenance(result, infoList)
                }
            }
            // Only a successful answer shows the dialog; a failure is reported through resultOf
            // without it.
            if (isShow && response.isSuccess) {
                AuthV4Network.showBlacklistDialog(response, true, object : AuthV4.AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) = report(result)
                })
            } else {
                report(AuthV4Network.resultOf(response))
            }
        }
    }

    /**
     * Delegates to PermissionImpl; no setup check is made here.
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
        PermissionImpl.requestPermissionViewData(listener)
    }

    /**
     * GDPR 이용자들을 서버로 부터 확인 후 GDPR 대상이면 PP를 보여줌. 에러 발생시 그냥 바로 진입시킨다.
     */
    private fun checkGDPRAgreement(player: AuthV4.PlayerInfo, onClose: () -> Unit) {
        // Asks the server for the "GDPR" policy of this player. A failure, a non-policy answer or
        // a missing URL simply continues sign-in.
        AuthV4Network.getPolicy(player, "GDPR") { protocol ->
            val response = protocol.response
            // 정책대상일 때와, 정책URL이 들어온 경우만 처리.
            if (!response.isSuccess || !response.isPolicy || response.url.isEmpty()) {
                onClose()
                return@getPolicy
            }
            // An empty idpUserId is sent as JSON null.
            val postData = JSONObject().putCI().put("uid", response.idpUserId.ifEmpty { null } ?: JSONObject.NULL).toString()
            post {
                AuthV4WebViewDialog(HiveActivity.recentActivity, response.url, postData, null, null,
                    AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                        // Closing the policy page and a load error both continue sign-in.
                        override fun onWebViewFinish(scheme: String?) = onClose()
                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                            LoggerImpl.d(AuthV4.TAG, "[signIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl")
                            onClose()
                        }
                    }).show()
            }
        }
    }

    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        // Passing null clears the listener set before.
        if (listener == null) LoggerImpl.w(AuthV4.TAG, "[setProviderChangedListener] listener is null")
        checkProviderListener = listener
    }

    /**
     * Signs out, then wipes the saved properties and the in-memory state. If the sign-out fails,
     * for example before setup, all providers are logged out anyway.
     */
    fun reset() {
        signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                if (result.isFailure()) AuthV4ProviderAdapter.allLogout(null)
                // Stored transaction info is reset before the property file is deleted.
                IAPV4Impl.TransactionInfo.reset()
                Property.INSTANCE.deletePropertyFile()
                // HiveLifecycle resets the account and calls memoryReset through HiveSdkLifecycle.
                HiveLifecycle.onReset()
                // Called here as well, so the in-memory state is cleared even apart from the
                // lifecycle route.
                memoryReset()
            }
        })
    }

    /** Forgets the in-memory state (flags, IdP list, players); saved properties stay. */
    fun memoryReset() {
        isAutoSignIn = false
        isSetup = false
        isInProgressSetup = false
        isInProgressSign = false
        isExecutedGetIDPList = false
        isExecutedAgreement = false
        // Left null rather than empty: a later setup that fails to load the IdP list reports it as null.
        appProviderTypeList = null
        currentPlayer = null
        recentConflictPlayerInfo = null
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list is ignored rather than clearing the permissions.
        if (permission != null) SocialFacebookImpl.getInstance().setPermissions(permission)
    }

    /**
     * The players of the provider's friends, keyed by provider user id. Friend ids go to the server
     * in batches of 100, one batch after another.
     */
    fun getProviderFriendsList(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Without a listener or a type, nothing is reported.
        if (listener == null || providerType == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProviderFriendsList] listener or ProviderType is null.")
            return
        }
        val report = { result: ResultAPI, map: Map<String, Long>? ->
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onGetProviderFriendsList(result, providerType, map)
            }
        }
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        when {
            // Checked in order: setup, a signed-in player, then a provider type that has an
            // adapter and is FACEBOOK or VK.
            !isSetup -> return report(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first."), null)
            currentPlayer == null -> return report(ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[getProviderFriendsList] Need sign in first."), null)
            provider == null || (providerType != AuthV4.ProviderType.FACEBOOK && providerType != AuthV4.ProviderType.VK) ->
                return report(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail."), null)
        }
        // provider is non-null here because the when above returned otherwise.
        provider!!.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
            override fun onProviderFriendsListener(result: ResultAPI, friends: List<String>?) {
                if (result.isFailure() || friends == null) {
                    LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
                    report(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ResponseFailGetFriendList, "[getProviderFriendsList] provider getFriend Fail."), null)
                    return
                }
                // No friends: success with an empty map, and no server call.
                if (friends.isEmpty()) {
                    report(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[getProviderFriendsList] provider getFriend Friend : 0."), HashMap())
                    return
                }
                // Ids are sent 100 per request as comma-joined strings. For example, 250 ids give
                // three requests of 100, 100 and 50.
                val batches = friends.chunked(100).map { it.joinToString(",") }
                val resultUIDtoPID = HashMap<String, Long>()
                // A later batch overwrites an earlier entry with the same key.
                fun next(index: Int) {
                    if (index >= batches.size) return report(ResultAPI(), resultUIDtoPID)
                    // A batch's result is not checked; its map is merged as returned.
                    AuthV4Network.getIdpUid(providerType, batches[index]) { _, map ->
                        resultUIDtoPID.putAll(map)
                        // The next batch starts only from this callback, so requests run one after
                        // another, and the report follows the last answer.
                        next(index + 1)
                    }
                }
                next(0)
            }
        })
    }

    // ---- device management, TalkPlus ----

    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (needSetup("showDeviceManagement", fApiName) { listener.onAuthV4ShowDeviceManagement(it) }) return
        if (currentPlayer == null) {
            post { listener.onAuthV4ShowDeviceManagement(ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[showDeviceManagement] Need sign in first.")) }
            return
        }
        DeviceManagement.showDeviceManagement(listener)
    }

    /** A login token of the HiveTalk Plus chat service for the signed-in player. */
    fun getHiveTalkPlusLoginToken(listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val report = { result: ResultAPI, token: String? ->
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetHiveTalkPlusLoginToken(result, token)
            }
        }
        val player = currentPlayer
        when {
            !isSetup -> return report(ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[getHiveTalkPlusLoginToken] Need AuthV4 setup first."), null)
            player == null -> return report(ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst, "[getHiveTalkPlusLoginToken] Need sign in first."), null)
        }
        // player is non-null here after the checks above.
        AuthV4Network.talkPlusGetToken(player!!) { protocol ->
            val response = protocol.response
            val result = AuthV4Network.resultOf(response)
            // The token is passed only on success; failures receive null.
            report(result, if (result.isSuccess()) response.talkPlusToken else null)
        }
    }

    // ---- finishing ----

    /**
     * After a sign-in: sends the agreements (provision/set), gets the HIVE member session, reads
     * the profile, tells HiveLifecycle (push, promotion, analytics) and shows the GDPR policy.
     */
    private fun onSignInFinish(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        // Cleared first, so every outcome releases the flag before the follow-up requests start.
        isInProgressSign = false

        val report = { finalResult: ResultAPI, player: AuthV4.PlayerInfo? ->
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString())
                listener.onAuthV4SignIn(finalResult, player)
            }
        }
        // An AuthV4SigninFirst result, whether from a check or from a server answer, signs the
        // player out first and then reports the original result and player.
        if (result.code == Code.AuthV4SigninFirst) {
            signOut(object : AuthV4.AuthV4SignOutListener {
                override fun onAuthV4SignOut(result2: ResultAPI) = report(result, playerInfo)
            })
            return
        }
        // Success needs both a player argument and currentPlayer; otherwise the result goes to the
        // listener without any follow-up steps.
        val player = currentPlayer
        if (result.isFailure() || playerInfo == null || player == null) {
            report(result, playerInfo)
            return
        }
        isAutoSignIn = true

        // On success this player id is recorded as having been sent the agreements.
        AuthV4Network.provisionSet(true) {
            // Not awaited: the session, profile and lifecycle steps below run alongside this
            // request.
            if (it.response.isSuccess) {
                // A missing or corrupt list starts fresh. For example, a stored {"7":""} plus
                // player 9 becomes {"7":"","9":""}.
                val sentPlayerList = try {
                    JSONObject(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST).orEmpty().ifEmpty { "{}" })
                } catch (e: Exception) {
                    JSONObject()
                }.put(playerInfo.playerId.toString(), "")
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
                Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayerList.toString())
                Property.INSTANCE.writeProperties()
            }
        }

        // Browser Cookie를 만들기 위해 memberSession을 얻어냄
        withHiveSession(AuthV4Keys.HIVE_SESSION) { sessionResult, _ ->
            if (sessionResult.isFailure()) return@withHiveSession report(sessionResult, null)
            // 최신 프로필을 받기위해 호출.
            getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result2: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
                    // Runs after getProfile has refreshed the player's name and image, so
                    // HiveLifecycle receives the current account.
                    HiveLifecycle.onSignIn(accountOf(player))
                    // Players without a HIVE account skip the policy check.
                    if (player.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId.isNullOrEmpty()) report(result, playerInfo)
                    else checkGDPRAgreement(player) { report(result, playerInfo) }
                }
            })
        }
    }

    private fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4SignOutListener) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")
        if (result.isSuccess()) {
            isAutoSignIn = false
            // Lifecycle hears of a sign-out only when it succeeded.
            HiveLifecycle.onSignOut()
        }
        post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4SignOut(result)
        }
    }

    private fun onConnectFinish(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4ConnectListener) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        // Reports on the main thread, together with the conflict player if there is one.
        val report = {
            post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4Connect(result, conflictPlayer)
            }
        }
        val player = currentPlayer
        // A successful connect refreshes the profile before reporting; the profile result itself
        // is ignored.
        if (result.isFailure() || player == null) {
            report()
            return
        }
        // 최신 프로필을 받기위해 호출 (getProfile updates the current player).
        getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener {
            override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) = report()
        })
    }

    private fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4DisconnectListener) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Disconnect(result)
        }
    }

    private fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener) {
        LoggerImpl.i(AuthV4.TAG, "onCheckProviderFinish - \nresult: $result\nproviderInfo: $providerInfo")
        post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onDeviceProviderInfo(result, providerInfo)
        }
    }

    /**
     * Activity lifecycle hooks with empty bodies.
     */
    fun onStart(activity: android.app.Activity) {}

    fun onStop(activity: android.app.Activity) {}

    /** The provider's name as shown to users, e.g. in the helper's conflict dialog. */
    fun providerTypeToString(providerType: AuthV4.ProviderType): String = when (providerType) {
        AuthV4.ProviderType.GUEST -> "Guest"
        AuthV4.ProviderType.HIVE -> "HIVE"
        AuthV4.ProviderType.FACEBOOK -> "Facebook"
        AuthV4.ProviderType.GOOGLE -> "Google"
        AuthV4.ProviderType.QQ -> "QQ"
        AuthV4.ProviderType.WEIBO -> "Weibo"
        AuthV4.ProviderType.VK -> "VK"
        AuthV4.ProviderType.WECHAT -> "WeChat"
        // APPLE and SIGNIN_APPLE get different labels, so both can appear side by side.
        AuthV4.ProviderType.APPLE -> "Game Center"
        AuthV4.ProviderType.SIGNIN_APPLE -> "Apple"
        AuthV4.ProviderType.LINE -> "LINE"
        AuthV4.ProviderType.TWITTER -> "Twitter"
        AuthV4.ProviderType.WEVERSE -> "Weverse"
        else -> providerType.value
    }

    /**
     * One agreement of provision/get-info. scheme and parameter are filled by the agreement page's
     * answer.
     */
    class Agreement() : DataModel(), Parcelable {
        /**
         * Device id the agreement was fetched for, copied from provision/get-info.
         */
        var did: String? = null
        /**
         * hive_country from the same answer. onAgreementResult stores it with the consent and
         * compares it for "terms".
         */
        var country: String? = null
        /**
         * Together with a URL, marks an agreement that processAgreement puts in the dialog.
         */
        var show = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        /**
         * 0 by default; parseAgreements stores -1 when the server sends none.
         */
        var version = 0
        var reviewUrl: String? = null
        /**
         * A non-empty scheme puts the agreement in the dialog even when show is false.
         */
        var scheme: String? = null
        /**
         * Not written to the parcel, so it is lost when an Agreement crosses a Parcel.
         */
        var parameter: MutableMap<String, String>? = null

        constructor(did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode?, type: String?, url: String?, groupCode: String?, version: Int, reviewUrl: String?, scheme: String?) : this() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /** Reads in exactly the order writeToParcel writes. */
        constructor(source: Parcel) : this(source.readString(), source.readString(), source.readInt() == 1, ViewMode.getViewMode(source.readString()),
            source.readString(), source.readString(), source.readString(), source.readInt(), source.readString(), source.readString())

        override fun describeContents() = 0

        /**
         * Field order here must match the Parcel constructor. show travels as 1 or 0, and the view
         * mode as its value string or null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                /**
                 * Unknown or null keys give null, which parseAgreements turns into OPTION.
                 */
                fun getViewMode(key: String?): ViewMode? = values().firstOrNull { it.value == key }
            }
        }

        override fun toString() = "Agreement : \n  did: $did\n  country: $country\n  show: $show\n  VIEWMODE: $VIEWMODE\n  type: $type\n" +
                "  url: $url\n  groupCode: $groupCode\n  version: $version\n  reviewUrl: $reviewUrl\n  scheme: $scheme\n"

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
         * requires.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(source: Parcel) = Agreement(source)
            override fun newArray(size: Int) = arrayOfNulls<Agreement>(size)
        }
    }

    /**
     * Maintenance info with what only the SDK's dialog uses: the blacklist's HTML message and the
     * kind of notice.
     */
    class AuthV4MaintenanceInfoInternal(
        title: String, message: String, button: String, action: AuthV4.AuthV4MaintenanceActionType, url: String, remainingTime: Int,
        customerButton: String, customerLink: String,
        val htmlMessage: String,
        val dialogType: AuthV4MaintenanceDialogType
    ) : AuthV4.AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, "", "", customerButton, customerLink) {
        /**
         * Lets the dialog tell a maintenance notice from a blacklist notice.
         */
        enum class AuthV4MaintenanceDialogType { MAINTENANCE, BLACKLIST }
    }
}
