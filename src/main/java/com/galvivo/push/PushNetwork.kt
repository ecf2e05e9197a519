/*
 * Builds and sends push-related server requests: fetching sender IDs, registering the device push
 * token, reporting notification opens, and the deprecated agreement lookup. Each method creates a
 * typed Protocol and fills its parameters from configuration, stored properties, the current
 * account or the incoming bundle. It then calls request and passes the response to the caller's
 * callback. Errors while building parameters are logged as warnings rather than thrown, so the
 * request still goes out with whatever was set before the failure. Only tokens can decline to
 * send, returning false when it has no token or no account identifier.
 */
package com.galvivo.push

import android.os.Bundle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

object PushNetwork {

    /**
     * Requests the sender IDs registered for this app id; the callback gets both the raw response
     * and its sender ID list, which may be null. If setting the app id throws, the request is
     * still sent without it.
     */
    fun senderId(callback: (protocol: SenderId, senderIds: ArrayList<String>?) -> Unit) {
        val protocol = Protocol<SenderId>()

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e")
        }

        protocol.request { response ->
            callback(response, response.response.senderIds)
        }
    }

    /**
     * Registers the current push token for remotePushType with the server. Returns false without
     * sending when the stored token is blank or the account has no vid, uid or did. Otherwise it
     * returns true once the request is issued; the outcome arrives only through the callback.
     */
    fun tokens(
        hiveAccount: HiveLifecycle.HiveAccount?,
        remotePush: Push.RemotePush?,
        remotePushType: PushImpl.RemotePushType,
        logMessage: String,
        callback: (protocol: Tokens) -> Unit
    ): Boolean {
        val protocol = Protocol<Tokens>()

        try {
            val context = Configuration.context
            // A null hiveAccount falls back to the lifecycle's current account.
            val account = hiveAccount ?: HiveLifecycle.account
            // With no RemotePush given, the agreement flags come from stored properties,
            // defaulting to "false". parseBoolean yields true only for "true" in any case, so a
            // missing or malformed value means not agreed.
            val push = remotePush ?: Push.RemotePush(
                java.lang.Boolean.parseBoolean(
                    Property.INSTANCE.getValue(
                        PushKeys.IS_AGREE_NOTICE,
                        false.toString()
                    )
                ),
                java.lang.Boolean.parseBoolean(
                    Property.INSTANCE.getValue(
                        PushKeys.IS_AGREE_NIGHT,
                        false.toString()
                    )
                )
            )

            var market: String? = null
            var token: String? = null
            var senderIds: JSONArray? = null

            // Each supported type picks a market name and reads its own stored registration id.
            // Any other type leaves token null, which makes the blank check below return false.
            when (remotePushType) {
                PushImpl.RemotePushType.FCM -> {
                    market = "google"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    // Only FCM sends sender IDs; if loadSenderIDs returns null, senderIds stays
                    // null.
                    senderIds = PushConfig.loadSenderIDs(context)?.let { senders ->
                        JSONArray().also { jsonArray ->
                            for (senderId in senders) {
                                jsonArray.put(senderId)
                            }
                        }
                    }
                }
                PushImpl.RemotePushType.ADM -> {
                    market = "amazon"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                }
                PushImpl.RemotePushType.FA2U -> {
                    market = "facebook"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK)
                }
                else -> {}
            }

            if (token.isNullOrBlank()) {
                LoggerImpl.w(
                    Push.TAG,
                    "[PushNetwork.tokens] Push ($remotePushType) regId is empty."
                )
                return false
            }

            val device = JSONObject().apply {
                try {
                    put(HiveKeys.KEY_country, Android.getCountry())
                    put(HiveKeys.KEY_language, Android.getLanguage())
                    put(HiveKeys.KEY_model, Android.getDeviceModel())
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e")
                }
            }

            val identifier = JSONObject().apply {
                try {
                    // The same vid goes under vid for type "v1" and under playerId for "v4"; any
                    // other vidType sends no vid field.
                    if ("v1" == account.vidType) {
                        put(HiveKeys.KEY_vid, account.vid)
                    } else if ("v4" == account.vidType) {
                        put(HiveKeys.KEY_playerId, account.vid)
                    }
                    if (!account.uid.isNullOrBlank()) {
                        put(HiveKeys.KEY_uid, account.uid)
                    }
                    if (!account.did.isNullOrBlank()) {
                        put(HiveKeys.KEY_did, account.did)
                    } else {
                        // When the account has no did, the stored DID is used and written back
                        // onto the account. The null check below and later requests then see it.
                        val did = Property.INSTANCE.getValue(AuthKeys.DID)
                        if (!did.isNullOrBlank()) {
                            put(HiveKeys.KEY_did, did)
                            account.did = did
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
                }
            }
            // Only null counts as missing here, not the JSON contents. A blank but non-null uid,
            // or a vid whose vidType is neither v1 nor v4, still lets the request proceed.
            if (account.vid == null && account.uid == null && account.did == null) {
                LoggerImpl.w(
                    Push.TAG,
                    "[PushNetwork.tokens] Push ($remotePushType) identifier is empty."
                )
                return false
            }

            val agreement = JSONObject().apply {
                try {
                    // Agreement flags are sent as 1 or 0 rather than booleans.
                    put(HiveKeys.KEY_notice, if (push.isAgreeNotice) 1 else 0)
                    put(HiveKeys.KEY_night, if (push.isAgreeNight) 1 else 0)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e")
                }
            }

            val app = JSONObject().apply {
                try {
                    put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    put(HiveKeys.KEY_version, Android.getAppVersion())
                    put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                    put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    put(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
                }
            }

            val timezone = ConfigurationImpl.getHiveTimeZone()

            val log = JSONObject().apply {
                try {
                    // Seconds since the epoch: 12_345 ms becomes 12.
                    val timestamp = System.currentTimeMillis() / 1000
                    put(HiveKeys.KEY_msg, logMessage)
                    put(HiveKeys.KEY_timestamp, timestamp)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e")
                }
            }

            protocol.setParam(HiveKeys.KEY_os, "android")
            protocol.setParam(HiveKeys.KEY_market, market)
            protocol.setParam(HiveKeys.KEY_token, token)
            // Null for ADM and FA2U, which collect no sender IDs.
            protocol.setParam(HiveKeys.KEY_senderIds, senderIds)
            protocol.setParam(HiveKeys.KEY_device, device)
            protocol.setParam(HiveKeys.KEY_identifier, identifier)
            protocol.setParam(HiveKeys.KEY_agreement, agreement)
            protocol.setParam(HiveKeys.KEY_app, app)
            protocol.setParam(HiveKeys.KEY_timezone, timezone)
            protocol.setParam(HiveKeys.KEY_log, log)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
        }

        // Runs even if a setParam call above threw partway, so the server receives only the
        // parameters set before the failure.
        protocol.request { response ->
            callback(response)
        }

        // True means only that a request was sent, not that registration succeeded.
        return true
    }

    /**
     * Reports a notification open. The bundle's "open" string is parsed as a JSON object and each
     * top-level key becomes a request parameter as is, so nested objects stay JSON values. A
     * missing "open" entry, or one that fails to parse, leads to a request with no parameters.
     */
    fun opens(data: Bundle, callback: (protocol: Opens) -> Unit) {
        val protocol = Protocol<Opens>()
        try {
            data.getString("open")?.let { open ->
                JSONObject(open).run {
                    keys().forEach { key ->
                        protocol.setParam(key, get(key))
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e")
        }
        protocol.request { response ->
            callback(response)
        }
    }

    /**
     * Deprecated lookup of the agreement state for an account. It sends the same identifier and
     * app objects that tokens builds, but has no empty-identifier check, so it always sends a
     * request.
     */
    @Deprecated("4.14.0")
    fun agreementInfo(hiveAccount: HiveLifecycle.HiveAccount?, callback: (protocol: AgreementInfo) -> Unit) {
        val protocol = Protocol<AgreementInfo>()

        val identifier = JSONObject().apply {
            try {
                // Resolved inside the try, so any failure from here on leaves identifier with only
                // the fields put so far.
                val account = hiveAccount ?: HiveLifecycle.account
                if ("v1" == account.vidType) {
                    put(HiveKeys.KEY_vid, account.vid)
                } else if ("v4" == account.vidType) {
                    put(HiveKeys.KEY_playerId, account.vid)
                }
                if (!account.uid.isNullOrBlank()) {
                    put(HiveKeys.KEY_uid, account.uid)
                }
                if (!account.did.isNullOrBlank()) {
                    put(HiveKeys.KEY_did, account.did)
                } else {
                    val did = Property.INSTANCE.getValue(AuthKeys.DID)
                    if (!did.isNullOrBlank()) {
                        put(HiveKeys.KEY_did, did)
                        // As in tokens, a did found in stored properties is written back onto the
                        // account.
                        account.did = did
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
            }
        }

        val app = JSONObject().apply {
            try {
                put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                put(HiveKeys.KEY_version, Android.getAppVersion())
                put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                put(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
            }
        }

        try {
            // These wrapped calls log failures under the agreementInfo label, while the builders
            // above reuse the tokens labels.
            protocol.setParam(HiveKeys.KEY_identifier, identifier)
            protocol.setParam(HiveKeys.KEY_app, app)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e")
        }

        protocol.request { response ->
            callback(response)
        }
    }
}
