package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * Base of every AuthV4 provider (Hive, Facebook, Google, QQ, Weibo, WeChat, Apple, ...). Creating
 * an instance registers it in providerMap under its type, replacing an earlier one, so it hears
 * the Activity lifecycle from then on.
 */
abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) {
    // 프로바이더 정보 (타입, 유저 아이디, 앱 아이디)
    val myProviderInfo: AuthV4.ProviderInfo = AuthV4.ProviderInfo(idpType)

    // 로그인 여부
    open var isLogIn: Boolean = false
        /**
         * Only code in this module can set it; other modules can only read it.
         */
        internal set

    // 프로바이더 유저 토큰 (서버 로그인에 idp_token 으로 전달)
    open var userToken: String? = null

    val userId: String
        get() = myProviderInfo.providerUserId

    // getProfile 이 채우는 프로필 (서버에 업로드)
    var userName: String? = null
    var userProfileImage: String? = null

    /**
     * This provider's entry of the "providers" object in hive_config, matched to the type's value
     * without regard to case; empty when there is none. Read once on first access.
     */
    protected val providerJsonObject: JSONObject by lazy {
        // No hive_config providers, no matching key, or a matching value that is not an object all
        // give an empty JSONObject. When keys differ only in case, the first one iterated wins.
        HiveLifecycle.getHiveConfigProviders()?.let { providers ->
            providers.keys().asSequence().firstOrNull { it.equals(idpType.value, ignoreCase = true) }
                ?.let { providers.optJSONObject(it) }
        } ?: JSONObject()
    }

    /**
     * Null until HiveCoreInitProvider has its init context.
     */
    protected val applicationContext: Context?
        get() = if (HiveCoreInitProvider.isInitContextInitialized()) HiveCoreInitProvider.initContext.applicationContext else null

    init {
        // Runs before any subclass initializer, so the map holds this instance while the
        // subclass's own properties are still unset. A later instance of the same type replaces
        // it, and the earlier one then stops hearing lifecycle calls.
        providerMap[idpType] = this
    }

    /**
     * @brief Provider 로그인 콜백 리스너
     */
    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    /**
     * @brief Provider 로그아웃 콜백 리스너
     */
    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    /**
     * @brief 프로바이더 친구 목록 요청에 대한 콜백 인터페이스
     */
    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, friends: List<String>?)
    }

    /**
     * @brief 프로바이더 프로필 요청에 대한 콜백 인터페이스 (userName, userProfileImage 가 채워진다)
     */
    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    abstract fun login(listener: ProviderLoginListener)

    abstract fun logout(listener: ProviderLogoutListener)

    abstract fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    abstract fun getProfile()

    /**
     * Providers fill userName and userProfileImage and then call this, which reports success on
     * the main thread.
     */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        // Always posted, even from the main thread, so the listener runs after this call returns.
        // A null listener means nothing happens.
        mainThreadHandler.post { listener?.onProviderGetProfileListener(ResultAPI()) }
    }

    abstract fun getFriends(listener: ProviderFriendsListener)

    /**
     * True when the keys the provider needs (app ids, client ids) are configured.
     */
    abstract fun isProvisionalKey(): Boolean

    open fun executeRecaptcha(listener: (Int, String?) -> Unit) {
        // Unlike getProfile, this default answers at once on the calling thread.
        listener(ResultAPI.NOT_SUPPORTED, null)
    }

    /**
     * @brief Provider 상태가 변경되면 setProviderChangedListener 의 리스너에 콜백
     */
    protected fun notifyChangedProviderInfo(providerInfo: AuthV4.ProviderInfo = myProviderInfo) {
        // Does nothing while no provider-check listener is set; the result passed is always a
        // success ResultAPI.
        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
    }

    /**
     * @brief Provider 상태 체크 리스너가 설정되어 있는지 여부
     */
    protected val isSetCheckProviderListener: Boolean
        get() = AuthV4Impl.checkProviderListener != null

    // Activity lifecycle, forwarded by the statics below
    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onStop() {}
    open fun onDestroy() {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    open fun onNewIntent(intent: Intent?) {}

    companion object {
        // 인증 Provider 구현 인스턴스 map
        private val providerMap = HashMap<AuthV4.ProviderType, AuthV4ProviderAdapter>()
        // 별도 모듈(Google, Facebook)의 Provider, 그 모듈의 InitProvider 가 등록한다
        private val extProviderMap = HashMap<AuthV4.ProviderType, AuthV4ProviderAdapter>()

        // Provider complete 콜백용
        @JvmStatic
        val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * GOOGLE and FACEBOOK give the provider their module's InitProvider registered through
         * setExtAuthV4Provider, else the built-in one; GUEST, AUTO, CUSTOM and the types without a
         * provider give null.
         */
        @JvmStatic
        fun getInstance(providerType: AuthV4.ProviderType?): AuthV4ProviderAdapter? = when (providerType) {
            AuthV4.ProviderType.HIVE -> AuthV4ProviderHive
            AuthV4.ProviderType.QQ -> AuthV4ProviderQQ
            AuthV4.ProviderType.WECHAT -> AuthV4ProviderWeChat
            AuthV4.ProviderType.WEIBO -> AuthV4ProviderWeibo
            AuthV4.ProviderType.APPLE -> AuthV4ProviderApple
            AuthV4.ProviderType.SIGNIN_APPLE -> AuthV4ProviderSignInApple
            AuthV4.ProviderType.TWITTER -> AuthV4ProviderTwitter
            // A provider registered by the separate module takes precedence over the built-in one.
            AuthV4.ProviderType.GOOGLE -> extProviderMap[providerType] ?: AuthV4ProviderGoogle
            AuthV4.ProviderType.FACEBOOK -> extProviderMap[providerType] ?: AuthV4ProviderFacebook
            else -> null
        }

        // A second call for the same type replaces the earlier provider.
        @JvmStatic
        fun setExtAuthV4Provider(providerType: AuthV4.ProviderType, provider: AuthV4ProviderAdapter) {
            extProviderMap[providerType] = provider
        }

        /**
         * Logs out of every type that has a provider, creating the ones not yet made. The results
         * are not awaited: success is posted at once.
         */
        fun allLogout(listener: ProviderLogoutListener?) {
            try {
                // Going through getInstance for every type creates and registers providers never
                // used before, so they are logged out too. Each logout's own result is dropped.
                for (type in AuthV4.ProviderType.values()) {
                    getInstance(type)?.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {}
                    })
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AuthV4ProviderAdapter all logout exception: $e")
            }
            // Reached even when an exception stopped the loop part-way, so the listener always
            // hears success.
            toMainThread(ResultAPI(), listener)
        }

        @JvmStatic
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Iterates a copy: a provider first created inside one of these callbacks adds itself
            // to providerMap, and changing the live map mid-iteration would throw.
            for (provider in providerMap.values.toList()) provider.onCreate(activity, savedInstanceState)
        }

        @JvmStatic
        fun onActivityResumed(activity: Activity) {
            for (provider in providerMap.values.toList()) provider.onResume()
        }

        @JvmStatic
        fun onActivitySaveInstanceState(outState: Bundle?) {
            for (provider in providerMap.values.toList()) provider.onSaveInstanceState(outState)
        }

        @JvmStatic
        fun onActivityStarted() {
            for (provider in providerMap.values.toList()) provider.onStart()
        }

        @JvmStatic
        fun onActivityStopped() {
            for (provider in providerMap.values.toList()) provider.onStop()
        }

        @JvmStatic
        fun onActivityDestroyed() {
            for (provider in providerMap.values.toList()) provider.onDestroy()
        }

        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            for (provider in providerMap.values.toList()) provider.onResult(requestCode, resultCode, data)
        }

        @JvmStatic
        fun onActivityNewIntent(intent: Intent?) {
            for (provider in providerMap.values.toList()) provider.onNewIntent(intent)
        }

        /**
         * @brief 프로바이더 결과를 핸들러로 메인스레드로 전달 (항상 post 되므로 호출 뒤에 불린다)
         */
        @JvmStatic
        fun toMainThread(result: ResultAPI, listener: ProviderLoginListener?) {
            mainThreadHandler.post { listener?.onProviderLoginListener(result) }
        }

        @JvmStatic
        fun toMainThread(result: ResultAPI, listener: ProviderLogoutListener?) {
            mainThreadHandler.post { listener?.onProviderLogoutListener(result) }
        }
    }
}
