package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys.KEY_Authorization
import com.prilerex.hivecore.HiveKeys.KEY_advertising_id
import com.prilerex.hivecore.HiveKeys.KEY_agreement
import com.prilerex.hivecore.HiveKeys.KEY_android_id
import com.prilerex.hivecore.HiveKeys.KEY_app_version
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_custom_auth_key
import com.prilerex.hivecore.HiveKeys.KEY_device
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_download
import com.prilerex.hivecore.HiveKeys.KEY_hive_certification_key
import com.prilerex.hivecore.HiveKeys.KEY_hive_country
import com.prilerex.hivecore.HiveKeys.KEY_idp_appid
import com.prilerex.hivecore.HiveKeys.KEY_idp_code
import com.prilerex.hivecore.HiveKeys.KEY_idp_id
import com.prilerex.hivecore.HiveKeys.KEY_idp_token
import com.prilerex.hivecore.HiveKeys.KEY_idp_user_id
import com.prilerex.hivecore.HiveKeys.KEY_language
import com.prilerex.hivecore.HiveKeys.KEY_mdn
import com.prilerex.hivecore.HiveKeys.KEY_os
import com.prilerex.hivecore.HiveKeys.KEY_os_api_level
import com.prilerex.hivecore.HiveKeys.KEY_os_version
import com.prilerex.hivecore.HiveKeys.KEY_player
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hivecore.HiveKeys.KEY_player_token
import com.prilerex.hivecore.HiveKeys.KEY_policy_type
import com.prilerex.hivecore.HiveKeys.KEY_profile_img
import com.prilerex.hivecore.HiveKeys.KEY_profile_name
import com.prilerex.hivecore.HiveKeys.KEY_redirect_uri
import com.prilerex.hivecore.HiveKeys.KEY_referrer
import com.prilerex.hivecore.HiveKeys.KEY_server_id
import com.prilerex.hivecore.HiveKeys.KEY_timestamp
import com.prilerex.hivecore.HiveKeys.KEY_timezone_offset
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.authv4.AuthIdpToken
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.authv4.TalkPlusGetToken
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetInfo
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hiveprotocol.authv4.AuthV4 as AuthV4Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * The AuthV4 requests on the hiveprotocol classes: each call fills the request from the device,
 * the saved did and agreements and the signed-in player, sends it off the calling thread and hands
 * the answer to the callback on a background thread.
 */
object AuthV4Network {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Server result codes to SDK results: 0 success, 7000-7009 invalid session, 1001 already
     * authorized, 1002 conflicting player, 2001 blacklisted user, anything else a failed answer.
     */
    fun resultOf(coreResult: Result, resultCode: Int, resultMsg: String): ResultAPI {
        // A failed transport means the server codes were never read, so it is reported as a
        // network error before resultCode is looked at.
        if (coreResult.isFailure) return ResultAPI(ResultAPI.NETWORK, Code.AuthV4NetworkError, coreResult.toString())
        return when (resultCode) {
            0 -> ResultAPI(ResultAPI.SUCCESS, Code.Success, resultMsg)
            // 2300 counts as a success; callers that test for success accept a refund user and
            // must check Code.RefundUser to tell the two apart.
            2300 -> ResultAPI(ResultAPI.SUCCESS, Code.RefundUser, resultMsg)
            in 7000..7009 -> ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4InvalidSession, resultMsg)
            1001 -> ResultAPI(ResultAPI.AUTHORIZED, Code.AuthV4AlreadyAuthorized, resultMsg)
            1002 -> ResultAPI(ResultAPI.CONFLICT_PLAYER, Code.AuthV4ConflictPlayer, resultMsg)
            2001 -> ResultAPI(ResultAPI.BLACKLIST, Code.AuthV4UserInBlacklist, resultMsg)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ServerResponseError, resultMsg)
        }
    }

    fun resultOf(response: AuthV4Request.AuthV4Response) = resultOf(response.result, response.resultCode, response.resultMsg)

    private val did: String? get() = Property.INSTANCE.getValue(AuthV4Keys.DID)

    /** The saved agreed data as a JSON array, or JSON null when nothing parses. */
    internal fun agreedData(): Any = try {
        // A missing or blank value gives null without a warning; only a value that fails to parse
        // is logged. Both end as JSONObject.NULL.
        Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.takeIf { it.isNotBlank() }?.let { JSONArray(it) }
    } catch (e: Exception) {
        LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        null
    } ?: JSONObject.NULL

    // The app and device fields most provision, auth and profile calls carry.
    private fun <T : ProtocolRequest> Protocol<T>.deviceParams(): Protocol<T> {
        setParam(KEY_appid, ConfigurationImpl.appId)
        setParam(KEY_did, did)
        setParam(KEY_os_version, Android.OSVersion)
        setParam(KEY_os_api_level, Android.OSVersionCode.toString())
        setParam(KEY_os, Platform.platform)
        setParam(KEY_device_model, Android.deviceModel)
        setParam(KEY_country, Android.country)
        return this
    }

    // The body every auth server call starts with; the player id and Authorization header only
    // when a player is signed in.
    private fun <T : AuthV4Request> Protocol<T>.common(player: AuthV4.PlayerInfo? = AuthV4Impl.playerInfo): Protocol<T> {
        deviceParams()
        // Only requests that already declare an agreement field get it, replaced with the saved
        // agreed data; other requests never gain the field.
        if (hasParam(KEY_agreement)) setParam(KEY_agreement, agreedData())
        player?.let {
            setParam(KEY_player_id, it.playerId)
            setHeader(KEY_Authorization, it.playerToken)
        }
        return this
    }

    private fun <T : ProtocolRequest> Protocol<T>.send(callback: (T) -> Unit) = request { callback(it) }

    // ---- players ----

    private fun header(response: AuthV4Request.AuthV4Response, name: String): String =
        response.header.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
            ?: throw Exception("no $name header")

    /**
     * A signed-in player from data.player_id, the Authorization header and the provider in data
     * (plus the extra "list" entries that are not GUEST or AUTO). Names of providers outside
     * ProviderType go to customProviderInfoData. null when the answer lacks any of them.
     */
    internal fun playerOf(response: AuthV4Request.AuthV4Response, data: JSONObject?, withProvider: Boolean): AuthV4.PlayerInfo? = try {
        data ?: throw Exception("no data")
        AuthV4.PlayerInfo().apply {
            playerId = data.getLong("player_id")
            // The header name is matched without regard to case. A missing header throws, so the
            // whole player becomes null rather than a player without a token.
            playerToken = header(response, "Authorization")
            did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
            if (withProvider) {
                // The main provider skips the filters the list entries get, so a blank or "-1"
                // user id is kept for it. getString throws when idp_id or idp_user_id is missing,
                // which drops the player.
                addProvider(this, data.getString("idp_id"), data.getString("idp_user_id"), true)
                data.optJSONArray("list")?.let { list ->
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        addProvider(this, item.optString("idp_id"), item.optString("idp_user_id"), false)
                    }
                }
            }
        }
    } catch (e: Exception) {
        LoggerImpl.w(AuthV4.TAG, "invalid player data: $e\n$response")
        null
    }

    private fun addProvider(player: AuthV4.PlayerInfo, idp: String, uid: String, isMain: Boolean) {
        val type = AuthV4.ProviderType.getProviderType(idp)
        // List entries (isMain false) are skipped for GUEST, AUTO, a blank user id or "-1". The
        // main entry skips this check but is still not stored when it is GUEST or AUTO.
        if (!isMain && (type == AuthV4.ProviderType.GUEST || type == AuthV4.ProviderType.AUTO || uid.isBlank() || uid == "-1")) return
        when (type) {
            // Unknown and CUSTOM providers are keyed by their raw name; a repeated name overwrites
            // the earlier entry.
            null, AuthV4.ProviderType.CUSTOM -> if (idp.isNotBlank()) player.customProviderInfoData[idp] = AuthV4.ProviderInfo(idp, uid)
            AuthV4.ProviderType.GUEST, AuthV4.ProviderType.AUTO -> {}
            else -> player.providerInfoData[type] = AuthV4.ProviderInfo(type, uid)
        }
    }

    /**
     * The saved player with the providers the server lists for it (entries of other players,
     * GUEST, AUTO and empty or "-1" ids are skipped). An unreadable saved player is cleared.
     */
    internal fun savedPlayerWithProviders(data: JSONArray?): AuthV4.PlayerInfo? {
        // An unreadable saved player is wiped and written out at once, so the next read does not
        // fail the same way.
        val player = AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if (player == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            return null
        }
        // With no server list the saved providers are kept as they are.
        data ?: return player
        // Only providerInfoData is replaced, so providers absent from the list are dropped.
        // customProviderInfoData is left as saved and the list adds to it.
        player.providerInfoData = HashMap()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            // optLong gives 0 for a missing player_id, so such entries never match a signed-in
            // player.
            if (item.optLong("player_id") != player.playerId) continue
            addProvider(player, item.optString("idp_id"), item.optString("idp_user_id"), false)
        }
        return player
    }

    /**
     * No player is sent. The server decides from the device fields and did alone.
     */
    fun signIn(callback: (SignIn) -> Unit) = Protocol<SignIn>().common(null).send(callback)

    fun signInPlayer(player: AuthV4.PlayerInfo, callback: (SignInPlayer) -> Unit) = Protocol<SignInPlayer>().common(player).send(callback)

    fun signInIdp(provider: com.galvivo.authv4.provider.AuthV4ProviderAdapter, callback: (SignInIdp) -> Unit) =
        Protocol<SignInIdp>().common(null).apply {
            setParam(KEY_idp_id, provider.idpType.value)
            setParam(KEY_idp_user_id, provider.userId)
            setParam(KEY_idp_token, provider.userToken)
            setParam(KEY_idp_appid, provider.myProviderInfo.providerAppId)
        }.send(callback)

    fun customAuthSignInIdp(authKey: String, callback: (CustomAuthSignInIdp) -> Unit) =
        Protocol<CustomAuthSignInIdp>().common(null).apply { setParam(KEY_custom_auth_key, authKey) }.send(callback)

    fun connect(provider: com.galvivo.authv4.provider.AuthV4ProviderAdapter, callback: (Connect) -> Unit) =
        Protocol<Connect>().common().apply {
            setParam(KEY_idp_id, provider.idpType.value)
            setParam(KEY_idp_user_id, provider.userId)
            setParam(KEY_idp_token, provider.userToken)
            setParam(KEY_idp_appid, provider.myProviderInfo.providerAppId)
        }.send(callback)

    fun disconnect(providerInfo: AuthV4.ProviderInfo, callback: (Disconnect) -> Unit) =
        Protocol<Disconnect>().common().apply {
            setParam(KEY_idp_id, providerInfo.providerName)
            setParam(KEY_idp_user_id, providerInfo.providerUserId)
            setParam(KEY_idp_appid, providerInfo.providerAppId)
        }.send(callback)

    /** Binds the conflicting player's provider to the current player; "player" names the other side. */
    fun selectIdp(conflictProviderInfo: AuthV4.ProviderInfo, conflictPlayerId: Long, callback: (SelectIdp) -> Unit) =
        Protocol<SelectIdp>().common().apply {
            setParam(KEY_idp_id, conflictProviderInfo.providerName)
            setParam(KEY_idp_user_id, conflictProviderInfo.providerUserId)
            // The other player's side is sent as one nested JSON object, apart from the flat idp
            // fields.
            setParam(KEY_player, JSONObject().put("player_id", conflictPlayerId)
                .put("idp_id", conflictProviderInfo.providerName).put("idp_user_id", conflictProviderInfo.providerUserId))
        }.send(callback)

    fun idp(callback: (Idp) -> Unit) = Protocol<Idp>().common(null).send(callback)

    fun blacklist(callback: (Blacklist) -> Unit) = Protocol<Blacklist>().common().send(callback)

    /** Provider user ids (comma separated) to the players that own them. */
    fun getIdpUid(providerType: AuthV4.ProviderType, providerUserIds: String, callback: (GetIdpUid, HashMap<String, Long>) -> Unit) =
        Protocol<GetIdpUid>().common().apply {
            setParam(KEY_idp_id, providerType.value)
            // All ids travel in one string, e.g. "a,b,c". The answer maps each id back to its
            // player.
            setParam(KEY_idp_user_id, providerUserIds)
        }.send { protocol ->
            val map = HashMap<String, Long>()
            protocol.response.data?.let { data ->
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i) ?: continue
                    // Entries lacking either key are skipped, and a repeated idp_user_id keeps the
                    // last player. The map is empty on a failed answer, so the caller must check
                    // the protocol's result.
                    if (item.has("idp_user_id") && item.has("player_id")) map[item.optString("idp_user_id")] = item.optLong("player_id")
                }
            }
            callback(protocol, map)
        }

    fun getPolicy(player: AuthV4.PlayerInfo, policyType: String, callback: (GetPolicy) -> Unit) =
        Protocol<GetPolicy>().apply {
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_player_id, player.playerId)
            setParam(KEY_policy_type, policyType)
            setHeader(KEY_Authorization, player.playerToken)
        }.send(callback)

    fun talkPlusGetToken(player: AuthV4.PlayerInfo, callback: (TalkPlusGetToken) -> Unit) =
        Protocol<TalkPlusGetToken>().apply {
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_did, did)
            setParam(KEY_player_id, player.playerId)
            setHeader(KEY_Authorization, player.playerToken)
        }.send(callback)

    /**
     * Trades an authorization code (Sign in with Apple) for the provider's user id and token; both
     * are "" when the answer lacks them.
     */
    fun getAuthIdpToken(idpType: AuthV4.ProviderType, code: String, redirectUri: String, callback: (ResultAPI, String, String) -> Unit) =
        Protocol<AuthIdpToken>().common(null).apply {
            setParam(KEY_idp_id, idpType.value)
            setParam(KEY_idp_code, code)
            setParam(KEY_redirect_uri, redirectUri)
        }.send { protocol ->
            val data = protocol.response.data
            callback(resultOf(protocol.response), data?.optString("idp_user_id") ?: "", data?.optString("idp_token") ?: "")
        }

    // ---- membership / profile ----

    fun getSession(player: AuthV4.PlayerInfo, callback: (GetSession) -> Unit) =
        Protocol<GetSession>().apply {
            // Here the token goes in the body as player_token, not in the Authorization header.
            deviceParams()
            setParam(KEY_player_id, player.playerId)
            setParam(KEY_player_token, player.playerToken)
        }.send(callback)

    /** The profiles of the given players; null on a failed answer. */
    fun getPlayer(playerIdList: List<Long>, callback: (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit) =
        Protocol<GetPlayer>().apply {
            setParam(KEY_appid, ConfigurationImpl.appId)
            // The ids go as a JSON array, e.g. [12, 34].
            setParam(KEY_player_id, JSONArray(playerIdList))
        }.send { protocol ->
            val response = protocol.response
            val result = resultOf(response.result, response.resultCode, response.resultMsg)
            // The list is null unless the answer succeeded and has data; the result is passed
            // either way.
            val list = response.data?.takeIf { response.isSuccess }?.let { data ->
                ArrayList<AuthV4.ProfileInfo>().apply {
                    for (i in 0 until data.length()) {
                        val item = data.optJSONObject(i) ?: continue
                        // A missing player_id becomes 0 and missing names become "".
                        add(AuthV4.ProfileInfo(item.optLong("player_id"), item.optString("profile_name"), item.optString("profile_img")))
                    }
                }
            }
            callback(result, list)
        }

    fun upload(player: AuthV4.PlayerInfo, providerType: AuthV4.ProviderType, profileImageUrl: String?, profileName: String?, callback: (ResultAPI) -> Unit) =
        Protocol<Upload>().apply {
            deviceParams()
            setParam(KEY_player_id, player.playerId)
            setParam(KEY_idp_id, providerType.value)
            setParam(KEY_profile_img, profileImageUrl)
            setParam(KEY_profile_name, profileName)
            setHeader(KEY_Authorization, player.playerToken)
        }.send { callback(resultOf(it.response.result, it.response.resultCode, it.response.resultMsg)) }

    // ---- provision ----

    private fun timeParams(protocol: Protocol<*>) {
        // The offset is in milliseconds and includes daylight saving at this instant. For UTC+9,
        // 32,400,000 ms gives timezone_offset 32400 and a timestamp 32400 seconds ahead of UTC.
        val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
        // Local wall-clock seconds (UTC plus the zone offset) and the offset in seconds.
        protocol.setParam(KEY_timestamp, (System.currentTimeMillis() + offset) / 1000)
        protocol.setParam(KEY_timezone_offset, offset / 1000)
    }

    fun provisionDownload(callback: (AddDownload) -> Unit) =
        Protocol<AddDownload>().apply {
            retryNetwork = false
            deviceParams()
            setParam(KEY_app_version, Android.appVersion)
            setParam(KEY_language, Android.language)
            // The stored referrer may be null; it is passed as is.
            setParam(KEY_referrer, Property.INSTANCE.getValue("auth.referrer"))
            setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
        }.send(callback)

    fun provisionGet(callback: (GetInfo) -> Unit) =
        Protocol<GetInfo>().apply {
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_app_version, Android.appVersion)
            setParam(KEY_advertising_id, Android.advertisingId)
            setParam(KEY_android_id, Android.androidId)
            setParam(KEY_country, Android.country)
            setParam(KEY_language, Android.language)
            setParam(KEY_did, did)
            setParam(KEY_mdn, Android.mobileDeviceNumber)
            setParam(KEY_agreement, agreedData())
            setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            timeParams(this)
        }.send(callback)

    /**
     * provision/addset-info: device and download data when they changed since the last send and
     * isSendAgreement is false; the agreed data only with isSendAgreement, when not yet sent for
     * this player. So one call never carries both kinds.
     */
    fun provisionSet(isSendAgreement: Boolean, callback: (AddSetInfo) -> Unit) {
        // Everything, including the Verifier checks and property reads, runs on a new thread. The
        // callback comes from send, not from this thread.
        Thread {
            val player = AuthV4Impl.playerInfo
            // With isSendAgreement both change flags are forced false, so device and download are
            // sent as JSON null.
            val isDeviceChanged = AuthV4Verifier.checkDeviceChanged() && !isSendAgreement
            val isDownloadChanged = AuthV4Verifier.checkDownload(false) && !isSendAgreement
            // A missing, blank or unparsable sent list counts as empty, so the agreement is
            // treated as not yet sent for anyone.
            val sentPlayers = try {
                JSONObject(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST).orEmpty().ifBlank { "{}" })
            } catch (e: Exception) {
                JSONObject()
            }
            val isAgreementChanged = isSendAgreement && Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT) != "true" &&
                    !sentPlayers.has((player?.playerId ?: 0L).toString())
            // An api level that does not parse, or is 0, is sent as JSON null.
            val apiLevel = AuthV4Verifier.osApiLevel?.toIntOrNull()?.takeIf { it != 0 } ?: JSONObject.NULL
            // Unchanged data is still sent, as JSON null, so the field is always present.
            val device = if (!isDeviceChanged) JSONObject.NULL else JSONObject().apply {
                put("app_version", AuthV4Verifier.curVersion ?: JSONObject.NULL)
                put("country", AuthV4Verifier.country ?: JSONObject.NULL)
                put("language", AuthV4Verifier.language ?: JSONObject.NULL)
                put("game_language", AuthV4Verifier.gameLanguage ?: JSONObject.NULL)
                put("device_model", AuthV4Verifier.deviceModel ?: JSONObject.NULL)
                put("os_version", AuthV4Verifier.osVersion ?: JSONObject.NULL)
                put("os_api_level", apiLevel)
                put("is_hack", AuthV4Verifier.isRooting ?: JSONObject.NULL)
                put("emulator", AuthV4Verifier.emulator ?: JSONObject.NULL)
                put("advertising_id", AuthV4Verifier.advertisingId ?: JSONObject.NULL)
                put("android_id", AuthV4Verifier.androidId ?: JSONObject.NULL)
                put("mdn", AuthV4Verifier.mdn ?: JSONObject.NULL)
                put("zone", AuthV4Verifier.zone ?: JSONObject.NULL)
                put("did", AuthV4Verifier.did ?: JSONObject.NULL)
            }
            val download = if (!isDownloadChanged) JSONObject.NULL else JSONObject().apply {
                put("app_version", AuthV4Verifier.curVersion ?: JSONObject.NULL)
                put("os", Platform.platform)
                put("os_version", AuthV4Verifier.osVersion ?: JSONObject.NULL)
                put("os_api_level", apiLevel)
                put("device_model", AuthV4Verifier.deviceModel ?: JSONObject.NULL)
                put("country", AuthV4Verifier.country ?: JSONObject.NULL)
                put("device_country", AuthV4Verifier.country ?: JSONObject.NULL)
                put("language", AuthV4Verifier.language ?: JSONObject.NULL)
                put("game_language", AuthV4Verifier.gameLanguage ?: JSONObject.NULL)
                put("referrer", Property.INSTANCE.getValue("auth.referrer") ?: JSONObject.NULL)
                put("advertising_id", AuthV4Verifier.advertisingId ?: JSONObject.NULL)
                put("android_id", AuthV4Verifier.androidId ?: JSONObject.NULL)
                put("mdn", AuthV4Verifier.mdn ?: JSONObject.NULL)
                put("is_hack", AuthV4Verifier.isRooting ?: JSONObject.NULL)
                put("emulator", AuthV4Verifier.emulator ?: JSONObject.NULL)
            }
            Protocol<AddSetInfo>().apply {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_did, did)
                // With no signed-in player the player id is left out entirely.
                player?.let { setParam(KEY_player_id, it.playerId) }
                setParam(KEY_country, Android.country)
                setParam(KEY_language, Android.language)
                setParam(KEY_device, device)
                setParam(KEY_download, download)
                // Without a change the agreement is sent as JSON null. This call does not mark it
                // as sent.
                setParam(KEY_agreement, if (isAgreementChanged) agreedData() else JSONObject.NULL)
                setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            }.send(callback)
        }.start()
    }

    fun provisionMaintenance(callback: (GetMaintenance) -> Unit) =
        Protocol<GetMaintenance>().apply {
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_did, did)
            setParam(KEY_server_id, ConfigurationImpl.serverId)
            setParam(KEY_language, Android.language)
            setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
            setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            timeParams(this)
        }.send(callback)

    /** Maintenance notices; a missing or unknown action becomes DONE, a missing time 0. */
    fun maintenanceList(array: JSONArray?): ArrayList<AuthV4.AuthV4MaintenanceInfo> = ArrayList<AuthV4.AuthV4MaintenanceInfo>().apply {
        // A null array gives an empty list, never null.
        array ?: return@apply
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // A missing action defaults to DONE's value and an unknown one maps to DONE. A missing
            // remaining_time becomes 0 and missing strings become "".
            add(AuthV4.AuthV4MaintenanceInfo(item.optString("title"), item.optString("message"), item.optString("button"),
                AuthV4.AuthV4MaintenanceActionType.findValue(item.optInt("action", AuthV4.AuthV4MaintenanceActionType.DONE.value)) ?: AuthV4.AuthV4MaintenanceActionType.DONE,
                item.optString("url"), item.optInt("remaining_time"), item.optString("start_date"), item.optString("end_date")))
        }
    }

    object Provision {
        fun getMetadataInitInteraction(callback: (ResultAPI, MetadataInitInteraction) -> Unit) =
            Protocol<MetadataInitInteraction>().apply {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_app_version, Android.appVersion)
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.country)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                timeParams(this)
            }.send { protocol ->
                val response = protocol.response
                callback(resultOf(response.result, response.resultCode, response.resultMsg), protocol)
            }
    }

    // ---- blacklist ----

    /**
     * The blacklist entry of an answer as maintenance info: the remaining-time message is appended
     * to the message only when no remaining time is given. null when the answer carries none.
     */
    fun blacklistInfo(response: AuthV4Request.AuthV4Response): AuthV4Impl.AuthV4MaintenanceInfoInternal? {
        // setBlacklistData reports whether the answer carries blacklist data; without it there is
        // no notice.
        if (!response.setBlacklistData()) return null
        // -1 means no remaining time is given, so the remaining-time text is appended instead,
        // e.g. "Blocked" + "\n\n" + "Ends in 3 days".
        val message = if (response.remainingTime == -1 && response.remainingTimeMsg.isNotBlank())
            "${response.blockMsg}\n\n${response.remainingTimeMsg}" else response.blockMsg
        return AuthV4Impl.AuthV4MaintenanceInfoInternal(response.blockTitle, message, response.blockButton,
            AuthV4.AuthV4MaintenanceActionType.findValue(response.blockAction) ?: AuthV4.AuthV4MaintenanceActionType.EXIT,
            response.blockUrl, response.remainingTime, response.blockCustomerButton, response.blockCustomerLink,
            response.blockHtmlMsg, AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST)
    }

    /**
     * For a blacklisted user (2001) or, with always, for any answer carrying blacklist data: shows
     * the blacklist notice and reports once it closes. Otherwise reports at once with no info.
     */
    fun showBlacklistDialog(response: AuthV4Request.AuthV4Response, always: Boolean = false, listener: AuthV4.AuthV4MaintenanceListener) {
        val result = resultOf(response)
        // Without always, only code 2001 shows the notice. Other answers report at once even when
        // they carry blacklist data.
        val info = if (always || result.code == Code.AuthV4UserInBlacklist) blacklistInfo(response) else null
        if (info == null) {
            listener.onAuthV4Maintenance(result, null)
            return
        }
        // A notice closed with DONE gives null here, so the original server result is reported.
        showMaintenanceDialogs(arrayListOf(info)) { exitResult ->
            listener.onAuthV4Maintenance(exitResult ?: result, arrayListOf(info))
        }
    }

    /**
     * Shows the notices one after another on the main thread. onDone gets null once the last one
     * closes with DONE, or the _DoExit result when one closes with another action and exit events
     * are on (without them the app is finished by the dialog).
     */
    fun showMaintenanceDialogs(infos: List<AuthV4.AuthV4MaintenanceInfo>, index: Int = 0, onDone: (ResultAPI?) -> Unit) {
        // Past the last notice, or with an empty list, onDone runs right away on the calling
        // thread.
        if (index >= infos.size) {
            onDone(null)
            return
        }
        // Dialogs are built on the main looper. Each next notice is posted only after the previous
        // one is dismissed.
        mainHandler.post {
            try {
                val activity: Activity = HiveActivity.recentActivity
                val listener = object : MaintenanceDialog.OnDismissListener {
                    // A plain dismiss moves on to the next notice.
                    override fun onDismiss(dialog: DialogInterface?) = showMaintenanceDialogs(infos, index + 1, onDone)
                    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: com.galvivo.Auth.AuthMaintenanceActionType) {
                        // A button action ends the chain: later notices are not shown and onDone
                        // gets the _DoExit code.
                        onDone(when (buttonAction) {
                            com.galvivo.Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.CANCELED, Code.AuthV4MaintenanceTimeover_DoExit)
                            com.galvivo.Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.CANCELED, Code.AuthV4MaintenanceActionOpenURL_DoExit)
                            com.galvivo.Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.CANCELED, Code.AuthV4MaintenanceActionExit_DoExit)
                            else -> ResultAPI(ResultAPI.CANCELED, Code.AuthV4MaintenanceActionDefault_DoExit)
                        })
                    }
                }
                // The cast picks the MaintenanceDialog constructor that takes the internal info
                // type (a blacklist notice). Merging the branches would call the plain one.
                val info = infos[index]
                (if (info is AuthV4Impl.AuthV4MaintenanceInfoInternal) MaintenanceDialog(activity, info, listener)
                else MaintenanceDialog(activity, info, listener)).show()
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "maintenance dialog exception: $e")
                // A notice that cannot be shown, for example with no recent activity, is skipped.
                // The chain still reaches onDone.
                showMaintenanceDialogs(infos, index + 1, onDone)
            }
        }
    }
}
