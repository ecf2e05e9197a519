/*
 * Signs a user in through the WeChat app and fetches their WeChat profile, using an app id and
 * secret read from manifest meta-data. login sends a SendAuth request carrying a fresh random
 * state. The activity passes the returned intent to onCreate or onNewIntent, which hand it to
 * IWXLoginHandler. A response whose state matches is exchanged for an access token on a background
 * thread, and AccessTokenListenerImpl then records the open id and reports to the stored login
 * listener. getProfile checks or refreshes that same token, then loads the user info. The stored
 * listener fields limit login and logout to one pending call each.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * WeChat 계정을 관리합니다.
 */
internal object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {

    /**
     * Read once, on first use, from the manifest meta-data entry named by KEY_id. A null context,
     * an absent meta-data bundle or an absent entry all throw into the catch, so the cached value
     * is left blank and isProvisionalKey treats the key as missing.
     */
    private val WECHAT_ID by lazy {
        var ret = ""
        try {
            // Both non-null assertions and the package lookup throw only into the catch below, so
            // reading this value never raises an exception to the caller.
            val manifest = applicationContext!!.packageManager.getApplicationInfo(
                    applicationContext!!.packageName, PackageManager.GET_META_DATA
            )
            ret = manifest.metaData.getString(KEY_id)!!
        } catch (e: Exception) {
            // no meta-data or no entry: the key is missing
        }
        ret
    }
    /**
     * Same lookup as WECHAT_ID, but for KEY_secret. It is sent only with the authorization-code
     * exchange in getAccessToken, not with the refresh request.
     */
    private val WECHAT_SECRET by lazy {
        var ret = ""
        try {
            val manifest = applicationContext!!.packageManager.getApplicationInfo(
                    applicationContext!!.packageName, PackageManager.GET_META_DATA
            )
            ret = manifest.metaData.getString(KEY_secret)!!
        } catch (e: Exception) {
            // no meta-data or no entry: the key is missing
        }
        ret
    }
    // AndroidManifest.xml 에 등록된 OAuth meta-data 의 key 값
    private const val KEY_id = "@id"
    private const val KEY_secret = "@secret"

    // provisional key 와 WeChat SDK 클래스가 모두 있어야 초기화된 것으로 봅니다.
    private val isWeChatInitialized: Boolean = try {
        // This reads both lazy manifest values; a missing key leaves the flag false.
        if(!isProvisionalKey()) throw Exception("WeChat ID is empty.")
        // Referencing the SDK interface class ties the flag to that class being loadable; the name
        // itself is discarded.
        IWXAPI::class.java.name
        true
    } catch (e: Exception) {
        // The flag is computed once, when the object is initialized, and never re-checked. When it
        // is false, onCreate, onNewIntent, login and getProfile all return early.
        LoggerImpl.w("WeChatImpl", e.toString())
        false
    }

    /**
     * Reads straight from the shared token holder, so it gives an empty string before login and
     * after logout resets the token. The setter only forwards to the adapter and does not change
     * what this getter returns.
     */
    override var userToken: String?
        get() = mWeChatAccessToken.mAccessToken ?: ""
        set(value) {
            super.userToken = value
        }

    /**
     * Created on first use with the manifest app id and registered under that id. Every use comes
     * after an isWeChatInitialized check, so the instance is not built while that flag is false.
     */
    private val iwxApi by lazy {
        val iwxApi = WXAPIFactory.createWXAPI(applicationContext!!, WECHAT_ID, true)
        iwxApi.registerApp(WECHAT_ID)
        iwxApi
    }
    /**
     * One shared token holder: login fills it, getProfile verifies and may refresh it, and logout
     * clears it.
     */
    private val mWeChatAccessToken by lazy { WeChatAccessToken() }
    private val myInfo by lazy { UserInfo() }
    private val getAccessTokenListener by lazy { AccessTokenListenerImpl() }
    private val mIWXAPILoginHandler by lazy { IWXLoginHandler() }

    // 로그인 요청마다 새로 만들어 응답의 state 와 비교하는 값
    @Volatile
    private var loginState: String? = null

    /**
     * Non-null while a login is pending. The completion paths in login, IWXLoginHandler and
     * AccessTokenListenerImpl clear it so that the next login can start.
     */
    internal var providerLoginListener: ProviderLoginListener? = null
        private set
    /**
     * Returns false only when a non-null listener is offered while one is already stored. Passing
     * null always clears the field and returns true. Example: login(A) stores A; a following
     * login(B) gets false and an IN_PROGRESS result, and A stays stored.
     */
    private fun setProviderLoginListener(listener : ProviderLoginListener?) : Boolean{
        if(listener != null && providerLoginListener != null) {
            return false
        } else {
            providerLoginListener = listener
            return true
        }
    }
    private var providerLogoutListener : ProviderLogoutListener? = null
    /**
     * Same rule as for login: a second non-null listener is refused, and null always clears the
     * field.
     */
    private fun setProviderLogoutListener(listener : ProviderLogoutListener?) : Boolean {
        if(listener != null && providerLogoutListener != null) {
            return false
        } else {
            providerLogoutListener = listener
            return true
        }
    }

    /**
     * Covers the case where WeChat starts the activity with its result. The launch intent goes to
     * the SDK, which calls IWXLoginHandler when the intent carries a response.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        if (!isWeChatInitialized) return // 초기화 되지 않은 경우 작동하지 않습니다.
        val result = iwxApi.handleIntent(activity.intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $result")
    }

    /**
     * Same routing for an intent delivered to an activity that is already running.
     */
    override fun onNewIntent(intent: Intent?) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        if (!isWeChatInitialized) return // 초기화 되지 않은 경우 작동하지 않습니다.
        val result = iwxApi.handleIntent(intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $result")
    }

    /**
     * Checks run in order: pending login, manifest keys, SDK availability. The in-progress check
     * comes first so that a second caller cannot replace the pending listener.
     */
    override fun login(listener: ProviderLoginListener) {
        if (!setProviderLoginListener(listener)) {
            // 이미 로그인이 진행 중인 경우
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        if(!isProvisionalKey()) {
            toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }

        if (!isWeChatInitialized) { // WeChat SDK 사용이 불가능한 경우
            val resultApi = ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4WechatResponseError,
                    "need WX initialize")
            toMainThread(resultApi, listener)
            setProviderLoginListener(null)
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" // 이 값은 고정
        // A new random state is made for each request. onResp accepts a success only when the
        // returned state equals this value.
        val state = UUID.randomUUID().toString()
        loginState = state
        req.state = state // 응답의 state 와 비교하는 값
        // sendReq only hands the request to the WeChat app. When it returns true, the result
        // arrives later through onCreate or onNewIntent, and the listener stays stored until then.
        val result = iwxApi.sendReq(req)

        // On refusal the cause is narrowed in order: app not installed, then an app whose reported
        // support level is below the fixed threshold, else unknown. Each case clears the listener
        // so that login can be retried.
        if (!result) {
            if (!iwxApi.isWXAppInstalled) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4WechatNotSupportedRequest,
                        "WX App is not installed"), listener)
            } else if (iwxApi.getWXAppSupportAPI() < 570425345) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4WechatNotSupportedRequest,
                        "Request is not supported by this version of WX App"), listener)
            } else {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.AuthV4WechatResponseError,
                        "not supported (Unknown reason)"), listener)
            }
            setProviderLoginListener(null)
        }

        // Debug-only toast showing whether the request was handed off to WeChat.
        if (Configuration.useLog) {
            Toast.makeText(HiveActivity.recentActivity, "sendReq(req) result = $result", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the stored identity and token locally, with no WeChat call, then reports success. The
     * stored logout listener receives the result before it is cleared.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if (!setProviderLogoutListener(listener)) {
            // 이미 로그아웃이 진행 중인 경우
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        toMainThread(ResultAPI(), providerLogoutListener)
        setProviderLogoutListener(null)
    }

    /**
     * The flag is ignored; both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Early failures for a missing key or an unusable SDK are posted to the main thread. After
     * those checks, the token check and refresh and the user-info fetch run on background threads.
     * On success the adapter's getProfile reports the updated name and image.
     */
    override fun getProfile(listener : ProviderGetProfileListener?) {
        if(!isProvisionalKey()) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            }
            return
        }

        if (!isWeChatInitialized) {
            mainThreadHandler.post {
                val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError,"need WX initialize")
                listener?.onProviderGetProfileListener(result)
            }
            return
        }

        // userInfo 가져 오는데 성공 하면 이름하고 프로파일 url 업데이트를 해 줍니다.
        myInfo.getUserInfo(mWeChatAccessToken, object : UserInfoListener {
            override fun onGetUserInfo(resultApi: ResultAPI) {
                if (resultApi.isFailure()) { // 실패
                    // This failure reaches the listener directly on the background thread that
                    // delivered the user-info result, not through mainThreadHandler.
                    listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
                    return
                }
                // A missing image URL or nickname becomes an empty string before the adapter's
                // getProfile reports it.
                userProfileImage = myInfo.mHeadimgurl ?: ""
                userName = myInfo.mNickname ?: ""
                super@AuthV4ProviderWeChat.getProfile(listener)
            }
        })
    }

    /**
     * Always reports NOT_SUPPORTED with a null friend list, posted to the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getFriends] WeChat is not supported provider."), null)
        }
    }

    /**
     * Both manifest values must be non-blank. The first call triggers the two lazy lookups.
     */
    override fun isProvisionalKey(): Boolean {
        return WECHAT_ID.isNotBlank() && WECHAT_SECRET.isNotBlank()
    }

    /**
     * Receives the SDK callbacks for intents passed to handleIntent. It reads and clears the
     * object's shared loginState and providerLoginListener.
     */
    private class IWXLoginHandler : IWXAPIEventHandler {

        override fun onReq(baseReq: BaseReq) {
            // empty
        }

        /**
         * A SendAuth response with ERR_OK goes on to the token exchange only if its state matches.
         * User cancel, other error codes and non-SendAuth responses each report a failure. Every
         * failure branch is skipped when no login is pending, so a stray response changes nothing.
         */
        override fun onResp(baseResp: BaseResp) {
            if (baseResp is SendAuth.Resp) {
                val authResp = baseResp as SendAuth.Resp
                val code = authResp.code
                val state = authResp.state
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        val expectedState = loginState
                        // Any null or mismatch fails. Example: a response that arrives after an
                        // earlier success has set loginState to null ends here.
                        if (state == null || expectedState == null || state != expectedState) {
                            if (providerLoginListener != null) {
                                val result = ResultAPI(ResultAPI.UNKNOWN,
                                        ResultAPI.Code.AuthV4WechatResponseFailLogin,
                                        "Response's state error")
                                toMainThread(result, providerLoginListener)
                                setProviderLoginListener(null)
                            }
                            return
                        }
                        // Cleared before the exchange starts, so a repeat of the same response
                        // cannot start a second exchange.
                        loginState = null
                        // The code is passed on unchecked. The exchange runs on its own worker
                        // thread and reports to AccessTokenListenerImpl.
                        mWeChatAccessToken.getAccessToken(code, getAccessTokenListener)
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        if (providerLoginListener != null) {
                            val result = ResultAPI(ResultAPI.UNKNOWN,
                                    ResultAPI.Code.AuthV4WechatResponseFailLogin,
                                    "User Canceled")
                            toMainThread(result, providerLoginListener)
                            setProviderLoginListener(null)
                        }
                    }
                    else -> {
                        if (providerLoginListener != null) {
                            val result = ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    ResultAPI.Code.AuthV4WechatResponseFailLogin,
                                    "Error Code (${baseResp.errCode})"
                            )
                            toMainThread(result, providerLoginListener)
                            setProviderLoginListener(null)
                        }
                    }
                }
            } else {
                if (providerLoginListener != null) {
                    val result = ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth.")
                    toMainThread(result, providerLoginListener)
                    setProviderLoginListener(null)
                }
            }
        }
    }

    /**
     * 로그인 시 access token 발급 결과를 처리하는 listener
     */
    private class AccessTokenListenerImpl : AccessTokenListener {

        /**
         * Runs on the worker thread of getAccessToken; results reach the caller through
         * toMainThread. When no login is pending, the result is dropped.
         */
        override fun onGetAccessToken(resultApi: ResultAPI) {
            providerLoginListener?.let { listener ->
                if (resultApi.isSuccess()) { // 성공
                    // The WeChat open id becomes the provider user id, and the manifest app id
                    // becomes the provider app id.
                    myProviderInfo.providerUserId = mWeChatAccessToken.mOpenId ?: ""
                    myProviderInfo.providerAppId = WECHAT_ID // 이것은 개별 WeChat 자체의 아이디
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                } else { // 실패
                    toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), listener)
                }
                // Cleared on both outcomes so that a new login can start.
                setProviderLoginListener(null)
            }
        }

        /**
         * This listener serves only the authorization-code exchange, so refresh results are
         * ignored.
         */
        override fun onRefreshAccessToken(resultApi: ResultAPI) {
            // empty
        }
    }

    /**
     * access token 요청 결과를 받기 위한 listener
     */
    interface AccessTokenListener {
        /**
         * Called on the worker thread of getAccessToken, with success or
         * AuthV4WechatResponseFailLogin.
         */
        fun onGetAccessToken(resultApi: ResultAPI)

        /**
         * Called on a worker thread. It reports success both when the token is still valid and
         * after a successful refresh.
         */
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    /**
     * access token 을 발급받고 필요하면 refresh 한다.
     */
    internal class WeChatAccessToken : DataModel() {
        var mAccessToken: String? = null
        var mExpiresIn: Int = 0
        var mRefreshToken: String? = null
        var mOpenId: String? = null
        var mScope: String? = null
        var mUnionId: String? = null
        var mValidity: Boolean = false

        /*
        {
        "access_token":"ACCESS_TOKEN",
        "expires_in":7200,
        "refresh_token":"REFRESH_TOKEN",
        "openid":"OPENID",
        "scope":"SCOPE" ,
        "unionid": "UNIONID"
        }
        */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            // Clearing first means a parse that fails partway cannot leave old and new values
            // mixed. The catch clears again for the same reason.
            resetAllMembers()

            return try {
                mAccessToken = jsonObject.getString("access_token")
                // expires_in is stored but not consulted here; validity is checked by asking the
                // server in verifyAccessToken.
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")
                // unionid is optional: optString returns an empty string instead of throwing, so
                // its absence does not fail the update.
                mUnionId = jsonObject.optString("unionid")
                true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                false
            }

        }

        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Each call starts a fresh HandlerThread, runs one blocking request on it, calls the
         * listener on that thread, then quits. A network failure, a missing body, unparsable JSON
         * or a missing required field (such as an error reply without access_token) yields
         * AuthV4WechatResponseFailLogin.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            val thread = HandlerThread("WeChatGetAccessToken")
            thread.start()

            Handler(thread.looper).post {
                // Authorization-code exchange: the code from onResp plus the app id and secret,
                // all sent as URL parameters.
                val req = Request("https://api.weixin.qq.com/sns/oauth2/access_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
                req.addUrlParam("appid", WECHAT_ID)
                req.addUrlParam("secret", WECHAT_SECRET)
                req.addUrlParam("code", code)
                req.addUrlParam("grant_type", "authorization_code")
                val response = Network.sync(req)
                var ret: ResultAPI? = null
                if (response.isSuccess && response.content != null) {
                    try {
                        val jsonObject = JSONObject(String(response.content!!))

                        if (updateMembers(jsonObject)) {
                            ret = ResultAPI()//Complete
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                if (ret == null) {//Failed
                    ret = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "")
                }

                listener.onGetAccessToken(ret)

                // Quitting after the listener returns ends the looper, so the thread lives only
                // for this one request.
                thread.quit()
            }
        }

        /**
         * Runs verify and, if needed, refresh one after the other on a single new worker thread.
         * Both helpers block on Network.sync, and this wrapper keeps that blocking off the
         * caller's thread.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            val thread = HandlerThread("WeChatRefreshAccessTokenIfRequired")
            thread.start()

            Handler(thread.looper).post {
                if (!verifyAccessToken()) {
                    refreshAccessToken(listener)
                } else {
                    listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                }

                thread.quit()
            }
        }

        /**
         * Runs only on the worker thread of refreshAccessTokenIfRequired and sends the stored
         * refresh token. If a reply arrives but does not parse, updateMembers clears every member,
         * including the refresh token. Failure is reported as AuthV4WechatResponseFailUserInfo.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val req = Request("https://api.weixin.qq.com/sns/oauth2/refresh_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            req.addUrlParam("appid", WECHAT_ID)
            req.addUrlParam("grant_type", "refresh_token")
            req.addUrlParam("refresh_token", mRefreshToken?: "")
            val response = Network.sync(req)
            var ret: ResultAPI? = null
            if (response.isSuccess && response.content != null) {
                try {
                    val jsonObject = JSONObject(String(response.content!!))

                    if (updateMembers(jsonObject)) {
                        ret = ResultAPI()//Complete
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (ret == null) {//Failed
                ret = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
            }

            listener.onRefreshAccessToken(ret)
        }

        /**
         * @return 유효한 access_token => true, 유효하지 않음 => false
         */
        private fun verifyAccessToken(): Boolean {
            // Returns true only for errcode 0 with errmsg exactly "ok". A network failure, a
            // missing field or any other code gives false, which leads the caller to attempt a
            // refresh.
            val req = Request("https://api.weixin.qq.com/sns/auth", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            req.addUrlParam("access_token", mAccessToken ?: "")
            req.addUrlParam("openid", mOpenId ?: "")

            val response = Network.sync(req)
            if (response.isSuccess && response.content != null) {
                try {
                    val jsonObject = JSONObject(String(response.content!!))

                    val errcode = jsonObject.getInt("errcode")
                    val errmsg = jsonObject.getString("errmsg")
                    if (errcode == 0 && errmsg != null && errmsg == "ok") {
                        // 유효한 토큰임을 의미
                        return true
                    } else {
                        return false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return false
        }
    }

    // 기본적인 UserInfo를 가져온다.
    internal class UserInfo : DataModel() {
        var mOpenID: String? = null
        internal var mNickname: String? = null
        internal var mSex: Int = 0
        internal var mProvince: String? = null
        internal var mCity: String? = null
        internal var mCountry: String? = null
        internal var mHeadimgurl: String? = null
        internal var mPrivileges: JSONArray? = null
        var mUnionID: String? = null

        /**
         * Every field is required here, including privilege and unionid. If any one is missing,
         * all members are cleared and false is returned, which getUserInfo reports as a failure.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
           try {
                resetAllMembers()
                mOpenID = jsonObject.getString("openid")
                mNickname = jsonObject.getString("nickname")
                mSex = jsonObject.getInt("sex")
                mProvince = jsonObject.getString("province")
                mCity = jsonObject.getString("city")
                mCountry = jsonObject.getString("country")
                mHeadimgurl = jsonObject.getString("headimgurl")
                mPrivileges = jsonObject.getJSONArray("privilege")
                mUnionID = jsonObject.getString("unionid")
                return true
            } catch (e : JSONException) {
                e.printStackTrace()
                resetAllMembers()
                return false
            }
        }

        private fun resetAllMembers() {
            mOpenID = null
            mNickname = null
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }


        /**
         * Chains two background steps. refreshAccessTokenIfRequired runs on one new thread; on
         * success, the userinfo request runs on a second new thread. A failed refresh calls the
         * listener directly on the refresh thread.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {

            accessToken.refreshAccessTokenIfRequired(object : AccessTokenListener {
                override fun onGetAccessToken(resultApi: ResultAPI) {
                    // empty
                }

                override fun onRefreshAccessToken(resultApi: ResultAPI) {
                    if (resultApi.isSuccess()) {
                        val thread = HandlerThread("WeChatGetUserInfo")
                        thread.start()

                        Handler(thread.looper).post {
                            val req = Request("https://api.weixin.qq.com/sns/userinfo", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
                            // Reads the token after any refresh has replaced it.
                            req.addUrlParam("access_token", accessToken.mAccessToken?: "")
                            req.addUrlParam("openid", accessToken.mOpenId?: "")

                            val response = Network.sync(req)
                            var ret: ResultAPI? = null
                            if (response.isSuccess && response.content != null) {
                                try {
                                    if (updateUserInfo(JSONObject(String(response.content!!)))) {
                                        ret = ResultAPI()//Complete
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            if (ret == null) {//Failed
                                ret = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
                            }

                            listener.onGetUserInfo(ret)

                            thread.quit()
                        }
                    } else {
                        listener.onGetUserInfo(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                    }
                }
            })
        }

    }

    /**
     * user info 요청 결과를 받기 위한 listener
     */
    interface UserInfoListener {
        /**
         * Called on a worker thread; this class never posts it to the main thread.
         */
        fun onGetUserInfo(resultApi: ResultAPI)
    }

}
