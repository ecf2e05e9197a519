/*
 * Wraps the Tencent QQ SDK as the QQ sign-in provider for AuthV4, covering login, logout, profile
 * lookup and a friends call that always reports not-supported. Each entry point first checks that
 * the QQ app id resource is present, then creates the Tencent instance lazily through
 * isQQSdkInitialized, and reports a failure to the callback if either step fails. Login stores the
 * caller's callback in the shared `listener` field and hands the shared loginListener to the SDK.
 * The SDK's activity result comes back through onResult to that same loginListener, which updates
 * myProviderInfo, isLogIn and userToken on this object. Profile replies are parsed on the main
 * thread and then passed to the base adapter's getProfile.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {
    private const val KEY_id = "@id"

    /**
     * Null until initialize succeeds; every `mTencent!!` use comes after isQQSdkInitialized has
     * returned true, so it is set by then.
     */
    private var mTencent: Tencent? = null
    var mUserInfo: UserInfo? = null
    /**
     * Lazy, so the resource is read once on first access and that result is kept for the life of
     * the process.
     */
    internal val QQ_ID: String? by lazy { Resource.getString("qq_appid") }
    /**
     * Reads the resource again on every access, unlike QQ_ID.
     */
    internal val sdkv1QQAppId : String? get() = Resource.getString("qq_appid")
    /**
     * A single instance is shared by login and onResult, so SDK results from either path reach the
     * same handler.
     */
    private val loginListener : AuthV4ProviderQQLoginListener by lazy { AuthV4ProviderQQLoginListener() }

    /**
     * Holds the callback of the latest login call; the login listener reads it to deliver results,
     * so a second login before the first completes replaces it.
     */
    var listener : ProviderLoginListener? = null

    /**
     * True only when the app id is non-null and not blank; every public entry point checks this
     * before touching the SDK.
     */
    override fun isProvisionalKey() =
        if(QQ_ID.isNullOrBlank()) {
            false
        } else {
            true
        }

    /**
     * Returns false when the id is missing, when the Tencent class cannot be loaded, when
     * createInstance returns null, or when any exception is thrown; mTencent is assigned only on
     * success.
     */
    private fun initialize(): Boolean {
        if(QQ_ID.isNullOrBlank()) {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        }

        return try {
            Class.forName("com.tencent.tauth.Tencent")
            // A null instance leaves mTencent null, so the next isQQSdkInitialized call tries
            // again.
            val tencent = Tencent.createInstance(QQ_ID, HiveCoreInitProvider.getInitContext()) ?: return false
            mTencent = tencent
            true
        } catch (ex: Exception) {
            if(Configuration.useLog){
                ex.printStackTrace()
            }
            false
        }
    }

    override fun login(listener: ProviderLoginListener) {
        login(activity = HiveActivity.getRecentActivity(), listener = listener)
    }

    /**
     * This overload returns without changing state or calling the listener.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    /**
     * Checks run in order (missing key, then SDK not ready), and the listener is stored only after
     * both pass; an existing session returns success without calling the SDK.
     */
    fun login(activity: Activity? = HiveActivity.getRecentActivity(), listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")
        //키값이 없는 경우 콜백 전달
        if(!isProvisionalKey()) {
            listener.onProviderLoginListener(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            )
            return
        }

        //초기화되지 않은 경우 콜백 전달
        if(!isQQSdkInitialized()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        this.listener = listener

        // After logout, isLogIn is false, so the next login always goes through the SDK even
        // though userToken is "" rather than null.
        if (isLogIn && userToken != null) {
            //로그인상태 일경우 성공 콜백
            listener.onProviderLoginListener(ResultAPI())
            return
        }

        // Requests the "get_user_info" scope; the outcome arrives later through loginListener, not
        // through this call.
        mTencent!!.login(activity, "get_user_info", loginListener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")
        //키값이 없는 경우 콜백 전달
        if(!isProvisionalKey()) {
            listener.onProviderLogoutListener(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            )
            return
        }

        //초기화되지 않은 경우 콜백 전달
        if(!isQQSdkInitialized()) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }
        // The SDK logout does not report an outcome here, so once both checks pass the callback
        // always receives success.
        mTencent!!.logout(HiveCoreInitProvider.getInitContext())

        // These resets match the login listener's failure branches, leaving the object in the same
        // logged-out state.
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        isLogIn = false
        userToken = ""

        // Posting makes the callback asynchronous even when logout is called on the main thread.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // request codes whose results are handled by the Tencent SDK
        if (requestCode == 11101 ||
            requestCode == 10102) {
            // loginListener reads the shared `listener` field, so a result only reaches a caller
            // that went through login first.
            Tencent.onActivityResultData(requestCode, responseCode, intent, loginListener)
        }

        // Every request code, forwarded or not, is also passed to the base adapter.
        super.onResult(requestCode, responseCode, intent)
    }

    override fun getProfile() {
        // Without a listener, a successful reply only updates userProfileImage and userName.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        //키값이 없는 경우 콜백 전달
        if(!isProvisionalKey()) {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        //초기화되지 않은 경우 콜백 전달
        if(!isQQSdkInitialized()) {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        val context = HiveCoreInitProvider.getInitContext()

        // Built from the token of the current SDK session and kept in mUserInfo; each reply is
        // handled on the main thread.
        UserInfo(context, mTencent!!.qqToken).apply {
            mUserInfo = this
            getUserInfo(object : IUiListener {
                override fun onComplete(response: Any) {
                    mainThreadHandler.post {
                        val json = response as JSONObject
                        val ret = try {
                            // A missing or non-integer "ret" reports failure with the exception
                            // text.
                            0 == json.getInt("ret")
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                            //콜백
                            listener?.onProviderGetProfileListener(
                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                    "[ProviderQQ] Failed to upload profile. ${ex}"))
                            return@post
                        }

                        // For example,
                        // {"ret":0,"figureurl":"a","figureurl_qq_2":"u","nickname":"n"} sets the
                        // image to "u" and the name to "n", then the base getProfile delivers the
                        // result; a missing figureurl_qq_2 or nickname gives a JSONException
                        // failure.
                        if (ret && json.has("figureurl")) {
                            try {
                                userProfileImage = json.getString("figureurl_qq_2")
                                userName = json.getString("nickname")
                                super@AuthV4ProviderQQ.getProfile(listener)
                            } catch (ex: JSONException) {
                                ex.printStackTrace()
                                //콜백
                                listener?.onProviderGetProfileListener(
                                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                        ex.toString()))
                            }
                        }else{
                            // For {"ret":1,"msg":"x"} the callback gets "x"; without "msg" it gets
                            // the exception text.
                            val msg = try {
                                json.getString("msg")
                            } catch (e: JSONException) {
                                e.toString()
                            }
                            //콜백
                            listener?.onProviderGetProfileListener(
                                ResultAPI(ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                    msg))
                        }
                    }
                }

                // Maps SDK errors to the network-error code and passes the SDK's own message
                // through.
                override fun onError(uiError: UiError) {
                    val errorMsg = "[Provider QQ] getProfile failed."
                    LoggerImpl.w(errorMsg)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(
                            ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile,
                                uiError.errorMessage))
                    }
                }

                override fun onCancel() {
                    val cancelMsg = "[Provider QQ] getProfile cancled."
                    LoggerImpl.w(cancelMsg)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(
                            ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQCancelUploadProfile,
                                cancelMsg)
                        )
                    }

                }

                // A warning is reported as a failure and reuses the cancel result code.
                override fun onWarning(code: Int) {
                    val warningMsg = "[Provider QQ] getProfile warning."
                    LoggerImpl.w(warningMsg)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(
                            ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQCancelUploadProfile,
                                warningMsg))
                    }
                }
            })
        }
    }

    //QQ 친구리스트 API 지원 하지않음.
    override fun getFriends(listener: ProviderFriendsListener) {
        // Always fails with NOT_SUPPORTED and a null friends list, delivered on the main thread.
        val msg = "[getFriends] QQ is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    msg),
                null
            )
        }
    }

    /**
     * If an earlier initialize failed, each later call tries it again.
     */
    private fun isQQSdkInitialized(): Boolean {
        var initialize = mTencent != null
        if(!initialize) {
            initialize = initialize()
        }

        return initialize
    }
}
