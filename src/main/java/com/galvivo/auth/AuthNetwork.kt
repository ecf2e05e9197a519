/*
 * Builds request commands for active-user and login-center server calls, each a fresh Protocol
 * filled through the private set operator with app, device and stored identity values read at call
 * time from Property, Configuration and Android. Most builders return the filled command for the
 * caller to send, while getWhiteListDomainByActiveUser and referrer send it themselves and hand
 * the reply to a callback. Each builder fills its keys inside a try block that catches and reports
 * the exception. A failure part way therefore leaves a command holding only the keys set before
 * it, and that command is still returned or sent. getUid, getVid, login and logout prefer the
 * stored account vid, type and session key over the guest ones.
 */
package com.galvivo.auth

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.Download
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.GetWhiteListDomainByActiveUser
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.prilerex.hiveprotocol.activeuser.SessionLog
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * The builders below fill a command as `cmd[key] = value`.
 */
private operator fun <T : ProtocolRequest> Protocol<T>.set(key: HiveKeys, value: Any?) {
	// Forwards straight to setParam, adding no filtering of its own, so a null value reaches
	// setParam unchanged.
	setParam(key, value)
}

/**
 * Holds no state of its own, so a builder called before the values it reads are stored sends them
 * absent or null.
 */
internal object AuthNetwork {

	/**
	 * Each builder here writes its api name into KEY_api, which the LoginCenter builders never
	 * set.
	 */
	object ActiveUser {
		/**
		 * The did, both scheme strings and the logged-in vid are added only when non-blank, so an
		 * unset value leaves its key out instead of sending an empty string.
		 */
		fun agreement(): Protocol<Agreement> {
			val cmd = Protocol<Agreement>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			val scheme: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
			val schemeEx: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

			try {
				cmd[HiveKeys.KEY_api] = "agreement"
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				cmd[HiveKeys.KEY_appversion] = Android.appVersion
				cmd[HiveKeys.KEY_platform] = Platform.platform
				if (!did.isNullOrBlank()) {
					cmd[HiveKeys.KEY_did] = did
				}
				cmd[HiveKeys.KEY_country] = Android.country
				if (!scheme.isNullOrBlank()) {
					cmd[HiveKeys.KEY_agreement] = scheme
				}
				if (!schemeEx.isNullOrBlank()) {
					cmd[HiveKeys.KEY_agreement_ex] = schemeEx
				}
				if (!AuthImpl.loginedVid.isNullOrBlank()) {
					cmd[HiveKeys.KEY_vid] = AuthImpl.loginedVid
				}
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
			}

			return cmd
		}

		/**
		 * Unlike agreement, did is set even when null or blank, and the versions object is built
		 * before the main try so it is ready as a value.
		 */
		fun download(): Protocol<Download> {
			val cmd = Protocol<Download>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			// Falls back to an empty string so the referrer key is always sent, even when no
			// referrer was recorded.
			val referrer: String = AnalyticsReferrerSender.referrer ?: ""

			val version = JSONObject()
			try {
				version.put(HiveKeys.KEY_hivev4, "4.16.0.4KS")
				version.put("core", "1.0.0")
				version.put(HiveKeys.KEY_interface_version, com.prilerex.hivecore.Configuration.interfaceVersion)
			} catch (e: Exception) {
				e.printStackTrace()
			}
			// The build time has its own try, so if reading it throws, the three version entries
			// already put stay in the object.
			try {
				version.put(HiveKeys.KEY_build_time, com.prilerex.hivecore.Configuration.sdkBuildTime)
			} catch (e: Exception) {
				e.printStackTrace()
			}

			try {
				cmd[HiveKeys.KEY_api] = "download"
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_appversion] = Android.appVersion
				cmd[HiveKeys.KEY_platform] = Platform.platform
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_mdn] = Android.mobileDeviceNumber
				cmd[HiveKeys.KEY_osversion] = Android.OSVersion
				cmd[HiveKeys.KEY_device] = Android.deviceModel
				cmd[HiveKeys.KEY_country] = Android.country
				// Rooting is sent as the string "1" or "0", while the emulator flag is passed as
				// Android.isEmulator returns it.
				cmd[HiveKeys.KEY_hacking] = if (Android.isRooting) "1" else "0"
				cmd[HiveKeys.KEY_emulator] = Android.isEmulator
				cmd[HiveKeys.KEY_referrer] = referrer
				cmd[HiveKeys.KEY_versions] = version
				// GoogleplayService Advertising ID
				cmd[HiveKeys.KEY_advertising_id] = Android.getAdvertisingId()
				cmd[HiveKeys.KEY_is_limit_ad_tracking] = Android.isLimitAdTracking
				cmd[HiveKeys.KEY_zone] = ConfigurationImpl.zone.name
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
			}

			return cmd
		}

		fun getAgreement(): Protocol<GetAgreement> {
			val cmd = Protocol<GetAgreement>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			val agreementEx: String = AuthKeys.AGREEMENT_EX_STATE
			// The stored state is parsed as an integer; a missing or non-numeric value becomes
			// JSONObject.NULL so the key is still sent as JSON null. For example "1" gives 1,
			// while "yes" or no stored value gives null.
			val agreementExState: Any = Property.INSTANCE.getValue(agreementEx)?.toIntOrNull() ?: JSONObject.NULL

			try {
				cmd[HiveKeys.KEY_api] = "get_agreement"
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				cmd[HiveKeys.KEY_appversion] = Android.appVersion
				cmd[HiveKeys.KEY_platform] = Platform.platform
				if (!did.isNullOrBlank()) {
					cmd[HiveKeys.KEY_did] = did
				}
				cmd[HiveKeys.KEY_mdn] = Android.mobileDeviceNumber
				cmd[HiveKeys.KEY_country] = Android.country
				// The agreement version is always sent as 0 and does not depend on any stored
				// value.
				cmd[HiveKeys.KEY_agreement_version] = 0
				cmd[HiveKeys.KEY_agreement_sms] = agreementExState
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
			}

			return cmd
		}

		fun getNotice(): Protocol<GetNotice> {
			val cmd = Protocol<GetNotice>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			val timeNow = System.currentTimeMillis()
			// getOffset gives the default zone's offset from UTC in milliseconds at the current
			// instant, daylight saving included; despite its name, offsetToSec holds milliseconds
			// until divided below.
			val offsetToSec = TimeZone::getDefault.invoke().getOffset(System.currentTimeMillis())

			// Local wall-clock time in milliseconds: 1,000,000,000,000 ms UTC in a +9 hour zone
			// (32,400,000 ms) gives 1,000,032,400,000.
			val timeCurrent = (timeNow + offsetToSec)

			try {
				cmd[HiveKeys.KEY_api] = "get_notice"
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				cmd[HiveKeys.KEY_appversion] = Android.appVersion
				cmd[HiveKeys.KEY_platform] = Platform.platform
				if (!did.isNullOrBlank()) {
					cmd[HiveKeys.KEY_did] = did
				}
				cmd[HiveKeys.KEY_mdn] = Android.mobileDeviceNumber
				cmd[HiveKeys.KEY_country] = Android.country
				// Both values are reduced to whole seconds by integer division, so the example
				// above sends 1,000,032,400 and a +5:30 zone sends an offset of 19800.
				cmd[HiveKeys.KEY_timestamp] = timeCurrent / 1000
				cmd[HiveKeys.KEY_timezone_offset] = offsetToSec / 1000
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
			}

			return cmd
		}

		fun sessionLog(): Protocol<SessionLog> {
			val cmd = Protocol<SessionLog>()
			val did = Property.INSTANCE.getValue(AuthKeys.DID)
			var sessions: JSONArray? = null
			// Stored session data is parsed as a JSON array; a missing value leaves sessions null,
			// and so does a parse failure, which is swallowed so the rest of the command is still
			// built.
			try {
				sessions = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)?.let {
					JSONArray(it)
				}
			} catch (e: Exception) {
				// Unparsable session data is not sent.
			}

			try {
				cmd[HiveKeys.KEY_api] = "session_log"
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				if (!StringUtil.isEmptyString(did)) {
					cmd[HiveKeys.KEY_did] = did
				}
				// With no parsable sessions the key is left out entirely instead of sending an
				// empty array.
				if (sessions != null) {
					cmd[HiveKeys.KEY_sessions] = sessions
				}
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
			}

			return cmd
		}

		/**
		 * Sends the fuller device profile; did is set unconditionally, so a missing stored did
		 * goes to setParam as null.
		 */
		fun updateDid(): Protocol<UpdateDid> {
			val cmd = Protocol<UpdateDid>()
			val did = Property.INSTANCE.getValue(AuthKeys.DID)

			try {
				cmd[HiveKeys.KEY_api] = "update_did"
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_platform] = Platform.platform
				cmd[HiveKeys.KEY_mdn] = Android.mobileDeviceNumber
				cmd[HiveKeys.KEY_android_id] = Android.androidId
				cmd[HiveKeys.KEY_osversion] = Android.OSVersion
				cmd[HiveKeys.KEY_device] = Android.deviceModel
				cmd[HiveKeys.KEY_hacking] = if (Android.isRooting) "1" else "0"
				cmd[HiveKeys.KEY_emulator] = Android.isEmulator
				// GoogleplayService Advertising ID
				cmd[HiveKeys.KEY_advertising_id] = Android.getAdvertisingId()
				cmd[HiveKeys.KEY_is_limit_ad_tracking] = Android.isLimitAdTracking
				cmd[HiveKeys.KEY_zone] = ConfigurationImpl.zone.name
				cmd[HiveKeys.KEY_country] = Android.country
				// API level is sent here as a string, whereas getWhiteListDomainByActiveUser sends
				// it as a number or JSON null.
				cmd[HiveKeys.KEY_os_api_level] = Android.OSVersionCode.toString()
				cmd[HiveKeys.KEY_app_version] = Android.appVersion
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
			}

			return cmd
		}

		/**
		 * Builds and sends in one call; the callback receives the response errno and the whole
		 * reply object whenever cmd.request delivers it.
		 */
		fun getWhiteListDomainByActiveUser(callback: (Int, GetWhiteListDomainByActiveUser) -> Unit) {
			val cmd = Protocol<GetWhiteListDomainByActiveUser>()
			val timeNow = System.currentTimeMillis()
			// Same local-time and offset derivation as getNotice, with both values reduced to
			// seconds further down.
			val offsetToSec = TimeZone::getDefault.invoke().getOffset(System.currentTimeMillis())
			val timeCurrent = (timeNow + offsetToSec)
			val osVersionCode = Android.OSVersionCode
			try {
				cmd[HiveKeys.KEY_api] = "get_whitelist_domain"
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_app_version] = Android.appVersion
				cmd[HiveKeys.KEY_os] = Platform.platform
				cmd[HiveKeys.KEY_sdk_version] = "4.16.0.4"
				cmd[HiveKeys.KEY_os_version] = Android.OSVersion
				// An OSVersionCode of 0 is sent as JSON null rather than as the number 0.
				cmd[HiveKeys.KEY_os_api_level] = if (osVersionCode == 0) JSONObject.NULL else osVersionCode
				cmd[HiveKeys.KEY_timestamp] = timeCurrent / 1000
				cmd[HiveKeys.KEY_timezone_offset] = offsetToSec / 1000
			} catch (e: Exception) {
				LoggerImpl.w(AuthV4.TAG, "[AuthNetwork] getWhiteListDomainWithActiveUser Exception: $e")
			}

			// The request goes out even when filling threw, so the server may receive a command
			// holding only the keys set before the failure.
			cmd.request {
				callback(it.response.errno, it)
			}
		}


		/**
		 * The app id here is the package name, falling back to empty, not the configured app id
		 * the other builders use.
		 */
		fun referrer(callback: (Referrer) -> Unit): Unit {
			val cmd = Protocol<Referrer>()
			val referrer: String = AnalyticsReferrerSender.referrer ?: ""
			try {
				cmd[HiveKeys.KEY_api] = "referrer"
				cmd[HiveKeys.KEY_appid] = Android.packageName ?: ""
				cmd[HiveKeys.KEY_appversion] = Android.appVersion
				cmd[HiveKeys.KEY_referrer] = referrer
			} catch (e: Exception) {
				LoggerImpl.w("[AuthNetwork] referrer Exception: $e")
			}
			// Success or failure is only logged; the callback runs in both cases with the raw
			// reply, so callers must check the response themselves.
			cmd.request {
				if (it.response.isSuccess)
					LoggerImpl.d(Auth.TAG, "[AuthNetwork] Send Referrer success")
				else
					LoggerImpl.d(Auth.TAG, "[AuthNetwork] Send Referrer failed")
				callback.invoke(it)
			}
		}
	}

	object LoginCenter {

		/**
		 * vidList is sent as a JSON array; an empty list sends an empty array.
		 */
		fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
			val cmd = Protocol<GetUid>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			var vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			var sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
			val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
			val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
			val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

			// Account values win over guest ones; a blank account value falls back to the guest
			// value, and a blank guest value becomes null. For example account vid "" with guest
			// vid "g1" keeps "g1", while account vid "a1" replaces it. The vid, type and session
			// key are resolved separately, so the command can mix account and guest values.
			if (!accountVid.isNullOrBlank()) {
				vid = accountVid
			} else if (vid.isNullOrBlank()) {
				vid = null
			}

			if (!accountVidType.isNullOrBlank()) {
				vidType = accountVidType
			} else if (vidType.isNullOrBlank()) {
				vidType = null
			}

			if (!accountSessionKey.isNullOrBlank()) {
				sk = accountSessionKey
			} else if (sk.isNullOrBlank()) {
				sk = null
			}

			try {
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				// did, vid, type and session key are set unconditionally, so any of them still
				// null after resolution reaches setParam as null.
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_platform] = "hub"
				cmd[HiveKeys.KEY_vid] = vid
				cmd[HiveKeys.KEY_vid_type] = vidType
				cmd[HiveKeys.KEY_sessionkey] = sk

				// JSONArray builds a new array from the list's strings, and the array is what goes
				// into the command.
				val vidListJSON = JSONArray(vidList)
				cmd[HiveKeys.KEY_vid_list] = vidListJSON
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
			}

			return cmd
		}

		/**
		 * Uses the same account-over-guest resolution as getUid and differs in sending uidList
		 * under KEY_uid_list.
		 */
		fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
			val cmd = Protocol<GetVid>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			var vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			var sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
			val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
			val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
			val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

			if (!accountVid.isNullOrBlank()) {
				vid = accountVid
			} else if (vid.isNullOrBlank()) {
				vid = null
			}

			if (!accountVidType.isNullOrBlank()) {
				vidType = accountVidType
			} else if (vidType.isNullOrBlank()) {
				vidType = null
			}

			if (!accountSessionKey.isNullOrBlank()) {
				sk = accountSessionKey
			} else if (sk.isNullOrBlank()) {
				sk = null
			}

			try {
				cmd[HiveKeys.KEY_appid] = Configuration.appId
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_platform] = "hub"
				cmd[HiveKeys.KEY_vid] = vid
				cmd[HiveKeys.KEY_vid_type] = vidType
				cmd[HiveKeys.KEY_sessionkey] = sk
				val uidListJSON = JSONArray(uidList)
				cmd[HiveKeys.KEY_uid_list] = uidListJSON
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
			}

			return cmd
		}

		/**
		 * Uses only the stored guest identity and never reads the account values.
		 */
		fun guestLogin(): Protocol<GuestLogin> {
			val cmd = Protocol<GuestLogin>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			val vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			val vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			val sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

			try {
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_did] = did
				// The vid, type and session key go in together, and only when both vid and session
				// key are non-blank; vidType itself is not checked, so it may go out null.
				if (!vid.isNullOrBlank()) {
					if (!sk.isNullOrBlank()) {
						cmd[HiveKeys.KEY_vid] = vid
						cmd[HiveKeys.KEY_vid_type] = vidType
						cmd[HiveKeys.KEY_sessionkey] = sk
					}
				}
				cmd[HiveKeys.KEY_country] = Android.country

				// Called after every key is set and inside the try, so an exception from it is
				// logged and the command is still returned.
				cmd.appendQueryParameters(cmd)
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
			}

			return cmd
		}

		/**
		 * Combines the resolved vid identity with the social uid and session token, which are set
		 * unconditionally from Property.
		 */
		fun login(): Protocol<Login> {
			val cmd = Protocol<Login>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			var vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			var sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
			val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
			val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
			val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

			if (!accountVid.isNullOrBlank()) {
				vid = accountVid
			} else if (vid.isNullOrBlank()) {
				vid = null
			}

			if (!accountVidType.isNullOrBlank()) {
				vidType = accountVidType
			} else if (vidType.isNullOrBlank()) {
				vidType = null
			}

			if (!accountSessionKey.isNullOrBlank()) {
				sk = accountSessionKey
			} else if (sk.isNullOrBlank()) {
				sk = null
			}

			try {
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_platform] = "hub"
				cmd[HiveKeys.KEY_uid] = Property.INSTANCE.getValue(SocialKeys.UID)
				cmd[HiveKeys.KEY_token] = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
				// Same all-or-nothing rule as guestLogin, applied to the account-preferred values
				// resolved above.
				if (!vid.isNullOrBlank()) {
					if (!sk.isNullOrBlank()) {
						cmd[HiveKeys.KEY_vid] = vid
						cmd[HiveKeys.KEY_vid_type] = vidType
						cmd[HiveKeys.KEY_sessionkey] = sk
					}
				}

				cmd.appendQueryParameters(cmd)
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
			}

			return cmd
		}

		/**
		 * Same account-over-guest resolution as login, but the vid, type and key are set even when
		 * null.
		 */
		fun logout(): Protocol<Logout> {
			val cmd = Protocol<Logout>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			var vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			var sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
			val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
			val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
			val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

			if (!accountVid.isNullOrBlank()) {
				vid = accountVid
			} else if (vid.isNullOrBlank()) {
				vid = null
			}

			if (!accountVidType.isNullOrBlank()) {
				vidType = accountVidType
			} else if (vidType.isNullOrBlank()) {
				vidType = null
			}

			if (!accountSessionKey.isNullOrBlank()) {
				sk = accountSessionKey
			} else if (sk.isNullOrBlank()) {
				sk = null
			}

			try {
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_vid] = vid
				cmd[HiveKeys.KEY_vid_type] = vidType
				cmd[HiveKeys.KEY_sessionkey] = sk
			} catch (e: Exception) {
				// Here an exception is only printed as a stack trace, not written through
				// LoggerImpl like the other builders.
				e.printStackTrace()
			}

			return cmd
		}

		/**
		 * Sends only the app id and, when non-blank, the did.
		 */
		fun preLogin(): Protocol<PreLogin> {
			val cmd = Protocol<PreLogin>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)

			try {
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				if (!did.isNullOrBlank()) {
					cmd[HiveKeys.KEY_did] = did
				}
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
			}

			return cmd
		}

		/**
		 * Sends the current guest identity unconditionally, never the account values, alongside
		 * the caller's updateVid under KEY_update_vid and the social uid and token.
		 */
		fun update(updateVid: String): Protocol<Update> {
			val cmd = Protocol<Update>()
			val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
			val vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
			val vidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
			val sk: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

			try {
				cmd[HiveKeys.KEY_appid] = ConfigurationImpl.appId
				cmd[HiveKeys.KEY_did] = did
				cmd[HiveKeys.KEY_vid] = vid
				cmd[HiveKeys.KEY_vid_type] = vidType
				cmd[HiveKeys.KEY_sessionkey] = sk
				cmd[HiveKeys.KEY_platform] = "hub"
				cmd[HiveKeys.KEY_uid] = Property.INSTANCE.getValue(SocialKeys.UID)
				cmd[HiveKeys.KEY_token] = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
				cmd[HiveKeys.KEY_update_vid] = updateVid
			} catch (e: Exception) {
				LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
			}

			return cmd
		}
	}
}
