/*
 * Carries the outcome of an operation as a coarse integer errorCode, taken from the companion
 * constants, and a detailed Code enum whose value and resource key identify the exact case. Each
 * constructor stores those values and looks up the Code's key through Resource.getString to get
 * two format strings. The optional additional message is substituted into those strings whenever
 * message or getErrorMessage is read. isSuccess, needExit and isCommonError classify a result from
 * the numbers or from enum identity alone, while toJson and toString render the same fields for
 * callers and logs. Instances are mutable, so errorCode, code, latencyMs and the error message can
 * change after construction, and later reads reflect the change.
 */
package com.galvivo

import com.prilerex.hivecore.Logger
import com.galvivo.ui.Resource
import org.json.JSONException
import org.json.JSONObject

/**
 * Result holder with no primary constructor, so the property initializers below run at the start
 * of every secondary constructor, before its body overwrites them. Each construction therefore
 * looks up the Success key first, and the non-default constructors then look up the key of the
 * given code.
 */
class ResultAPI {
    /**
     * Coarse outcome from the companion constants, kept separate from code.value; isSuccess treats
     * any value of zero or above as success. The two integer spaces overlap: -1 is both
     * INVALID_PARAM here and CommonHTTPConnectionException's code value, so compare each field
     * only against its own set.
     */
    var errorCode: Int = SUCCESS
    /**
     * Detailed outcome. Reassigning it later changes what isSuccess, needExit, toJson and toString
     * report, but not the two format strings, which stay as they were looked up for the code given
     * at construction.
     */
    var code: Code = Code.Success
    /**
     * Format string read by getErrorMessage and replaced by the message setter. A null from
     * Resource.getString becomes the empty string, so a missing resource yields an empty error
     * message rather than a null.
     */
    private var errorMessageFormat = Resource.getString(Code.Success.key) ?: ""
    /**
     * Format string read by the message getter. Only Resource lookups set it and the message
     * setter never does, so assigning message leaves what message returns unchanged.
     */
    private var messageFormat = Resource.getString(Code.Success.key) ?: ""
    /**
     * Single argument substituted into both format strings. It may be null, in which case a %s
     * placeholder renders the text null; a format without placeholders ignores it entirely.
     */
    private var addtionalMessage: String? = null
    /**
     * Elapsed milliseconds, filled in by callers after construction. toString treats zero as
     * absent, while toJson always writes the value.
     */
    var latencyMs: Long = 0

    /**
     * Produces a success result: errorCode SUCCESS, code Success, both formats taken from the
     * Success resource, and no additional message.
     */
    constructor()

    /**
     * Takes both numbers from the caller without checking that they agree. A pairing such as
     * errorCode SUCCESS with a negative code is accepted, and isSuccess then reports true because
     * of the errorCode alone.
     */
    constructor(errorCode: Int, code: Code) {
        this.errorCode = errorCode
        this.code = code
        // Both formats come from the same key, so until the message setter is used,
        // getErrorMessage and message return identical text.
        errorMessageFormat = Resource.getString(code.key) ?: ""
        messageFormat = Resource.getString(code.key) ?: ""
    }

    /**
     * Same as the two-argument form, plus the text substituted into the formats. Example: if the
     * resource for the key reads "Login failed: %s" and addtionalMessage is "timeout", both
     * getErrorMessage and message return "Login failed: timeout".
     */
    constructor(errorCode: Int, code: Code, addtionalMessage: String?) {
        this.errorCode = errorCode
        this.code = code
        errorMessageFormat = Resource.getString(code.key) ?: ""
        messageFormat = Resource.getString(code.key) ?: ""
        // Stored last; it has no effect until message or getErrorMessage formats it.
        this.addtionalMessage = addtionalMessage
    }

    /**
     * Derives errorCode from the code, for callers that hold only the detailed enum.
     */
    constructor(code: Code, addtionalMessage: String?) {
        // Only Code.Success maps to SUCCESS, and every other constant, including the positive
        // RefundUser, gets UNDEFINED (-98). RefundUser still reports success through its
        // code.value of 2300, whereas any negative code passed here reports failure because -98 is
        // negative too.
        this.errorCode = if (code == Code.Success) SUCCESS else UNDEFINED
        this.code = code
        errorMessageFormat = Resource.getString(code.key) ?: ""
        messageFormat = Resource.getString(code.key) ?: ""
        this.addtionalMessage = addtionalMessage
    }

    /**
     * Success when either number is non-negative; a result is a failure only when both are
     * negative.
     */
    fun isSuccess(): Boolean {
        // Examples: errorCode NETWORK (-5) with Code.IAPV4NetworkError (-6100002) gives false.
        // errorCode ITEM_PENDING (12) with Code.IAPV4PlayStorePending (-6100705) gives true from
        // the errorCode. The default instance gives true from both zeros.
        return code.value >= 0 || errorCode >= 0
    }

    /**
     * Exact negation of isSuccess, so the two never agree.
     */
    fun isFailure(): Boolean {
        return !isSuccess()
    }

    /**
     * The getter formats messageFormat with the additional message on every read, so the result
     * follows the current addtionalMessage. A resource string with a % that does not start a valid
     * conversion makes String.format throw an IllegalFormatException here.
     */
    var message: String
        get() = String.format(messageFormat, addtionalMessage)
        set(message) {
            // Doubling each % turns the assigned text into a format string with no conversions, so
            // getErrorMessage reproduces it literally. For example, assigning "50% off" stores
            // "50%% off", which formats back to "50% off" and ignores addtionalMessage. Only
            // errorMessageFormat changes; the getter keeps reading messageFormat.
            errorMessageFormat = message.replace("%", "%%")
        }

    /**
     * Formats errorMessageFormat with the additional message. The result is either the resource
     * text for the code or, after the message setter has run, the assigned text verbatim. An empty
     * format, as left by a null resource lookup, yields an empty string.
     */
    fun getErrorMessage(): String {
        return String.format(errorMessageFormat, addtionalMessage)
    }

    /**
     * True for exactly the nineteen constants whose names end in _DoExit, across the Auth, AuthV4
     * and IAPDialog groups. The ...ActionDone constants are not listed, so they return false, and
     * a newly added _DoExit constant also returns false until it is listed here. Enum constants
     * are singletons, so === gives the same answer as ==.
     */
    fun needExit(): Boolean {
        return code === Code.AuthAgreementFail_DoExit
                || code === Code.AuthMaintenanceActionDefault_DoExit
                || code === Code.AuthMaintenanceActionExit_DoExit
                || code === Code.AuthMaintenanceActionOpenURL_DoExit
                || code === Code.AuthMaintenanceTimeover_DoExit
                || code === Code.AuthUserInBlacklistActionDefault_DoExit
                || code === Code.AuthUserInBlacklistActionExit_DoExit
                || code === Code.AuthUserInBlacklistActionOpenURL_DoExit
                || code === Code.AuthUserInBlacklistTimeover_DoExit
                || code === Code.AuthV4AgreementFail_DoExit
                || code === Code.AuthV4AgreementFailWithWebviewError_DoExit
                || code === Code.AuthV4MaintenanceActionDefault_DoExit
                || code === Code.AuthV4MaintenanceActionExit_DoExit
                || code === Code.AuthV4MaintenanceActionOpenURL_DoExit
                || code === Code.AuthV4MaintenanceTimeover_DoExit
                || code === Code.IAPDialogActionDefault_DoExit
                || code === Code.IAPDialogActionExit_DoExit
                || code === Code.IAPDialogActionOpenURL_DoExit
                || code === Code.IAPDialogTimeover_DoExit
    }

    /**
     * Builds a new JSONObject with five keys: errorCode and latencyMs as numbers, code as the
     * enum's integer value, and errorMessage and message as text formatted from the two separate
     * format strings.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        // If a put throws JSONException, the keys added before it stay and the object is still
        // returned. Format exceptions from getErrorMessage or message are not JSONException, so
        // they are not caught here and propagate to the caller.
        try {
            json.put("errorCode", errorCode)
            // Writes the integer value, so a reader sees, for example, -6100311 rather than the
            // constant name; only toString shows the name.
            json.put("code", code.value)
            json.put("errorMessage", getErrorMessage())
            // message reads messageFormat while errorMessage reads errorMessageFormat. After the
            // message setter has run, the two keys differ: errorMessage holds the assigned text
            // and message holds the resource text.
            json.put("message", message)
            json.put("latencyMs", latencyMs)
        } catch (e: JSONException) {
            // The failure is only logged as a warning with the exception text, so the return value
            // does not show callers that a key is missing.
            Logger.w("[ResultAPI] toJson()\ne: " + e.message)
        }
        return json
    }

    /**
     * Diagnostic text naming the enum constant and its numeric value; both branches end the string
     * with a newline.
     */
    override fun toString(): String {
        // Reads the getter once, so formatting runs a single time and uses messageFormat, not the
        // error message.
        val message = this.message
        // Only Success has value 0, so its output reads Success(Success); any other constant
        // prints its number, as in IAPV4CancelPayment(-6100311).
        val s = if (code.value == 0) "Success" else code.value.toString()
        // Zero latency omits the field, so a result measured at exactly 0 ms prints the same as
        // one that was never timed.
        if (latencyMs == 0L) {
            return "ResultAPI { code = $code($s), msg = $message }\n"
        } else {
            return "ResultAPI { code = $code($s), msg = $message, latency = $latencyMs }\n"
        }
    }

    /**
     * Detailed outcome codes. value is what isSuccess, isCommonError, toJson and toString read,
     * and key is what the constructors pass to Resource.getString. Most keys repeat the constant
     * name, but RefundUser's key contains a space ("Refund User"), so its resource entry must use
     * that spelling. Constants are grouped by name prefix into contiguous negative ranges, such as
     * -1100001 for Auth, -1200001 for AuthV4 and -2000001 for Social.
     */
    enum class Code(val value: Int, val key: String) {
        /**
         * The only constant with value 0. toString prints Success for it, and the (code,
         * addtionalMessage) constructor maps only this constant to SUCCESS.
         */
        Success(0, "Success"),
        /**
         * The only positive value in the enum, so isSuccess is true for a result carrying it
         * whatever the errorCode.
         */
        RefundUser(2300, "Refund User"),
        /**
         * Values -1 through -11 fall inside the open range that isCommonError accepts, between
         * CommonUnknown and Success.
         */
        CommonHTTPConnectionException(-1, "CommonHTTPConnectionException"),
        CommonHTTPConnectionOpenException(-2, "CommonHTTPConnectionOpenException"),
        CommonHTTPContentEncodingNotSupported(-3, "CommonHTTPContentEncodingNotSupported"),
        CommonHTTPDecryptionFailed(-4, "CommonHTTPDecryptionFailed"),
        CommonHTTPResponseException(-5, "CommonHTTPResponseException"),
        CommonHTTPInvalidBody(-6, "CommonHTTPInvalidBody"),
        CommonHTTPInvalidJSON(-7, "CommonHTTPInvalidJSON"),
        CommonHTTPInvalidURLRequest(-8, "CommonHTTPInvalidURLRequest"),
        CommonHTTPInvalidURL(-9, "CommonHTTPInvalidURL"),
        CommonHTTPGzipDecodeFailed(-10, "CommonHTTPGzipDecodeFailed"),
        CommonHTTPNetworkError(-11, "CommonHTTPNetworkError"),
        /**
         * The test constants at -800 to -803 also fall in that range, so isCommonError returns
         * true for them as well.
         */
        TestError(-800, "TestError"),
        TestWithNSError(-801, "TestWithNSError"),
        TestWithNSString(-802, "TestWithNSString"),
        TestWithNSDictionary(-803, "TestWithNSDictionary"),
        /**
         * Lower bound of isCommonError, excluded by its strict comparison, so CommonUnknown itself
         * returns false.
         */
        CommonUnknown(-999, "CommonUnknown"),
        /**
         * Auth group, running from -1100001 down in steps of one to -1100047. Every value is far
         * below -999, so none of them counts as a common error.
         */
        AuthNotInitialized(-1100001, "AuthNotInitialized"),
        AuthInvalidServerResponse(-1100002, "AuthInvalidServerResponse"),
        AuthServerResponseNotSuccessful(-1100003, "AuthServerResponseNotSuccessful"),
        AuthInvalidUser(-1100004, "AuthInvalidUser"),
        AuthUserCanceled(-1100005, "AuthUserCanceled"),
        AuthInProgressLoginLogout(-1100006, "AuthInProgressLoginLogout"),
        AuthInvalidSelectedAccountURL(-1100007, "AuthInvalidSelectedAccountURL"),
        AuthInvalidSelectedVID(-1100008, "AuthInvalidSelectedVID"),
        AuthOnRunningV4(-1100009, "AuthOnRunningV4"),
        AuthInvalidConfigurationXml(-1100010, "AuthInvalidConfigurationXml"),
        AuthInvalidParamLoginType(-1100011, "AuthInvalidParamLoginType"),
        AuthInvalidParamVID(-1100012, "AuthInvalidParamVID"),
        AuthInvalidParamSessionKey(-1100013, "AuthInvalidParamSessionKey"),
        AuthInvalidGuestSession(-1100014, "AuthInvalidGuestSession"),
        AuthUserInBlacklist(-1100015, "AuthUserInBlacklist"),
        AuthInvalidAccountSession(-1100016, "AuthInvalidAccountSession"),
        AuthJsonException(-1100017, "AuthJsonException"),
        AuthCanceled(-1100018, "AuthCanceled"),
        AuthDialogAlreadyUsing(-1100019, "AuthDialogAlreadyUsing"),
        AuthNetworkErrorShowLoginSelection(-1100020, "AuthNetworkErrorShowLoginSelection"),
        AuthNetworkErrorCheckMaintenance(-1100021, "AuthNetworkErrorCheckMaintenance"),
        AuthResponseFailCheckMaintenance(-1100022, "AuthResponseFailCheckMaintenance"),
        AuthResponseFailMaintenanceDialog(-1100023, "AuthResponseFailMaintenanceDialog"),
        AuthNetworkErrorProcessLoginType(-1100024, "AuthNetworkErrorProcessLoginType"),
        AuthNetworkErrorGuestLogin(-1100025, "AuthNetworkErrorGuestLogin"),
        AuthHIVESocialLoginCancelled(-1100026, "AuthHIVESocialLoginCancelled"),
        AuthNetworkErrorLoginCenterLogin(-1100027, "AuthNetworkErrorLoginCenterLogin"),
        AuthNetworkErrorRequestUpdate(-1100028, "AuthNetworkErrorRequestUpdate"),
        AuthNetworkErrorRequestAdultConfirm(-1100029, "AuthNetworkErrorRequestAdultConfirm"),
        AuthInvalidParamVIDList(-1100030, "AuthInvalidParamVIDList"),
        /**
         * First of the Auth _DoExit constants that needExit recognises. The maintenance and
         * blacklist outcomes below follow the same pattern, with Default, OpenURL, Exit and
         * Timeover variants ending in _DoExit.
         */
        AuthAgreementFail_DoExit(-1100031, "AuthAgreementFail_DoExit"),
        AuthMaintenanceActionDefault_DoExit(-1100032, "AuthMaintenanceActionDefault_DoExit"),
        AuthMaintenanceActionOpenURL_DoExit(-1100033, "AuthMaintenanceActionOpenURL_DoExit"),
        AuthMaintenanceActionExit_DoExit(-1100034, "AuthMaintenanceActionExit_DoExit"),
        /**
         * The Done variants lack the _DoExit suffix and are not listed in needExit, so they report
         * false there.
         */
        AuthMaintenanceActionDone(-1100035, "AuthMaintenanceActionDone"),
        AuthMaintenanceTimeover_DoExit(-1100036, "AuthMaintenanceTimeover_DoExit"),
        AuthUserInBlacklistActionDefault_DoExit(-1100037, "AuthUserInBlacklistActionDefault_DoExit"),
        AuthUserInBlacklistActionOpenURL_DoExit(-1100038, "AuthUserInBlacklistActionOpenURL_DoExit"),
        AuthUserInBlacklistActionExit_DoExit(-1100039, "AuthUserInBlacklistActionExit_DoExit"),
        AuthUserInBlacklistActionDone(-1100040, "AuthUserInBlacklistActionDone"),
        AuthUserInBlacklistTimeover_DoExit(-1100041, "AuthUserInBlacklistTimeover_DoExit"),
        AuthInProgressInitialize(-1100042, "AuthInProgressInitialize"),
        AuthSkipPermissionView(-1100043, "AuthSkipPermissionView"),
        AuthInProgressRequestPermissionViewData(-1100044, "AuthInProgressRequestPermissionViewData"),
        AuthNetworkErrorRequestPermissionViewData(-1100045, "AuthNetworkErrorRequestPermissionViewData"),
        AuthProviderMissingKey(-1100046, "AuthProviderMissingKey"),
        AuthResponseFailLogoutOnlyPGSConnectedUser(-1100047, "AuthResponseFailLogoutOnlyPGSConnectedUser"),
        /**
         * AuthV4 group starting at -1200001. The general codes run to -1200063, and the
         * provider-level codes begin at -1200101.
         */
        AuthV4InvalidServerResponse(-1200001, "AuthV4InvalidServerResponse"),
        AuthV4OnRunningV1(-1200002, "AuthV4OnRunningV1"),
        AuthV4InProgressSignIn(-1200003, "AuthV4InProgressSignIn"),
        AuthV4InvalidConfigurationXml(-1200004, "AuthV4InvalidConfigurationXml"),
        AuthV4InvalidSavedPlayerInfo(-1200005, "AuthV4InvalidSavedPlayerInfo"),
        AuthV4AlreadyAuthorized(-1200006, "AuthV4AlreadyAuthorized"),
        AuthV4ConflictPlayer(-1200007, "AuthV4ConflictPlayer"),
        AuthV4UserInBlacklist(-1200008, "AuthV4UserInBlacklist"),
        AuthV4InvalidSession(-1200009, "AuthV4InvalidSession"),
        AuthV4ConflictPlayerHandlingFail(-1200010, "AuthV4ConflictPlayerHandlingFail"),
        AuthV4InvalidParamDid(-1200011, "AuthV4InvalidParamDid"),
        AuthV4NotInitialized(-1200012, "AuthV4NotInitialized"),
        AuthV4SessionExist(-1200013, "AuthV4SessionExist"),
        AuthV4SessionNotExist(-1200014, "AuthV4SessionNotExist"),
        AuthV4InvalidProviderType(-1200015, "AuthV4InvalidProviderType"),
        AuthV4SigninFirst(-1200016, "AuthV4SigninFirst"),
        AuthV4ProviderAlreadyConnected(-1200017, "AuthV4ProviderAlreadyConnected"),
        AuthV4ProviderAlreadyDisconnected(-1200018, "AuthV4ProviderAlreadyDisconnected"),
        AuthV4InvalidParamSelectedPlayerid(-1200019, "AuthV4InvalidParamSelectedPlayerid"),
        AuthV4InvalidConflictInfo(-1200020, "AuthV4InvalidConflictInfo"),
        AuthV4InvalidPlayeridList(-1200021, "AuthV4InvalidPlayeridList"),
        AuthV4JsonException(-1200022, "AuthV4JsonException"),
        AuthV4InvalidSigninSelection(-1200023, "AuthV4InvalidSigninSelection"),
        AuthV4NotSupportedProviderType(-1200024, "AuthV4NotSupportedProviderType"),
        AuthV4WebviewDialogError(-1200025, "AuthV4WebviewDialogError"),
        AuthV4InProgressAuthDialog(-1200026, "AuthV4InProgressAuthDialog"),
        AuthV4InvalidParamViewID(-1200027, "AuthV4InvalidParamViewID"),
        AuthV4InvalidParamPlayerID(-1200028, "AuthV4InvalidParamPlayerID"),
        AuthV4NetworkErrorSigninGuest(-1200029, "AuthV4NetworkErrorSigninGuest"),
        AuthV4ResponseFailProviderUserID(-1200030, "AuthV4ResponseFailProviderUserID"),
        AuthV4ResponseFailSelectedPlayerID(-1200031, "AuthV4ResponseFailSelectedPlayerID"),
        AuthV4CancelDialog(-1200032, "AuthV4CancelDialog"),
        AuthV4ResponseFailSocialDialog(-1200033, "AuthV4ResponseFailSocialDialog"),
        AuthV4ProfileNetworkError(-1200034, "AuthV4ProfileNetworkError"),
        AuthV4ProfileResponseFail(-1200035, "AuthV4ProfileResponseFail"),
        AuthV4MembershipNetworkError(-1200036, "AuthV4MembershipNetworkError"),
        AuthV4MembershipResponseFail(-1200037, "AuthV4MembershipResponseFail"),
        AuthV4ResponseFailSigninProvider(-1200038, "AuthV4ResponseFailSigninProvider"),
        AuthV4ResponseFailCheckProvider(-1200039, "AuthV4ResponseFailCheckProvider"),
        AuthV4ResponseFailGetFriendList(-1200040, "AuthV4ResponseFailGetFriendList"),
        AuthV4ResponseFailSigninGuest(-1200041, "AuthV4ResponseFailSigninGuest"),
        AuthV4InProgressConnect(-1200042, "AuthV4InProgressConnect"),
        AuthV4InProgressShowLeaderboard(-1200043, "AuthV4InProgressShowLeaderboard"),
        AuthV4InProgressShowAchievements(-1200044, "AuthV4InProgressShowAchievements"),
        AuthV4PlayerChange(-1200045, "AuthV4PlayerChange"),
        AuthV4HelperImplifiedLoginFail(-1200046, "AuthV4HelperImplifiedLoginFail"),
        AuthV4PlayerResolved(-1200047, "AuthV4PlayerResolved"),
        /**
         * needExit checks all six AuthV4 _DoExit constants, including the agreement variant with a
         * webview error, but not AuthV4MaintenanceActionDone.
         */
        AuthV4AgreementFail_DoExit(-1200048, "AuthV4AgreementFail_DoExit"),
        AuthV4AgreementFailWithWebviewError_DoExit(-1200049, "AuthV4AgreementFailWithWebviewError_DoExit"),
        AuthV4MaintenanceActionDefault_DoExit(-1200050, "AuthV4MaintenanceActionDefault_DoExit"),
        AuthV4MaintenanceActionOpenURL_DoExit(-1200051, "AuthV4MaintenanceActionOpenURL_DoExit"),
        AuthV4MaintenanceActionExit_DoExit(-1200052, "AuthV4MaintenanceActionExit_DoExit"),
        AuthV4MaintenanceActionDone(-1200053, "AuthV4MaintenanceActionDone"),
        AuthV4MaintenanceTimeover_DoExit(-1200054, "AuthV4MaintenanceTimeover_DoExit"),
        AuthV4NetworkError(-1200055, "AuthV4NetworkError"),
        AuthV4InvalidResponseData(-1200056, "AuthV4InvalidResponseData"),
        AuthV4ServerResponseError(-1200057, "AuthV4ServerResponseError"),
        AuthV4NeedSignIn(-1200058, "AuthV4NeedSignIn"),
        AuthV4InProgress(-1200059, "AuthV4InProgress"),
        AuthV4InvalidParam(-1200060, "AuthV4InvalidParam"),
        AuthV4SkipPermissionView(-1200061, "AuthV4SkipPermissionView"),
        AuthV4InvalidCertification(-1200062, "AuthV4InvalidCertification"),
        AuthV4LastProviderCantDisconnect(-1200063, "AuthV4LastProviderCantDisconnect"),
        /**
         * Generic provider errors occupy -1200101 to -1200106. Per-provider blocks follow at
         * -1200201, -1200301 and onward, each numbered upward from its hundred plus one.
         */
        AuthV4ProviderLoginError(-1200101, "AuthV4ProviderLoginError"),
        AuthV4ProviderLogoutError(-1200102, "AuthV4ProviderLogoutError"),
        AuthV4ProviderNotSupportGetFriends(-1200103, "AuthV4ProviderNotSupportGetFriends"),
        AuthV4ProviderLoginCancel(-1200104, "AuthV4ProviderLoginCancel"),
        AuthV4ProviderMissingKey(-1200105, "AuthV4ProviderMissingKey"),
        AuthV4ProviderNotSupportedMyInquiry(-1200106, "AuthV4ProviderNotSupportedMyInquiry"),
        AuthV4FacebookUserCanceled(-1200201, "AuthV4FacebookUserCanceled"),
        AuthV4FacebookResponseFailGetFriends(-1200202, "AuthV4FacebookResponseFailGetFriends"),
        AuthV4FacebookNetworkErrorUploadProfile(-1200203, "AuthV4FacebookNetworkErrorUploadProfile"),
        AuthV4FacebookResponseFailUploadProfile(-1200204, "AuthV4FacebookResponseFailUploadProfile"),
        AuthV4FacebookResponseError(-1200205, "AuthV4FacebookResponseError"),
        AuthV4FacebookInvalidResponseData(-1200206, "AuthV4FacebookInvalidResponseData"),
        AuthV4FacebookNetworkError(-1200207, "AuthV4FacebookNetworkError"),
        AuthV4FacebookCancel(-1200208, "AuthV4FacebookCancel"),
        AuthV4GoogleResponseFailLogin(-1200301, "AuthV4GoogleResponseFailLogin"),
        AuthV4GoogleResponseFailLogout(-1200302, "AuthV4GoogleResponseFailLogout"),
        AuthV4GoogleNetworkErrorUploadProfile(-1200303, "AuthV4GoogleNetworkErrorUploadProfile"),
        AuthV4GoogleResponseFailUploadProfile(-1200304, "AuthV4GoogleResponseFailUploadProfile"),
        AuthV4GoogleResponseFailShowAchievements(-1200305, "AuthV4GoogleResponseFailShowAchievements"),
        AuthV4GoogleResponseFailShowLeaderboards(-1200306, "AuthV4GoogleResponseFailShowLeaderboards"),
        AuthV4GoogleNotSupported(-1200307, "AuthV4GoogleNotSupported"),
        AuthV4GoogleLoginCancel(-1200308, "AuthV4GoogleLoginCancel"),
        AuthV4GoogleNetworkError(-1200309, "AuthV4GoogleNetworkError"),
        AuthV4GoogleLogout(-1200310, "AuthV4GoogleLogout"),
        AuthV4GoogleResponseFailAchievementsReveal(-1200311, "AuthV4GoogleResponseFailAchievementsReveal"),
        AuthV4GoogleResponseFailAchievementsUnlock(-1200312, "AuthV4GoogleResponseFailAchievementsUnlock"),
        AuthV4GoogleResponseFailAchievementsIncrement(-1200313, "AuthV4GoogleResponseFailAchievementsIncrement"),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(-1200314, "AuthV4GoogleResponseFailLeaderboardsSubmitScore"),
        AuthV4GoogleNeedSignIn(-1200315, "AuthV4GoogleNeedSignIn"),
        AuthV4GoogleNeedSettingOption(-1200316, "AuthV4GoogleNeedSettingOption"),
        AuthV4GoogleResponseFailPGSGetServerAccessToken(-1200317, "AuthV4GoogleResponseFailPGSGetServerAccessToken"),
        AuthV4GoogleResponseFailPGSGetPlayerId(-1200318, "AuthV4GoogleResponseFailPGSGetPlayerId"),
        AuthV4GoogleObjectNotReady(-1200319, "AuthV4GoogleObjectNotReady"),
        AuthV4AppleLoginCancel(-1200401, "AuthV4AppleLoginCancel"),
        AuthV4AppleResponseFailLogin(-1200402, "AuthV4AppleResponseFailLogin"),
        AuthV4AppleTimeOut(-1200403, "AuthV4AppleTimeOut"),
        AuthV4AppleResponseFailReportScore(-1200404, "AuthV4AppleResponseFailReportScore"),
        AuthV4AppleInProgressGameCenterVC(-1200405, "AuthV4AppleInProgressGameCenterVC"),
        AuthV4AppleResponseFailLoadAchievements(-1200406, "AuthV4AppleResponseFailLoadAchievements"),
        AuthV4AppleResponseFailReportAchievements(-1200407, "AuthV4AppleResponseFailReportAchievements"),
        AuthV4AppleResponseFailResetAchievements(-1200408, "AuthV4AppleResponseFailResetAchievements"),
        AuthV4AppleNotSupported(-1200409, "AuthV4AppleNotSupported"),
        AuthV4AppleInProgress(-1200410, "AuthV4AppleInProgress"),
        AuthV4AppleResponseError(-1200411, "AuthV4AppleResponseError"),
        AuthV4AppleCancel(-1200412, "AuthV4AppleCancel"),
        AuthV4VKResponseFailLogin(-1200501, "AuthV4VKResponseFailLogin"),
        AuthV4VKInvalidParamSDK(-1200502, "AuthV4VKInvalidParamSDK"),
        AuthV4VKNotInitialized(-1200503, "AuthV4VKNotInitialized"),
        AuthV4VKCancelLogin(-1200504, "AuthV4VKCancelLogin"),
        AuthV4VKInvalidSession(-1200505, "AuthV4VKInvalidSession"),
        AuthV4VKResponseFailGetFriends(-1200506, "AuthV4VKResponseFailGetFriends"),
        AuthV4VKResponseFailLogout(-1200507, "AuthV4VKResponseFailLogout"),
        AuthV4VKResponseFailUploadProfile(-1200508, "AuthV4VKResponseFailUploadProfile"),
        AuthV4VKNetworkErrorUploadProfile(-1200509, "AuthV4VKNetworkErrorUploadProfile"),
        AuthV4VKInProgress(-1200510, "AuthV4VKInProgress"),
        AuthV4VKResponseError(-1200511, "AuthV4VKResponseError"),
        AuthV4VKNetworkError(-1200512, "AuthV4VKNetworkError"),
        AuthV4VKInvalidParam(-1200513, "AuthV4VKInvalidParam"),
        AuthV4VKCancel(-1200514, "AuthV4VKCancel"),
        AuthV4VKTokenResponseError(-1200515, "AuthV4VKTokenResponseError"),
        AuthV4WechatInProgressLoginLogout(-1200601, "AuthV4WechatInProgressLoginLogout"),
        AuthV4WechatResponseFailLogin(-1200602, "AuthV4WechatResponseFailLogin"),
        AuthV4WechatNotSupportedRequest(-1200603, "AuthV4WechatNotSupportedRequest"),
        AuthV4WechatResponseFailUserInfo(-1200604, "AuthV4WechatResponseFailUserInfo"),
        AuthV4WechatNetworkErrorUserInfo(-1200605, "AuthV4WechatNetworkErrorUserInfo"),
        AuthV4WechatNetworkError(-1200606, "AuthV4WechatNetworkError"),
        AuthV4WechatResponseFail(-1200607, "AuthV4WechatResponseFail"),
        AuthV4WechatNetworkErrorLogin(-1200608, "AuthV4WechatNetworkErrorLogin"),
        AuthV4WechatLoginCancel(-1200609, "AuthV4WechatLoginCancel"),
        AuthV4WechatInProgress(-1200610, "AuthV4WechatInProgress"),
        AuthV4WechatResponseError(-1200611, "AuthV4WechatResponseError"),
        AuthV4WechatInvalidResponseData(-1200612, "AuthV4WechatInvalidResponseData"),
        AuthV4WechatInvalidAppKey(-1200613, "AuthV4WechatInvalidAppKey"),
        AuthV4HIVEDialogCancel(-1200701, "AuthV4HIVEDialogCancel"),
        AuthV4HIVENetworkErrorUploadProfile(-1200702, "AuthV4HIVENetworkErrorUploadProfile"),
        AuthV4HIVEResponseFailUploadProfile(-1200703, "AuthV4HIVEResponseFailUploadProfile"),
        AuthV4HIVEInProgress(-1200704, "AuthV4HIVEInProgress"),
        AuthV4HIVEResponseError(-1200705, "AuthV4HIVEResponseError"),
        AuthV4HIVENetworkError(-1200706, "AuthV4HIVENetworkError"),
        AuthV4HIVEInvalidParam(-1200707, "AuthV4HIVEInvalidParam"),
        AuthV4HIVECancel(-1200708, "AuthV4HIVECancel"),
        AuthV4QQInProgressLoginLogout(-1200801, "AuthV4QQInProgressLoginLogout"),
        AuthV4QQResponseFailLogin(-1200802, "AuthV4QQResponseFailLogin"),
        AuthV4QQCancelLogin(-1200803, "AuthV4QQCancelLogin"),
        AuthV4QQNetworkError(-1200804, "AuthV4QQNetworkError"),
        AuthV4QQNetworkErrorUploadProfile(-1200805, "AuthV4QQNetworkErrorUploadProfile"),
        AuthV4QQResponseFailUploadProfile(-1200806, "AuthV4QQResponseFailUploadProfile"),
        AuthV4QQCancelUploadProfile(-1200807, "AuthV4QQCancelUploadProfile"),
        AuthV4QQResponseFailLogout(-1200808, "AuthV4QQResponseFailLogout"),
        AuthV4QQNotInitialized(-1200809, "AuthV4QQNotInitialized"),
        AuthV4QQInProgress(-1200810, "AuthV4QQInProgress"),
        AuthV4QQResponseError(-1200811, "AuthV4QQResponseError"),
        AuthV4QQInvalidResponseData(-1200812, "AuthV4QQInvalidResponseData"),
        AuthV4QQInvalidParam(-1200813, "AuthV4QQInvalidParam"),
        AuthV4QQCancel(-1200814, "AuthV4QQCancel"),
        AuthV4LineInvalidParam(-1201001, "AuthV4LineInvalidParam"),
        AuthV4LineCancel(-1201002, "AuthV4LineCancel"),
        AuthV4LineResponseError(-1201003, "AuthV4LineResponseError"),
        AuthV4LineNetworkError(-1201004, "AuthV4LineNetworkError"),
        AuthV4TwitterResponseError(-1201101, "AuthV4TwitterResponseError"),
        AuthV4TwitterInvalidParam(-1201102, "AuthV4TwitterInvalidParam"),
        AuthV4WeverseInProgressLoginLogout(-1201201, "AuthV4WeverseInProgressLoginLogout"),
        AuthV4WeverseResponseFailLogin(-1201202, "AuthV4WeverseResponseFailLogin"),
        AuthV4WeverseNotSupported(-1201203, "AuthV4WeverseNotSupported"),
        AuthV4WeverseNetworkError(-1201204, "AuthV4WeverseNetworkError"),
        AuthV4WeverseLoginCancel(-1201205, "AuthV4WeverseLoginCancel"),
        AuthV4WeverseResponseError(-1201206, "AuthV4WeverseResponseError"),
        /**
         * Sits at an even hundred, unlike the hundred-plus-one start used by the provider blocks
         * above.
         */
        AuthV4NotRegisteredDevice(-1201300, "AuthV4NotRegisteredDevice"),
        /**
         * Social group from -2000001, with provider-specific blocks beginning at -2000101,
         * -2000201 and -2000301.
         */
        SocialResponseFailDismissDialog(-2000001, "SocialResponseFailDismissDialog"),
        SocialCancelDismissDialog(-2000002, "SocialCancelDismissDialog"),
        SocialCancelConnect(-2000003, "SocialCancelConnect"),
        SocialResponseFailConnect(-2000004, "SocialResponseFailConnect"),
        SocialCancelGetPictureFromGallery(-2000005, "SocialCancelGetPictureFromGallery"),
        SocialResponseFailGetPictureFromGallery(-2000006, "SocialResponseFailGetPictureFromGallery"),
        SocialCancelSharePhoto(-2000007, "SocialCancelSharePhoto"),
        SocialResponseFailSharePhoto(-2000008, "SocialResponseFailSharePhoto"),
        SocialInvalidParam(-2000009, "SocialInvalidParam"),
        SocialProviderNotInitialized(-2000010, "SocialProviderNotInitialized"),
        SocialNeedSignIn(-2000011, "SocialNeedSignIn"),
        SocialGoogleNotInitialized(-2000101, "SocialGoogleNotInitialized"),
        SocialGoogleResponseFailGetProfile(-2000102, "SocialGoogleResponseFailGetProfile"),
        SocialGoogleInProgressConnect(-2000103, "SocialGoogleInProgressConnect"),
        SocialGoogleResponseFailConnect(-2000104, "SocialGoogleResponseFailConnect"),
        SocialGoogleCancelGetProfile(-2000105, "SocialGoogleCancelGetProfile"),
        SocialGoogleCancelConnect(-2000106, "SocialGoogleCancelConnect"),
        SocialGoogleNetworkErrorUpdateServerFlag(-2000107, "SocialGoogleNetworkErrorUpdateServerFlag"),
        SocialGoogleResponseFailUpdateServerFlag(-2000108, "SocialGoogleResponseFailUpdateServerFlag"),
        SocialGoogleCancelGetFriends(-2000109, "SocialGoogleCancelGetFriends"),
        SocialFacebookNotInitialized(-2000201, "SocialFacebookNotInitialized"),
        SocialFacebookResponseFailGetProfile(-2000202, "SocialFacebookResponseFailGetProfile"),
        SocialFacebookCancelGetProfile(-2000203, "SocialFacebookCancelGetProfile"),
        SocialFacebookResponseFailGetFriends(-2000204, "SocialFacebookResponseFailGetFriends"),
        SocialFacebookCancelGetFriends(-2000205, "SocialFacebookCancelGetFriends"),
        SocialFacebookResponseFailSendMessage(-2000206, "SocialFacebookResponseFailSendMessage"),
        SocialFacebookCancelSendMessage(-2000207, "SocialFacebookCancelSendMessage"),
        SocialFacebookMessageDialogShowFail(-2000208, "SocialFacebookMessageDialogShowFail"),
        SocialFacebookResponseFailShowInvitation(-2000209, "SocialFacebookResponseFailShowInvitation"),
        SocialFacebookCancelShowInvitation(-2000210, "SocialFacebookCancelShowInvitation"),
        SocialFacebookInvalidParamPost(-2000211, "SocialFacebookInvalidParamPost"),
        SocialFacebookPostDialogShowFail(-2000212, "SocialFacebookPostDialogShowFail"),
        SocialFacebookShareFail(-2000213, "SocialFacebookShareFail"),
        SocialFacebookShareCancelled(-2000214, "SocialFacebookShareCancelled"),
        SocialFacebookSendInvitationFail(-2000215, "SocialFacebookSendInvitationFail"),
        SocialFacebookSendInvitationCancelled(-2000216, "SocialFacebookSendInvitationCancelled"),
        SocialFacebookCancelPost(-2000217, "SocialFacebookCancelPost"),
        SocialFacebookResponseFailPost(-2000218, "SocialFacebookResponseFailPost"),
        SocialFacebookOperationException(-2000219, "SocialFacebookOperationException"),
        SocialFacebookServiceException(-2000220, "SocialFacebookServiceException"),
        SocialFacebookException(-2000221, "SocialFacebookException"),
        /**
         * This block runs without gaps from -2000301 to -2000355, the longest block in the Social
         * range.
         */
        SocialHIVENotInitialized(-2000301, "SocialHIVENotInitialized"),
        SocialHIVENetworkErrorGetMyProfile(-2000302, "SocialHIVENetworkErrorGetMyProfile"),
        SocialHIVEInvalidParamSetMyProfile(-2000303, "SocialHIVEInvalidParamSetMyProfile"),
        SocialHIVENetworkErrorSetMyProfile(-2000304, "SocialHIVENetworkErrorSetMyProfile"),
        SocialHIVENetworkErrorGetFriends(-2000305, "SocialHIVENetworkErrorGetFriends"),
        SocialHIVEInvalidSession(-2000306, "SocialHIVEInvalidSession"),
        SocialHIVEInvalidParamVID(-2000307, "SocialHIVEInvalidParamVID"),
        SocialHIVENetworkErrorGetVIDByUIDList(-2000308, "SocialHIVENetworkErrorGetVIDByUIDList"),
        SocialHIVENetworkErrorGetUIDByVIDList(-2000309, "SocialHIVENetworkErrorGetUIDByVIDList"),
        SocialHIVEInvalidParamContentSendMessage(-2000310, "SocialHIVEInvalidParamContentSendMessage"),
        SocialHIVENetworkErrorSendMessage(-2000311, "SocialHIVENetworkErrorSendMessage"),
        SocialHIVEInvalidParamReceiptSendMessage(-2000312, "SocialHIVEInvalidParamReceiptSendMessage"),
        SocialHIVEInvalidParamUID(-2000313, "SocialHIVEInvalidParamUID"),
        SocialHIVEInProgressSocialDialog(-2000314, "SocialHIVEInProgressSocialDialog"),
        SocialHIVESocialDialogClosed(-2000315, "SocialHIVESocialDialogClosed"),
        SocialHIVENetworkErrorGetBadgeInfo(-2000316, "SocialHIVENetworkErrorGetBadgeInfo"),
        SocialHIVEResponseFailGetMyProfile(-2000317, "SocialHIVEResponseFailGetMyProfile"),
        SocialHIVEResponseFailSetMyProfile(-2000318, "SocialHIVEResponseFailSetMyProfile"),
        SocialHIVEResponseFailGetFriends(-2000319, "SocialHIVEResponseFailGetFriends"),
        SocialHIVEResponseFailGetVID(-2000320, "SocialHIVEResponseFailGetVID"),
        SocialHIVEResponseFailInvalidVIDList(-2000321, "SocialHIVEResponseFailInvalidVIDList"),
        SocialHIVEResponseFailGetUID(-2000322, "SocialHIVEResponseFailGetUID"),
        SocialHIVEResponseFailInvalidUIDList(-2000323, "SocialHIVEResponseFailInvalidUIDList"),
        SocialHIVEResponseFailSendMessage(-2000324, "SocialHIVEResponseFailSendMessage"),
        SocialHIVEResponseFailGetBadgeInfo(-2000325, "SocialHIVEResponseFailGetBadgeInfo"),
        SocialHIVEResponseFailDialogWebView(-2000326, "SocialHIVEResponseFailDialogWebView"),
        SocialHIVEResponseFailSocialDialog(-2000327, "SocialHIVEResponseFailSocialDialog"),
        SocialHIVEInvalidParamFriendType(-2000328, "SocialHIVEInvalidParamFriendType"),
        SocialHIVEResponseFailGetProfiles(-2000329, "SocialHIVEResponseFailGetProfiles"),
        SocialHIVEInvalidParamGetProfiles(-2000330, "SocialHIVEInvalidParamGetProfiles"),
        SocialHIVEResponseFail(-2000331, "SocialHIVEResponseFail"),
        SocialHIVEInvalidParamSendMessage(-2000332, "SocialHIVEInvalidParamSendMessage"),
        SocialHIVEInvalidParamSendInvitationMessage(-2000333, "SocialHIVEInvalidParamSendInvitationMessage"),
        SocialHIVEResponseFailGetPictureFromGallery(-2000334, "SocialHIVEResponseFailGetPictureFromGallery"),
        SocialHIVEResponseFailGetPictureFromCamera(-2000335, "SocialHIVEResponseFailGetPictureFromCamera"),
        SocialHIVENetworkErrorSendInvitationMessage(-2000336, "SocialHIVENetworkErrorSendInvitationMessage"),
        SocialHIVENetworkErrorDeviceRegistered(-2000337, "SocialHIVENetworkErrorDeviceRegistered"),
        SocialHIVENetworkErrorGuestKey(-2000338, "SocialHIVENetworkErrorGuestKey"),
        SocialHIVENetworkErrorGuestGenerate(-2000339, "SocialHIVENetworkErrorGuestGenerate"),
        SocialHIVENetworkErrorGuestCreate(-2000340, "SocialHIVENetworkErrorGuestCreate"),
        SocialHIVENetworkErrorGuestLogin(-2000341, "SocialHIVENetworkErrorGuestLogin"),
        SocialHIVENetworkErrorGuestAuth(-2000342, "SocialHIVENetworkErrorGuestAuth"),
        SocialHIVENetworkErrorSaveDataUpload(-2000343, "SocialHIVENetworkErrorSaveDataUpload"),
        SocialHIVENetworkErrorSaveDataDownload(-2000344, "SocialHIVENetworkErrorSaveDataDownload"),
        SocialHIVENetworkErrorSaveDataDelete(-2000345, "SocialHIVENetworkErrorSaveDataDelete"),
        SocialHIVENetworkErrorUploadImage(-2000346, "SocialHIVENetworkErrorUploadImage"),
        SocialHIVENetworkErrorWallWrite(-2000347, "SocialHIVENetworkErrorWallWrite"),
        SocialHIVENetworkErrorFriendsRejectRequest(-2000348, "SocialHIVENetworkErrorFriendsRejectRequest"),
        SocialHIVENetworkErrorFriendsRequest(-2000349, "SocialHIVENetworkErrorFriendsRequest"),
        SocialHIVENetworkErrorFriendsReceiveList(-2000350, "SocialHIVENetworkErrorFriendsReceiveList"),
        SocialHIVENetworkErrorGuestStatusSaveData(-2000351, "SocialHIVENetworkErrorGuestStatusSaveData"),
        SocialHIVENetworkErrorUserMeNotification(-2000352, "SocialHIVENetworkErrorUserMeNotification"),
        SocialHIVESocialRequestError(-2000353, "SocialHIVESocialRequestError"),
        SocialHIVENetworkErrorMessageNotiCount(-2000354, "SocialHIVENetworkErrorMessageNotiCount"),
        SocialHIVEResponseFailGetPictureFromChooser(-2000355, "SocialHIVEResponseFailGetPictureFromChooser"),
        /**
         * Promotion codes from -3000001 to -3000010.
         */
        PromotionNotInitialized(-3000001, "PromotionNotInitialized"),
        PromotionAlreadyShowing(-3000002, "PromotionAlreadyShowing"),
        PromotionNetworkErrorShowCustomContents(-3000003, "PromotionNetworkErrorShowCustomContents"),
        PromotionNetworkErrorShowOfferwall(-3000004, "PromotionNetworkErrorShowOfferwall"),
        PromotionShowDialogFail(-3000005, "PromotionShowDialogFail"),
        PromotionResponseFailGetViewInfo(-3000006, "PromotionResponseFailGetViewInfo"),
        PromotionNetworkError(-3000007, "PromotionNetworkError"),
        PromotionServerResponseError(-3000008, "PromotionServerResponseError"),
        PromotionInvalidResponseData(-3000009, "PromotionInvalidResponseData"),
        PromotionShareFailed(-3000010, "PromotionShareFailed"),
        /**
         * UserEngagement codes from -3200001 to -3200007.
         */
        UserEngagementResponseFail(-3200001, "UserEngagementResponseFail"),
        UserEngagementAlreadySetReady(-3200002, "UserEngagementAlreadySetReady"),
        UserEngagementHandlerNotRegistered(-3200003, "UserEngagementHandlerNotRegistered"),
        UserEngagementNotLogined(-3200004, "UserEngagementNotLogined"),
        UserEngagementEmptyCouponId(-3200005, "UserEngagementEmptyCouponId"),
        UserEngagementEmptyMarketPid(-3200006, "UserEngagementEmptyMarketPid"),
        UserEngagementListenerNotRegistered(-3200007, "UserEngagementListenerNotRegistered"),
        /**
         * These playback codes share the Promotion prefix but use the -3300001 range, separate
         * from the Promotion block above.
         */
        PromotionStartPlayback(-3300001, "PromotionStartPlayback"),
        PromotionFinishPlayback(-3300002, "PromotionFinishPlayback"),
        PromotionYTPlayerError(-3300003, "PromotionYTPlayerError"),
        PromotionCancelPlayback(-3300004, "PromotionCancelPlayback"),
        /**
         * Push codes from -4000001 to -4000008.
         */
        PushNotInitialized(-4000001, "PushNotInitialized"),
        PushInvalidParamLocalPush(-4000002, "PushInvalidParamLocalPush"),
        PushInvalidParamRemotePush(-4000003, "PushInvalidParamRemotePush"),
        PushNetworkError(-4000004, "PushNetworkError"),
        PushAgeGateUnder13(-4000005, "PushAgeGateUnder13"),
        PushInvalidResponseData(-4000006, "PushInvalidResponseData"),
        PushServerResponseError(-4000007, "PushServerResponseError"),
        PushNeedSignIn(-4000008, "PushNeedSignIn"),
        /**
         * IAP group from -6000001. No constant uses -6000009, so the sequence jumps from
         * IAPNeedRestore to IAPNothingToRestore.
         */
        IAPNotInitialize(-6000001, "IAPNotInitialize"),
        IAPAlreadyInInitialize(-6000002, "IAPAlreadyInInitialize"),
        IAPNetworkError(-6000003, "IAPNetworkError"),
        IAPNotSupportedMarket(-6000004, "IAPNotSupportedMarket"),
        IAPNeedLogin(-6000005, "IAPNeedLogin"),
        IAPNeedShopInitialize(-6000006, "IAPNeedShopInitialize"),
        IAPNotSupportedOSVersion(-6000007, "IAPNotSupportedOSVersion"),
        IAPNeedRestore(-6000008, "IAPNeedRestore"),
        IAPNothingToRestore(-6000010, "IAPNothingToRestore"),
        IAPFailRestore(-6000011, "IAPFailRestore"),
        IAPRestrictPayments(-6000012, "IAPRestrictPayments"),
        IAPNetworkJsonException(-6000013, "IAPNetworkJsonException"),
        IAPMarketNotSupportedAPI(-6000014, "IAPMarketNotSupportedAPI"),
        IAPFailMarketInitialize(-6000015, "IAPFailMarketInitialize"),
        IAPResponseError(-6000016, "IAPResponseError"),
        /**
         * needExit lists all four IAPDialog _DoExit constants but not IAPDialogActionDone, which
         * sits among them.
         */
        IAPDialogActionDefault_DoExit(-6000017, "IAPDialogActionDefault_DoExit"),
        IAPDialogActionOpenURL_DoExit(-6000018, "IAPDialogActionOpenURL_DoExit"),
        IAPDialogActionExit_DoExit(-6000019, "IAPDialogActionExit_DoExit"),
        IAPDialogActionDone(-6000020, "IAPDialogActionDone"),
        IAPDialogTimeover_DoExit(-6000021, "IAPDialogTimeover_DoExit"),
        /**
         * From here the IAP group continues in hundred-numbered sub-blocks, from -6000101 down to
         * -6000911.
         */
        IAPInProgressPurchasing(-6000101, "IAPInProgressPurchasing"),
        IAPInProgressRestoring(-6000102, "IAPInProgressRestoring"),
        IAPInProgressCheckPromotePurchase(-6000103, "IAPInProgressCheckPromotePurchase"),
        IAPInProgressConnectingAppStore(-6000104, "IAPInProgressConnectingAppStore"),
        IAPInProgressMarketSelection(-6000105, "IAPInProgressMarketSelection"),
        IAPAppStoreError(-6000201, "IAPAppStoreError"),
        IAPAppStoreResponseEmpty(-6000202, "IAPAppStoreResponseEmpty"),
        IAPCannotFindGamePID(-6000301, "IAPCannotFindGamePID"),
        IAPProductNotExist(-6000302, "IAPProductNotExist"),
        IAPEmptyMarketPID(-6000303, "IAPEmptyMarketPID"),
        IAPFailCreateSKPayment(-6000304, "IAPFailCreateSKPayment"),
        IAPEmptyTransaction(-6000305, "IAPEmptyTransaction"),
        IAPEmptyProduct(-6000306, "IAPEmptyProduct"),
        IAPCancelPayment(-6000307, "IAPCancelPayment"),
        IAPFailPayment(-6000308, "IAPFailPayment"),
        IAPInvalidMarketPID(-6000309, "IAPInvalidMarketPID"),
        IAPPurchaseParamJsonException(-6000310, "IAPPurchaseParamJsonException"),
        IAPShopInfoParamJsonException(-6000311, "IAPShopInfoParamJsonException"),
        IAPBadgeParamJsonException(-6000312, "IAPBadgeParamJsonException"),
        IAPInvalidParamEmptyMarketPID(-6000401, "IAPInvalidParamEmptyMarketPID"),
        IAPInvalidParamLocationCode(-6000402, "IAPInvalidParamLocationCode"),
        IAPBlockedUser(-6000501, "IAPBlockedUser"),
        IAPPromoCodeMatchMultiMarketPID(-6000502, "IAPPromoCodeMatchMultiMarketPID"),
        IAPPromoCodeNotMatchMarketPID(-6000503, "IAPPromoCodeNotMatchMarketPID"),
        IAPPromoCodeAlreadyUsed(-6000504, "IAPPromoCodeAlreadyUsed"),
        IAPAppleReceiptNotConnected(-6000505, "IAPAppleReceiptNotConnected"),
        IAPServerDefaultError(-6000506, "IAPServerDefaultError"),
        IAPInitializeMarketListIsEmpty(-6000601, "IAPInitializeMarketListIsEmpty"),
        IAPInitializeMarketURLISEmpty(-6000602, "IAPInitializeMarketURLISEmpty"),
        IAPEmptyMarketURL(-6000603, "IAPEmptyMarketURL"),
        IAPNotSelectedMarket(-6000604, "IAPNotSelectedMarket"),
        IAPPlayStoreLaunchPurchaseFlowException(-6000701, "IAPPlayStoreLaunchPurchaseFlowException"),
        IAPPlayStoreSetupFail(-6000702, "IAPPlayStoreSetupFail"),
        IAPPlayStoreQueryInventoryFail(-6000703, "IAPPlayStoreQueryInventoryFail"),
        IAPPlayStorePending(-6000704, "IAPPlayStorePending"),
        IAPOneStoreProductListEmpty(-6000801, "IAPOneStoreProductListEmpty"),
        IAPOneStoreProductNetworkError(-6000802, "IAPOneStoreProductNetworkError"),
        IAPOneStoreProductInfoError(-6000803, "IAPOneStoreProductInfoError"),
        IAPOneStoreInvalidRequestID(-6000804, "IAPOneStoreInvalidRequestID"),
        IAPOneStorePurchaseError(-6000805, "IAPOneStorePurchaseError"),
        IAPOneStoreNetworkNullError(-6000806, "IAPOneStoreNetworkNullError"),
        IAPOneStoreNetworkInvalidError(-6000807, "IAPOneStoreNetworkInvalidError"),
        IAPLebiInitializeNetworkError(-6000901, "IAPLebiInitializeNetworkError"),
        IAPLebiInitializeJsonException(-6000902, "IAPLebiInitializeJsonException"),
        IAPLebiPurchaseNetworkError(-6000903, "IAPLebiPurchaseNetworkError"),
        IAPLebiPurchaseJsonException(-6000904, "IAPLebiPurchaseJsonException"),
        IAPLebiVerifyOrderNetworkError(-6000905, "IAPLebiVerifyOrderNetworkError"),
        IAPLebiVerifyOrderJsonException(-6000906, "IAPLebiVerifyOrderJsonException"),
        IAPLebiBalanceNetworkError(-6000907, "IAPLebiBalanceNetworkError"),
        IAPLebiBalanceParamJsonException(-6000908, "IAPLebiBalanceParamJsonException"),
        IAPLebiPostException(-6000909, "IAPLebiPostException"),
        IAPLebiInternalRequestException(-6000910, "IAPLebiInternalRequestException"),
        IAPLebiRestoreNetworkError(-6000911, "IAPLebiRestoreNetworkError"),
        /**
         * IAPV4 group from -6100001, laid out in hundred-numbered sub-blocks like the IAP group.
         * Its -61009xx block reaches -6100916, while the IAP group's corresponding block stops at
         * -6000911.
         */
        IAPV4NotInitialize(-6100001, "IAPV4NotInitialize"),
        IAPV4NetworkError(-6100002, "IAPV4NetworkError"),
        IAPV4NotSupportedMarket(-6100003, "IAPV4NotSupportedMarket"),
        IAPV4NeedSignIn(-6100004, "IAPV4NeedSignIn"),
        IAPV4NeedMarketConnect(-6100005, "IAPV4NeedMarketConnect"),
        IAPV4NeedRestore(-6100006, "IAPV4NeedRestore"),
        IAPV4NothingToRestore(-6100007, "IAPV4NothingToRestore"),
        IAPV4FailToRestore(-6100008, "IAPV4FailToRestore"),
        IAPV4RestrictPayments(-6100009, "IAPV4RestrictPayments"),
        IAPV4FailMarketConnect(-6100010, "IAPV4FailMarketConnect"),
        IAPV4ResponseError(-6100011, "IAPV4ResponseError"),
        IAPV4MarketNotSupportedAPI(-6100012, "IAPV4MarketNotSupportedAPI"),
        IAPV4InProgressMarketConnect(-6100101, "IAPV4InProgressMarketConnect"),
        IAPV4InProgressPurchasing(-6100102, "IAPV4InProgressPurchasing"),
        IAPV4InProgressRestoring(-6100103, "IAPV4InProgressRestoring"),
        IAPV4InProgressCheckPromote(-6100104, "IAPV4InProgressCheckPromote"),
        IAPV4InProgressConnectAppStore(-6100105, "IAPV4InProgressConnectAppStore"),
        IAPV4InProgressMarketSelect(-6100106, "IAPV4InProgressMarketSelect"),
        IAPV4AppStoreError(-6100201, "IAPV4AppStoreError"),
        IAPV4AppStoreResponseEmpty(-6100202, "IAPV4AppStoreResponseEmpty"),
        IAPV4ProductNotExsitInAppStore(-6100203, "IAPV4ProductNotExsitInAppStore"),
        IAPV4FinishMarketPidEmpty(-6100301, "IAPV4FinishMarketPidEmpty"),
        IAPV4PromoteMarketPidEmpty(-6100302, "IAPV4PromoteMarketPidEmpty"),
        IAPV4FailCreateSKPayment(-6100303, "IAPV4FailCreateSKPayment"),
        IAPV4FailToConvertNSSet(-6100304, "IAPV4FailToConvertNSSet"),
        IAPV4InvalidLogType(-6100305, "IAPV4InvalidLogType"),
        IAPV4ProductNotExist(-6100306, "IAPV4ProductNotExist"),
        IAPV4RequestProductJsonException(-6100307, "IAPV4RequestProductJsonException"),
        IAPV4PurchaseParamJsonException(-6100308, "IAPV4PurchaseParamJsonException"),
        IAPV4RequestMarketJsonException(-6100309, "IAPV4RequestMarketJsonException"),
        IAPV4ProductInfoJsonException(-6100310, "IAPV4ProductInfoJsonException"),
        IAPV4CancelPayment(-6100311, "IAPV4CancelPayment"),
        IAPV4FailPayment(-6100312, "IAPV4FailPayment"),
        IAPV4EmptyParamMarketPID(-6100401, "IAPV4EmptyParamMarketPID"),
        IAPV4EmptyMarketList(-6100501, "IAPV4EmptyMarketList"),
        IAPV4EmptyMarketURL(-6100502, "IAPV4EmptyMarketURL"),
        IAPV4MarketPidListEmptyInIAPServer(-6100503, "IAPV4MarketPidListEmptyInIAPServer"),
        IAPV4EmptyProductList(-6100504, "IAPV4EmptyProductList"),
        IAPV4ProductNotExistInIAPServer(-6100505, "IAPV4ProductNotExistInIAPServer"),
        IAPV4PlayStoreLaunchPurchaseFlowException(-6100701, "IAPV4PlayStoreLaunchPurchaseFlowException"),
        IAPV4PlayStoreSetupFail(-6100702, "IAPV4PlayStoreSetupFail"),
        IAPV4PlayStoreQueryInventoryFail(-6100703, "IAPV4PlayStoreQueryInventoryFail"),
        IAPV4PlayStoreFinishFail(-6100704, "IAPV4PlayStoreFinishFail"),
        IAPV4PlayStorePending(-6100705, "IAPV4PlayStorePending"),
        IAPV4OneStoreV5RemoteException(-6100801, "IAPV4OneStoreV5RemoteException"),
        IAPV4OneStoreV5SecurityException(-6100802, "IAPV4OneStoreV5SecurityException"),
        IAPV4OneStoreV5NeedUpdateException(-6100803, "IAPV4OneStoreV5NeedUpdateException"),
        IAPV4OneStoreCancelPayment(-6100804, "IAPV4OneStoreCancelPayment"),
        IAPV4OneStoreNetworkError(-6100805, "IAPV4OneStoreNetworkError"),
        IAPV4OneStoreResponseError(-6100806, "IAPV4OneStoreResponseError"),
        IAPV4OneStoreProductNotExist(-6100807, "IAPV4OneStoreProductNotExist"),
        IAPV4OneStoreFailPayment(-6100808, "IAPV4OneStoreFailPayment"),
        IAPV4OneStoreError(-6100809, "IAPV4OneStoreError"),
        IAPV4OneStoreNeedRestore(-6100810, "IAPV4OneStoreNeedRestore"),
        IAPV4OneStoreNothingToRestore(-6100811, "IAPV4OneStoreNothingToRestore"),
        IAPV4OneStoreUnablePayment(-6100812, "IAPV4OneStoreUnablePayment"),
        IAPV4OneStoreNeedSignIn(-6100813, "IAPV4OneStoreNeedSignIn"),
        IAPV4OneStoreException(-6100814, "IAPV4OneStoreException"),
        IAPV4OneStoreInvalidResponseData(-6100815, "IAPV4OneStoreInvalidResponseData"),
        IAPV4OneStoreInvalidParam(-6100816, "IAPV4OneStoreInvalidParam"),
        IAPV4OneStoreFinishFail(-6100817, "IAPV4OneStoreFinishFail"),
        IAPV4OneStoreRefund(-6100818, "IAPV4OneStoreRefund"),
        IAPV4LebiInitializeNetworkError(-6100901, "IAPV4LebiInitializeNetworkError"),
        IAPV4LebiInitializeJsonException(-6100902, "IAPV4LebiInitializeJsonException"),
        IAPV4LebiPurchaseNetworkError(-6100903, "IAPV4LebiPurchaseNetworkError"),
        IAPV4LebiPurchaseJsonException(-6100904, "IAPV4LebiPurchaseJsonException"),
        IAPV4LebiVerifyOrderNetworkError(-6100905, "IAPV4LebiVerifyOrderNetworkError"),
        IAPV4LebiVerifyOrderJsonException(-6100906, "IAPV4LebiVerifyOrderJsonException"),
        IAPV4LebiBalanceNetworkError(-6100907, "IAPV4LebiBalanceNetworkError"),
        IAPV4LebiBalanceParamJsonException(-6100908, "IAPV4LebiBalanceParamJsonException"),
        IAPV4LebiPostException(-6100909, "IAPV4LebiPostException"),
        IAPV4LebiInternalRequestException(-6100910, "IAPV4LebiInternalRequestException"),
        IAPV4LebiRestoreNetworkError(-6100911, "IAPV4LebiRestoreNetworkError"),
        IAPV4LebiCancel(-6100912, "IAPV4LebiCancel"),
        IAPV4LebiFinishFail(-6100913, "IAPV4LebiFinishFail"),
        IAPV4CancelMarketSelect(-6100914, "IAPV4CancelMarketSelect"),
        IAPV4ServerResponseError(-6100915, "IAPV4ServerResponseError"),
        IAPV4MarketFromWebIsEmpty(-6100916, "IAPV4MarketFromWebIsEmpty"),
        /**
         * PlatformHelper codes from -7000001 to -7000003.
         */
        PlatformHelperOSNotSupported(-7000001, "PlatformHelperOSNotSupported"),
        PlatformHelperOSVersionNotSupported(-7000002, "PlatformHelperOSVersionNotSupported"),
        PlatformHelperEmptyPermissions(-7000003, "PlatformHelperEmptyPermissions"),
        /**
         * DataStore codes from -8000001 to -8000008. DataStoreInvalidParam is the last constant
         * and the most negative value in the enum.
         */
        DataStoreNotExistKey(-8000001, "DataStoreNotExistKey"),
        DataStoreNotExistColumn(-8000002, "DataStoreNotExistColumn"),
        DataStoreNotExistPublicKey(-8000003, "DataStoreNotExistPublicKey"),
        DataStoreNotInitialized(-8000004, "DataStoreNotInitialized"),
        DataStoreNeedSignIn(-8000005, "DataStoreNeedSignIn"),
        DataStoreDisabled(-8000006, "DataStoreDisabled"),
        DataStoreResponseError(-8000007, "DataStoreResponseError"),
        DataStoreInvalidParam(-8000008, "DataStoreInvalidParam")
    }

    companion object {
        val SUCCESS: Int = 0
        /**
         * RESTORE_NOT_OWNED and NOT_OWNED share the value 10, so an errorCode of 10 cannot show
         * which of the two was meant. Both also count as success in isSuccess.
         */
        val RESTORE_NOT_OWNED: Int = 10
        val NOT_OWNED: Int = 10
        /**
         * ITEM_DELIVERY_DELAYED (11), ITEM_PENDING (12) and AUTHORIZED (20) are positive as well,
         * so results carrying them report success even when the code is negative.
         */
        val ITEM_DELIVERY_DELAYED: Int = 11
        val ITEM_PENDING: Int = 12
        val AUTHORIZED: Int = 20
        /**
         * These negative values match the CommonHTTP code values (-1 to -11) as numbers, but they
         * belong in errorCode, not code.value; isCommonError looks only at code.
         */
        val INVALID_PARAM: Int = -1
        val NOT_SUPPORTED: Int = -2
        val IN_PROGRESS: Int = -3
        val TIMEOUT: Int = -4
        val NETWORK: Int = -5
        val CANCELED: Int = -6
        val NEED_INITIALIZE: Int = -7
        val RESPONSE_FAIL: Int = -8
        /** The name IAPV4Impl gives RESPONSE_FAIL for a missing or unusable market answer. */
        val ResponseError: Int = RESPONSE_FAIL
        val INVALID_SESSION: Int = -9
        val NEED_RESTORE: Int = -10
        val CONFLICT_PLAYER: Int = -11
        val BLACKLIST: Int = -12
        val DEVELOPER_ERROR: Int = -13
        val DUPLICATED_PROMOTION_CODE: Int = -14
        val PLAYER_CHANGE: Int = -15
        val USER_OUT: Int = -16

        /**
         * The (code, addtionalMessage) constructor assigns this value for every code other than
         * Success.
         */
        val UNDEFINED: Int = -98
        /**
         * No constructor in the class assigns this value; it reaches errorCode only when a caller
         * passes it in or sets it, and isSuccess treats it as a failure unless the code is
         * non-negative.
         */
        val UNKNOWN: Int = -99

        @JvmStatic
        fun isCommonError(code: Code): Boolean {
            // The strict bounds accept -998 through -1. For example, CommonHTTPInvalidJSON (-7)
            // and TestError (-800) return true, while CommonUnknown (-999), Success (0),
            // RefundUser (2300) and AuthNotInitialized (-1100001) return false. Any new constant
            // given a value in that window counts as a common error automatically.
            return code.value > Code.CommonUnknown.value && code.value < Code.Success.value
        }
    }
}
