/*
 * Shared string keys for values kept through Property, grouped into auth, referrer and push.
 * Auth_DID and AuthV4_DID are linked, because Property.getValue reads AuthV4_DID when Auth_DID is
 * requested from the SDK file after setup.
 */
package com.galvivo.base

object PropertyKeys {

    /**
     * auth
     */
    const val Auth_DID = "auth.did" // 루트 did
    const val Auth_ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val AuthV4_DID = "authv4.did" // V4에서 사용하는 did
    const val AuthV4_HIVE_SESSION = "authv4.hive_session" // V4 hive session key

    /**
     * Referrer
     */
    const val INSTALL_REFERRER = "auth.referrer"
    const val IS_SENT_REFERRER = "auth.is_sent_referrer"
    const val IS_SENT_REFERRER_TO_THIRD_PARTY = "auth.is_sent_referrer_to_third_party"
    const val DEFERRED_DEEPLINK_INFO = "deferred_deeplink_info"

    /**
     * Push
     */
    const val Push_REGID_FCM = "push.regid_fcm"
}
