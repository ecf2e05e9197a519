/*
 * Holds the current account and the SDK setup and initialization flags in one singleton, stores
 * the most recent signed-in account under a single Property key, and passes each lifecycle event
 * on to the registered listeners. Call order matters: onSetupFinished turns off standalone mode,
 * so an onInitializeFinished that runs afterwards assigns vidType "v1" rather than "v0". Sign-in
 * replaces the account, sign-out clears only the identity fields, and reset clears every field.
 */
package com.galvivo.standalone

import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import java.io.Serializable
import org.json.JSONObject

object HiveLifecycle {
    /**
     * The last signed-in account is stored in serialized form under this key; onSetupFinished and
     * onSignIn write it and onSignOut removes it.
     */
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    /**
     * Listeners are called in registration order; a listener registered twice is called twice, and
     * unregistering it removes one occurrence.
     */
    private val hiveLifecycleList = mutableListOf<HiveLifecycleListener>()

    @get:JvmName("hiveConfigProvidersProperty") @set:JvmName("hiveConfigProvidersProperty")
    var hiveConfigProviders: JSONObject? = null
    var isInitializeSdkV1 = false //SDKv1으로 init 되었는지 여부
    var isInitializeSdkV4 = false
    var isSetup = false
    var isStandAlone = true // 하이브 계정 연동의 일부로 사용하는 SDK V4 여부 판단

    @get:JvmName("accountProperty") @set:JvmName("accountProperty")
    var account: HiveAccount = HiveAccount().apply {
        vidType = "v0"
    }
        // 새 계정 객체로 교체하되, did가 없으면 비워두고 vidType이 없으면 기존 값을 유지
        set(value) {
            // Example: if the current vidType is "v4" and the incoming account has a null vidType,
            // the new object keeps "v4". The caller's object is never stored, so later changes to
            // it do not reach this account.
            val previousVidType = field.vidType
            field = HiveAccount().apply {
                vid = value.vid
                uid = value.uid
                value.did?.let { did = it }
                vidType = value.vidType ?: previousVidType
                accessToken = value.accessToken
                uidSession = value.uidSession
            }
        }

    /**
     * SDKV1 또는 SDKV4로 init 되었거나 setup이 완료되었다면 true 아니면 false
     */
    fun isSdkSetup(): Boolean = isInitializeSdkV1 || isInitializeSdkV4 || isSetup

    // Callers use both the properties and these functions.
    fun getAccount(): HiveAccount = account

    fun getHiveConfigProviders(): JSONObject? = hiveConfigProviders

    val recentHiveAccount: HiveAccount? @JvmName("recentHiveAccountProperty") get() = getRecentHiveAccount()

    /**
     * Returns null when nothing is stored, when deserialization throws, or when the result is not
     * a HiveAccount.
     */
    fun getRecentHiveAccount(): HiveAccount? {
        try {
            return Property.INSTANCE.getValue(hlcKey_recentHiveAccount)?.run {
                Android.deserialize(this) as? HiveAccount
            }
        } catch (e: Throwable) {
        }
        return null
    }

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.add(listener)
    }

    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    fun onSetupFinished(
        hiveConfigProviders: JSONObject,
        cachedAccount: HiveAccount?,
        did: String?
    ) {
        // Leaving standalone mode makes any later onInitializeFinished assign "v1" instead of
        // "v0"; this call itself sets "v4".
        this.isStandAlone = false
        this.isSetup = true
        this.hiveConfigProviders = hiveConfigProviders
        account.did = did
        account.vidType = "v4"
        // A null cachedAccount leaves the previously stored account untouched.
        cachedAccount?.let {
            Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(it))
            Property.INSTANCE.writeProperties()
        }
        for (listener in hiveLifecycleList) {
            listener.onSetupFinished()
        }
    }

    fun onInitializeFinished(hiveConfigProviders: JSONObject?, did: String?, isSdkV1: Boolean = false) {
        if(isSdkV1) {
            this.isInitializeSdkV1 = true
        } else {
            this.isInitializeSdkV4 = true
        }
        this.hiveConfigProviders = hiveConfigProviders
        account.did = did
        // Example: initializing without a prior setup gives "v0"; after onSetupFinished it gives
        // "v1", which overwrites the "v4" that setup wrote.
        account.vidType = if(isStandAlone) {
            "v0"
        } else {
            "v1"
        }
        for (listener in hiveLifecycleList) {
            listener.onInitializeFinished()
        }
    }

    fun onSignIn(hiveAccount: HiveAccount) {
        // This assignment goes through the account setter, so the held account is a copy that
        // keeps the previous vidType when the new one has none.
        this.account = hiveAccount
        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()

        for (listener in hiveLifecycleList) {
            listener.onSignIn(hiveAccount)
        }
    }

    fun onSignOut() {
        // did and vidType are kept on sign-out, unlike onReset, which clears every field.
        account.apply {
            vid = null
            uid = null
            accessToken = null
            uidSession = null
        }
        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()

        for (listener in hiveLifecycleList) {
            listener.onSignOut()
        }
    }

    fun onProcessUri(uri: String) {
        for (listener in hiveLifecycleList) {
            listener.onProcessUri(uri)
        }
    }

    fun onReset() {
        account.reset()

        for (listener in hiveLifecycleList) {
            listener.onReset()
        }
    }

    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
    }

    open class HiveAccount : DataModel(), Serializable {
        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var vidType: String? = null
        open var accessToken: String? = null
        open var uidSession: String? = null

        internal fun reset() {
            vid = null
            uid = null
            did = null
            vidType = null
            accessToken = null
            uidSession = null
        }

        companion object {
            private const val serialVersionUID: Long = 35228372852124
        }
    }
}
