/*
 * Defines the common base for social-network providers: each operation has a default that either
 * does nothing, returns 0, returns false or returns HUB_E_SOCIAL_NOTSUP, and a concrete provider
 * overrides the ones it handles. The companion object keeps two registries. Every entry in
 * providerMap receives the Activity lifecycle and result events forwarded by the onActivity
 * functions. externalProviderMap is filled through setExternalSocialV4Provider and read by
 * getInstance and getAddedChinaProvider, so an external provider must be registered before those
 * lookups can return it.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.DataModel
import org.json.JSONObject

/**
 * Base for one social provider. Most operations are no-op defaults returning 0, so a subclass
 * overrides only what its service supports; isConnected, serviceName and disconnect are
 * required.
 */
abstract class SocialV4ProviderAdapter(providerType: SocialV4.ProviderType) {
    val providerType: SocialV4.ProviderType

    /**
     * Default operations return the literal 0, which equals this value; the private setter keeps
     * it from being changed outside the class.
     */
    var HUB_E_SUCCESS: Int = 0
        private set
    /**
     * These codes are fixed per instance and are not used by the defaults here, apart from
     * HUB_E_SOCIAL_NOTSUP.
     */
    val HUB_E_INVALID: Int = -9
    val HUB_E_SOCIAL_REQUEST_FAIL: Int = 2003
    val HUB_E_SOCIAL_NOTSUP: Int = -101

    init {
        this.providerType = providerType
    }

    interface PostFacebookListener {
        fun onPostFacebook(resultAPI: ResultAPI)
    }

    interface SocialV4RequestListener {
        fun onComplete(resultAPI: ResultAPI, responseData: String)
    }

    interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    interface SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    interface SendMessageFacebookListener {
        fun onSendMessageFacebook(resultAPI: ResultAPI)
    }

    interface ShowInvitationDialogListener {
        fun onShowInvitationDialog(resultAPI: ResultAPI, invitedUserList: MutableList<String>?)
    }

    interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }

    /**
     * Defaults with no return value never invoke their listener, so a caller waiting for a
     * callback only gets one from a subclass that overrides the method.
     */
    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {}

    /**
     * A provider that does not override this reports 0 without calling the listener.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestPlayerId(listener: SocialV4RequestListener) {}

    /**
     * Unlike the other Int defaults, this returns -101 (HUB_E_SOCIAL_NOTSUP), so a caller can tell
     * an unsupported check apart from the 0 returned elsewhere.
     */
    open fun isAuthorized(listener: SocialV4RequestListener): Int {
        return HUB_E_SOCIAL_NOTSUP
    }

    abstract fun isConnected(): Boolean

    open fun logout(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestInvitationList(listener: SocialV4RequestListener) {}

    open fun sendBusinessModel(listener: SocialV4RequestListener) {}

    open fun setFacebookPermissions(
        jsonObject: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return 0
    }

    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {}

    open fun sharePhoto(listener: SharePhotoListener) {}

    /**
     * Boolean capability checks default to false, so a provider reports a capability only by
     * overriding the check.
     */
    open fun isRunningInCloud(): Boolean {
        return false
    }

    /**
     * The lifecycle hooks below are called from the companion's onActivity forwarders, but only
     * for providers held in providerMap.
     */
    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onStart() {}

    open fun onStop() {}

    open fun onResume() {}

    open fun onNewIntent(intent: Intent?) {}

    open fun onSaveInstanceState(outState: Bundle?) {}

    open fun onDestroy() {}

    /**
     * Receives the arguments of onActivityResult unchanged, so each provider must ignore request
     * codes that are not its own.
     */
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}

    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {}

    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun sendMessageFacebook(
        messageContents: SocialV4FacebookMessage,
        listener: SendMessageFacebookListener
    ) {
    }

    open fun showInvitationDialog(
        inviteContents: SocialV4FacebookMessage,
        listener: ShowInvitationDialogListener
    ) {
    }

    /**
     * Defaults to false, so a provider that does not track login state always reports itself as
     * logged out.
     */
    open fun isLogin(): Boolean {
        return false
    }

    open fun getPlayerName(): String {
        return ""
    }

    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {}

    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener):Int {
        return 0
    }


    open fun showCommunity(viewType: SocialV4.ViewType, listener: ShowCommunityListener) {}

    open fun isGamesV2(): Boolean {
        return false
    }

    open fun isGooglePlayServicesAvailable(): Boolean {
        return false
    }

    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {}

    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestCheckRealName(optionJsonObject: JSONObject, listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserAgree() {}

    /**
     * All fields are mutable and have defaults, so an instance can be created empty and filled in
     * field by field.
     */
    class SocialV4FacebookProfile(
        var uid: String = "",
        var email: String = "",
        var username: String = "",
        var profileImageUrl: String = ""
    ) :
        DataModel()

    interface SocialV4FacebookProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?)
    }

    class SocialV4GoogleProfile(
        var userId: String = "",
        var email: String = "",
        var displayName: String = "",
        var profileImageUrl: String = ""
    ) :
        DataModel()

    interface SocialV4GoogleProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?)
    }

    /**
     * recipients defaults to null rather than an empty array, so code that reads it must handle
     * null.
     */
    class SocialV4FacebookMessage(
        var recipients: Array<String>? = null,
        var dialogTitle: String = "",
        var message: String = "",
        var data: String = ""
    ) :
        DataModel()


    /**
     * Each concrete provider must supply these two members, because the class cannot be
     * instantiated without them.
     */
    abstract val serviceName: String
    abstract fun disconnect()

    companion object {
        // Because this is a HashMap, the forwarded lifecycle callbacks reach the providers in no
        // guaranteed order.
        val providerMap: HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter> =
            HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter>()
        // Private and written only by setExternalSocialV4Provider, so registration is the only way
        // to add an external provider.
        private val externalProviderMap: HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter> =
            HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter>()

        // Returns null for any provider type not listed in the when branches, and for a listed
        // external type that has not been registered.
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? {
            return when (providerType) {
                // HIVE and QQ resolve directly to SocialV4ProviderHive and SocialV4ProviderQQ,
                // without consulting either map.
                SocialV4.ProviderType.HIVE -> SocialV4ProviderHive
                SocialV4.ProviderType.QQ -> SocialV4ProviderQQ
                // For these six types the result depends entirely on an earlier
                // setExternalSocialV4Provider call. For example, GOOGLE returns null until a
                // GOOGLE provider is registered.
                SocialV4.ProviderType.FACEBOOK, SocialV4.ProviderType.GOOGLE, SocialV4.ProviderType.HUAWEI, SocialV4.ProviderType.OPPO, SocialV4.ProviderType.VIVO, SocialV4.ProviderType.XIAOMI ->
                    externalProviderMap[providerType]
                else -> null
            }
        }

        fun setExternalSocialV4Provider(providerType: SocialV4.ProviderType, provider: SocialV4ProviderAdapter) {
            // A second registration for the same type replaces the first, and later getInstance
            // calls return the replacement.
            externalProviderMap[providerType] = provider
        }

        // First registered China provider, checked in the order HUAWEI, OPPO, VIVO, XIAOMI.
        fun getAddedChinaProvider(): SocialV4ProviderAdapter? {
            var chinaProvider = externalProviderMap[SocialV4.ProviderType.HUAWEI]
            if(chinaProvider == null) {
                // Example: if only VIVO and XIAOMI are registered, HUAWEI and OPPO both miss, and
                // the method returns the VIVO provider.
                chinaProvider = externalProviderMap[SocialV4.ProviderType.OPPO]
            }
            if(chinaProvider == null) {
                chinaProvider = externalProviderMap[SocialV4.ProviderType.VIVO]
                // The XIAOMI lookup is nested inside the VIVO miss, which gives the same result as
                // a flat sequence of checks, because the outer block runs only while chinaProvider
                // is still null.
                if(chinaProvider == null) {
                    chinaProvider = externalProviderMap[SocialV4.ProviderType.XIAOMI]
                }
            }
            return chinaProvider
        }

        // Forwards only savedInstanceState to each provider's onCreate; the activity argument is
        // not passed on.
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            for(value in providerMap.values) {
                value.onCreate(savedInstanceState)
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            for(value in providerMap.values) {
                value.onSaveInstanceState(outState)
            }
        }

        fun onActivityStarted() {
            for(value in providerMap.values) {
                value.onStart()
            }
        }

        fun onActivityResumed(activity: Activity) {
            for(value in providerMap.values) {
                value.onResume()
            }
        }

        fun onActivityStopped() {
            for(value in providerMap.values) {
                value.onStop()
            }
        }

        fun onActivityDestroyed() {
            for(value in providerMap.values) {
                value.onDestroy()
            }
        }

        // Iterates over providerMap only, so providers that are registered solely in
        // externalProviderMap do not receive activity results through this method.
        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            for(value in providerMap.values) {
                value.onResult(requestCode, responseCode, intent)
            }
        }

        // Each provider gets the same Intent object, which may be null.
        fun onActivityNewIntent(intent: Intent?) {
            for(value in providerMap.values) {
                value.onNewIntent(intent)
            }
        }
    }
}
