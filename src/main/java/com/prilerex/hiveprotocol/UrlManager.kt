/*
 * Turns a service object's name and the current zone into a base address, and builds the request
 * addresses for each Hive service on that base. Each nested object implements Server, and every
 * endpoint property has a custom getter, so each read calls getServer() again. getServer() finds a
 * companion object named after the service, reads its zone-specific hex string by reflection and
 * decodes it into text. Separately, setMirrorUrl() stores a JSON map of mirror hosts in
 * Configuration, and getMirrorUrl() reads it back to rewrite a full address when its host and path
 * match a key. Configuration.zone and Configuration.mirrorUrl are the only shared inputs, and both
 * are read fresh on every call.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import java.net.URL
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

/**
 * Stateless holder: all lasting state is in Configuration, so the endpoints change as soon as the
 * zone or the mirror map changes.
 */
object UrlManager {
    /**
     * Stores the whole JSON object as text, overwriting any previous map; getMirrorUrl() parses it
     * again on every call rather than keeping the parsed object.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    // Returns the mirror address registered for the host and path of inputUrl, or null if there is none.
    fun getMirrorUrl(inputUrl: String): String? {
        // A null or blank map means no mirror is configured, so the method returns at once without
        // parsing or logging.
        val mirrorUrl = Configuration.mirrorUrl
        if (mirrorUrl.isNullOrBlank()) return null
        try {
            // Malformed JSON throws here and is handled by the catch below, so a broken map only
            // produces a warning and a null result.
            val mirrorDomains = JSONObject(mirrorUrl)
            val url = URL(inputUrl)
            // The key is host plus path, with no scheme, port or query. For example, host "h" with
            // path "/p" gives "h/p", and a URL with no path gives just "h".
            val hostPath = url.host + url.path
            // Matching is exact and case-sensitive; the first equal key wins, although a JSON
            // object cannot hold two equal keys anyway.
            for (key in mirrorDomains.keys()) {
                if (key == hostPath) {
                    val result = url.protocol + "://" + mirrorDomains.getString(key)
                    // The flag is set only on a match and is never cleared in this object, so
                    // after one hit it stays true for later lookups.
                    Configuration.isMirrorUrlDirect = true
                    return result
                }
            }
        } catch (e: Exception) {
            // Covers an invalid inputUrl (MalformedURLException), unparsable JSON, and a
            // non-string value for the matched key.
            Logger.protocolLog("[UrlManager] getMirrorUrl(inputUrl: $inputUrl) \ne: ${e.message}", Logger.LogType.Warning)
        }
        // Reached when no key matches, when parsing fails, or when the map is empty.
        return null
    }

    /**
     * Shared behaviour for every service object: the implementer's own simple class name picks the
     * HexUrl object that getServer() reads.
     */
    interface Server {
        /**
         * Reflective read by name through Kotlin's memberProperties. If no property has that name,
         * first() throws NoSuchElementException; the result is cast to R without a check, so a
         * wrong R fails only where the value is used.
         */
        @Suppress("UNCHECKED_CAST")
        fun <R> getProperty(instance: Any, propertyName: String): R {
            return instance::class.memberProperties.first { it.name == propertyName }.let { property -> (property as KProperty1<Any, *>).get(instance) as R }
        }

        // Looks up the matching <Name>HexUrl object and decodes the hex-encoded address for the current zone.
        fun getServer(): String {
            // Failures from any step (class not found, missing property, bad hex) are caught as a
            // Result, so callers always get a String and never an exception.
            return runCatching {
                // The class name is built from simpleName. For example, LoginCenter looks up
                // "com.prilerex.hiveprotocol.LoginCenterHexUrl". A missing class throws and is caught
                // below.
                val hiveObj = Class.forName("com.prilerex.hiveprotocol.${this::class.simpleName}HexUrl").kotlin.objectInstance
                // objectInstance is null when the class found is not a Kotlin object, and the
                // address then falls back to an empty string.
                val property = if (hiveObj != null) {
                    // Covers all four zones, so each zone reads its own property; a null value
                    // turns into "" through the elvis operator below.
                    when (Configuration.zone) {
                        Configuration.ZoneType.REAL -> getProperty<String?>(hiveObj, "real")
                        Configuration.ZoneType.SANDBOX -> getProperty<String?>(hiveObj, "sandbox")
                        Configuration.ZoneType.TEST -> getProperty<String?>(hiveObj, "test")
                        Configuration.ZoneType.DEV -> getProperty<String?>(hiveObj, "dev")
                    } ?: ""
                } else {
                    ""
                }
                // An empty string decodes to an empty string, so a missing address gives ""
                // instead of an error.
                hexToStr(property)
            }.onFailure {
                Logger.d("Failed UrlManager.Server.getServer()\nThrowable: ${it.message}")
            }.getOrNull().orEmpty()
        }

        /**
         * Reads two hex characters per output character. For example, "4142" gives 0x41 = 65 = 'A'
         * and then 0x42 = 66 = 'B', so the result is "AB". An odd-length input makes substring run
         * past the end and throw, and a non-hex pair makes toInt(16) throw; getServer() catches
         * both.
         */
        fun hexToStr(hex: String): String {
            val builder = StringBuilder("")
            run {
                var n = 0
                while (n < hex.length) {
                    // Each byte becomes one UTF-16 char, so only single-byte (0–255) characters
                    // come out correctly; multi-byte UTF-8 sequences are not combined.
                    builder.append(hex.substring(n, n + 2).toInt(16).toChar())
                    n += 2
                }
            }
            return builder.toString()
        }
    }

    /**
     * Every property below calls getServer() on each read, so a zone change takes effect at once,
     * at the cost of a reflective lookup per access.
     */
    object LoginCenter : Server {
        val getVid: String
            get() = "${getServer()}/api/getVid"
        val getUid: String
            get() = "${getServer()}/api/getUid"
        val guestLogin: String
            get() = "${getServer()}/api/guestLogin"
        val login: String
            get() = "${getServer()}/api/login"
        val logout: String
            get() = "${getServer()}/api/logout"
        val preLogin: String
            get() = "${getServer()}/api/preLogin"
        val update: String
            get() = "${getServer()}/api/update"
    }

    /**
     * Same pattern as LoginCenter: the base address plus a fixed path. Mixed path roots ("server",
     * "api", "login", "main") sit under one base.
     */
    object Membership : Server {
        val getGdpr: String
            get() = "${getServer()}/server/policy/get-gdpr"
        val getId: String
            get() = "${getServer()}/api/token/get-id"
        val getSession: String
            get() = "${getServer()}/api/player/get-session"
        val getView: String
            get() = "${getServer()}/login/gdpr/get-view"
        val login: String
            get() = "${getServer()}/main/login"
    }

    /**
     * Nested templates such as ${"checkUid"} hold constant strings, so each address is just the
     * base plus literal text, for example base + "/api/checkUid".
     */
    object Mercury : Server {
        val checkUid: String
            get() = "${getServer()}/api/${"checkUid"}"
        val init: String
            get() = "${getServer()}/${"init"}"
        val main: String
            get() = "${getServer()}/${"mercury_new"}"
        val notice: String
            get() = "${getServer()}/${"notice"}"
        val customBoard: String
            get() = "${getServer()}/${"custom_board"}"
        val review: String
            get() = "${getServer()}/api/${"review"}"
        val reviewLogging: String
            get() = "${getServer()}/logging/${"review"}"
        val moreGames: String
            get() = "${getServer()}/api/${"moregames"}"
        val moreGamesLogging: String
            get() = "${getServer()}/logging/${"moregames"}"
        val badge: String
            get() = "${getServer()}/init/${"badge"}"
        /**
         * Two-segment path under the same "mercury_new" root that main uses.
         */
        val fullBanner: String
            get() = "${getServer()}/${"mercury_new"}/${"fullbanner"}"
        val eventBanner: String
            get() = "${getServer()}/api/${"eventbanner"}"
        val videoEnd: String
            get() = "${getServer()}/video/end"
        val videoClose: String
            get() = "${getServer()}/video/close"
    }

    /**
     * web ends in a bare "/", so it is the server root with a trailing slash.
     */
    object Offerwall : Server {
        val init: String
            get() = "${getServer()}/api/${"init"}"
        val reward: String
            get() = "${getServer()}/api/${"reward"}"
        val web: String
            get() = "${getServer()}/"
    }

    /**
     * Several getters share a prefix (for example "/news" and "/api"). Changing the shared segment
     * means editing each getter separately, because no common constant is used.
     */
    object PromotionV2 : Server {
        val init: String
            get() = "${getServer()}/api/${"init"}"
        val review: String
            get() = "${getServer()}/api/${"review"}"
        val reviewClick: String
            get() = "${getServer()}/api/${"review"}/click"
        val moreGames: String
            get() = "${getServer()}/api/${"moregames"}"
        val moreGamesClick: String
            get() = "${getServer()}/api/${"moregames"}/${"click"}"
        val news: String
            get() = "${getServer()}/${"news"}"
        val newsNotice: String
            get() = "${getServer()}/${"news"}/${"notice"}"
        val newsSpot: String
            get() = "${getServer()}/${"news"}/soit"
        val newsBanner: String
            get() = "${getServer()}/${"news"}/${"banner"}"
        val customView: String
            get() = "${getServer()}/${"custom"}/${"view"}"
        val custemBoard: String
            get() = "${getServer()}/${"custom"}/${"board"}"
        val direct: String
            get() = "${getServer()}/${"news"}/direct"
        val offerwall: String
            get() = "${getServer()}/${"offerwall"}"
        val banner: String
            get() = "${getServer()}/api/${"banner"}"
        val uaUser: String
            get() = "${getServer()}/${"ua"}/${"user"}"
        val companion: String
            get() = "${getServer()}/api/get/${"companion"}"
        val uaSenderInfo: String
            get() = "${getServer()}/${"ua"}/${"getSenderVid"}"
        val cpi: String
            get() = "${getServer()}/api/${"cpi"}"
        val cpa: String
            get() = "${getServer()}/api/${"cpa"}"
        val navigation: String
            get() = "${getServer()}/api/dashboard/${"nav"}"
        val videoEnd: String
            get() = "${getServer()}/video/end"
        val videoClose: String
            get() = "${getServer()}/video/close"
        val bannerList: String
            get() = "${getServer()}/api/${"banner"}/${"list"}"
        val newsLogOpenBanner: String
            get() = "${getServer()}/${"news"}/log_open/banner_image"
        val newsLogClickBanner: String
            get() = "${getServer()}/${"news"}/log_click/banner_image"
    }

    /**
     * adultConfirm is the base with a trailing slash, while adultCheck adds "/api/call".
     */
    object AdultConfirm : Server {
        val adultCheck: String
            get() = "${getServer()}/api/call"
        val adultConfirm: String
            get() = "${getServer()}/"
    }

    /**
     * Single endpoint; its base is resolved from the AnalyticsHexUrl lookup in getServer().
     */
    object Analytics : Server {
        val analyticsLog: String
            get() = "${getServer()}/v1/recv"
    }

    object CommunityWeb : Server {
        val view: String
            get() = "${getServer()}/${"login_webview"}"
    }

    object CustomerCenter : Server {
        val inquiry: String
            get() = "${getServer()}/"
    }

    /**
     * All four addresses share the "/users" prefix and differ only in their final segments.
     */
    object DataStore : Server {
        val get: String
            get() = "${getServer()}/${"users"}/get"
        val getDataKey: String
            get() = "${getServer()}/${"users"}/get/datakey"
        val getUserKey: String
            get() = "${getServer()}/${"users"}/get/userkey"
        val insert: String
            get() = "${getServer()}/${"users"}/insert"
    }

    /**
     * Every address here ends in ".c2s" under "/common/billing".
     */
    object IapV1 : Server {
        val check: String
            get() = "${getServer()}/common/billing/${"check2"}.c2s"
        val init: String
            get() = "${getServer()}/common/billing/${"init"}.c2s"
        val log: String
            get() = "${getServer()}/common/billing/${"log"}.c2s"
        val verify: String
            get() = "${getServer()}/common/billing/${"verify"}.c2s"
    }

    /**
     * All five properties build the identical string base + "/api/call", so the address alone
     * cannot tell these requests apart.
     */
    object IapV2 : Server {
        val shop: String
            get() = "${getServer()}/api/call"
        val purchase: String
            get() = "${getServer()}/api/call"
        val purchaseCheck: String
            get() = "${getServer()}/api/call"
        val shopBadge: String
            get() = "${getServer()}/api/call"
        val market: String
            get() = "${getServer()}/api/call"
    }

    /**
     * All five properties resolve to the same base + "/module/api".
     */
    object LebiApiV2 : Server {
        val initialize: String
            get() = "${getServer()}/module/${"api"}"
        val purchase: String
            get() = "${getServer()}/module/${"api"}"
        val balance: String
            get() = "${getServer()}/module/${"api"}"
        val restore: String
            get() = "${getServer()}/module/${"api"}"
        val verifyOrder: String
            get() = "${getServer()}/module/${"api"}"
    }

    object LebiWeb : Server {
        val charge: String
            get() = "${getServer()}/cn/login/${"BillLogin"}.jsp"
    }

    /**
     * One path segment per store name, each directly under the base.
     */
    object ChinaMarketCallbackUrl : Server {
        val xiaomi: String
            get() = "${getServer()}/${"xiaomi"}"
        val oppo: String
            get() = "${getServer()}/${"oppo"}"
        val vivo: String
            get() = "${getServer()}/${"vivo"}"
        val tencent: String
            get() = "${getServer()}/${"tencent"}"
    }

    /**
     * init, buyItem and balance all resolve to base + "/module/BillRequest2.c2s".
     */
    object LebiApiV1 : Server {
        val init: String
            get() = "${getServer()}/module/${"BillRequest2"}.c2s"
        val buyItem: String
            get() = "${getServer()}/module/${"BillRequest2"}.c2s"
        val balance: String
            get() = "${getServer()}/module/${"BillRequest2"}.c2s"
    }

    /**
     * Most paths join two segments under group roots such as "auth", "device", "token", "player"
     * and "view"; customAuthSignInIdp and blacklist are the ones that differ in shape.
     */
    object AuthV4 : Server {
        val signIn: String
            get() = "${getServer()}/${"auth"}/${"signin"}"
        val signInPlayer: String
            get() = "${getServer()}/${"auth"}/${"signinplayer"}"
        val selectIdp: String
            get() = "${getServer()}/${"auth"}/${"selectidp"}"
        val authIdp: String
            get() = "${getServer()}/${"auth"}/${"idp"}"
        val authIdpToken: String
            get() = "${getServer()}/${"auth"}/${"idp-token"}"
        val signInIdp: String
            get() = "${getServer()}/${"auth"}/${"signinidp"}"
        val customAuthSignInIdp: String
            get() = "${getServer()}/${"customauth"}/${"signinidp"}"
        val blacklist: String
            get() = "${getServer()}/${"blacklist"}"
        val connect: String
            get() = "${getServer()}/${"auth"}/${"connect"}"
        val disconnect: String
            get() = "${getServer()}/${"auth"}/${"disconnect"}"
        val idp: String
            get() = "${getServer()}/${"idp"}"
        val isGamerId: String
            get() = "${getServer()}/${"player"}/${"is-gamerid"}"
        val getToken: String
            get() = "${getServer()}/${"token"}/${"get-token"}"
        val getUid: String
            get() = "${getServer()}/${"token"}/${"get-uid"}"
        val getIdpUid: String
            get() = "${getServer()}/${"player"}/${"get-idpuid"}"
        val getPolicy: String
            get() = "${getServer()}/${"player"}/${"get-policy"}"
        val smsVerify: String
            get() = "${getServer()}/${"sms"}/${"verify"}"
        val smsSend: String
            get() = "${getServer()}/${"sms"}/${"send"}"
        val deviceModifyUser: String
            get() = "${getServer()}/${"device"}/${"modify-user"}"
        val deviceDeleteUser: String
            get() = "${getServer()}/${"device"}/${"delete-user"}"
        val deviceAdd: String
            get() = "${getServer()}/${"device"}/${"add"}"
        val deviceDelete: String
            get() = "${getServer()}/${"device"}/${"delete"}"
        val deviceGet: String
            get() = "${getServer()}/${"device"}/${"get"}"
        val deviceSetUser: String
            get() = "${getServer()}/${"device"}/${"set-user"}"
        val deviceGetSeq: String
            get() = "${getServer()}/${"device"}/${"get-seq"}"
        val deviceModify: String
            get() = "${getServer()}/${"device"}/${"modify"}"
        val talkplusGetToken: String
            get() = "${getServer()}/${"talkplus"}/${"get-token"}"
        val viewIdp: String
            get() = "${getServer()}/${"view"}/${"idp"}"
        val viewSelectIdp: String
            get() = "${getServer()}/${"view"}/${"selectidp"}"
    }

    /**
     * The first five properties all give base + "/api_v4/call"; only signature and refundInfo have
     * paths of their own.
     */
    object IapV4 : Server {
        val purchase: String
            get() = "${getServer()}/api_v4/call"
        val product: String
            get() = "${getServer()}/api_v4/call"
        val prePurchase: String
            get() = "${getServer()}/api_v4/call"
        val postPurchase: String
            get() = "${getServer()}/api_v4/call"
        val market: String
            get() = "${getServer()}/api_v4/call"
        val signature: String
            get() = "${getServer()}/api_v4/${"signature"}/vivo"
        val refundInfo: String
            get() = "${getServer()}/api_v4/${"refund"}/info"
    }

    /**
     * Separate Server object, so its base comes from its own IapV4VerifyHexUrl lookup and can
     * differ from IapV4's.
     */
    object IapV4Verify : Server {
        val verifyRepayment: String
            get() = "${getServer()}/api_v4/${"verify_repayment"}"
    }

    /**
     * All ten properties resolve to base + "/gateway.php"; which one a caller used cannot be
     * recovered from the address.
     */
    object ActiveUser : Server {
        val sessionLog: String
            get() = "${getServer()}/gateway.${"php"}"
        val referrer: String
            get() = "${getServer()}/gateway.${"php"}"
        val getConfig: String
            get() = "${getServer()}/gateway.${"php"}"
        val getWhiteListDomainByActiveUser: String
            get() = "${getServer()}/gateway.${"php"}"
        val getNotice: String
            get() = "${getServer()}/gateway.${"php"}"
        val updateDid: String
            get() = "${getServer()}/gateway.${"php"}"
        val getDid: String
            get() = "${getServer()}/gateway.${"php"}"
        val agreement: String
            get() = "${getServer()}/gateway.${"php"}"
        val getAgreement: String
            get() = "${getServer()}/gateway.${"php"}"
        val download: String
            get() = "${getServer()}/gateway.${"php"}"
    }

    /**
     * Resolves its base by its own simple name, ActiveCcu, so it can point at a different host
     * than StandByCcu even though the path is the same.
     */
    object ActiveCcu : Server {
        val ccu: String
            get() = "${getServer()}/ccu2"
        /**
         * The ccu property's getter already has the JVM name getCcu, so without this rename the
         * function would clash with it in the bytecode.
         */
        @JvmName("getCcuOf") fun getCcu() = ccu
    }

    /**
     * Same "/ccu2" path as ActiveCcu, but its base is looked up as StandByCcuHexUrl.
     */
    object StandByCcu : Server {
        val ccu: String
            get() = "${getServer()}/ccu2"
        @JvmName("getCcuOf") fun getCcu() = ccu
    }

    /**
     * profileGetUser has no "/v4" prefix, unlike the other three.
     */
    object ProfileApi : Server {
        val getPlayer: String
            get() = "${getServer()}/${"v4"}/profile/${"get-player"}"
        val upload: String
            get() = "${getServer()}/${"v4"}/profile/${"upload"}"
        val uploadFile: String
            get() = "${getServer()}/${"v4"}/profile/upload-file"
        val profileGetUser: String
            get() = "${getServer()}/profile/get-user"
    }

    /**
     * One web page address under the "/v4/view" prefix.
     */
    object ProfileWeb : Server {
        val view: String
            get() = "${getServer()}/${"v4"}/${"view"}/profile/information"
    }

    /**
     * Paths with and without nested templates both come out as plain base-relative text.
     */
    object SocialWeb : Server {
        val game: String
            get() = "${getServer()}/${"game"}"
        val home: String
            get() = "${getServer()}/${"home"}"
        val profile: String
            get() = "${getServer()}/profile"
        val guestAcquire: String
            get() = "${getServer()}/guest"
        val guestBind: String
            get() = "${getServer()}/guest/bind"
        val inquiry: String
            get() = "${getServer()}/${"inquiry"}"
        val logout: String
            get() = "${getServer()}/${"auth"}/${"logout_proc"}"
        val login: String
            get() = "${getServer()}/${"auth"}"
        val loginByPGS: String
            get() = "${getServer()}/pgs/signup"
        val editProfilePicture: String
            get() = "${getServer()}/edit/profile/picture"
        val editFacebook: String
            get() = "${getServer()}/edit/facebook"
        /**
         * Base with a trailing slash, the same shape as the undefinedRequest properties in
         * SocialApi and SocialOtherApi.
         */
        val undefinedRequest: String
            get() = "${getServer()}/"
    }

    /**
     * Groups several path families (user, v2 user, guest, device, wall, social, play games) under
     * one base lookup, SocialApiHexUrl.
     */
    object SocialApi : Server {
        //        Social
        val deviceUsePGS: String
            get() = "${getServer()}/device/use_pgs"
        val user: String
            get() = "${getServer()}/user"
        val userMe: String
            get() = "${getServer()}/user/me"
        val userMeNotifications: String
            get() = "${getServer()}/user/me/notifications"
        val userModify: String
            get() = "${getServer()}/user/modify_info"
        val users: String
            get() = "${getServer()}/users"
        val userV2: String
            get() = "${getServer()}/v2/user"
        val userMeV2: String
            get() = "${getServer()}/v2/user/me"
        val usersV2: String
            get() = "${getServer()}/v2/users"

        val guest: String
            get() = "${getServer()}/guest/create"
        val guestKey: String
            get() = "${getServer()}/guest/key"
        val guestGenereate: String
            get() = "${getServer()}/guest/generate"
        val guestAuth: String
            get() = "${getServer()}/guest/auth"
        val guestLogin: String
            get() = "${getServer()}/guest/login"

        val deviceRegistered: String
            get() = "${getServer()}/device/registered"

        val wallWrite: String
            get() = "${getServer()}/wall/write"

        //socialSaveData
        val guestStatusSaveData: String
            get() = "${getServer()}/guest/status_savedata"

        //socialConnect
        val socialConnect: String
            get() = "${getServer()}/social/connect"

        //Google Play Game Service
        val acaLoginPlayGamesService: String
            get() = "${getServer()}/aca_login_play_games_service"
        val acaLoginPlayGamesServiceSet: String
            get() = "${getServer()}/aca_login_play_games_service_set"

        /**
         * Bare root with a trailing slash.
         */
        val undefinedRequest: String
            get() = "${getServer()}/"
    }

    /**
     * Each of these objects calls getServer() separately, so each one's base comes from its own
     * HexUrl object.
     */
    object SocialOtherApi : Server {
        val saveDataUpload: String
            get() = "${getServer()}/savedata/upload"
        val saveDataDownload: String
            get() = "${getServer()}/savedata/download"
        val saveDataDelete: String
            get() = "${getServer()}/savedata/delete"
        val uploadImage: String
            get() = "${getServer()}/upload/image_with_json"
        val undefinedRequest: String
            get() = "${getServer()}/"
    }


    /**
     * The two deprecated properties still build addresses in the same way; the annotation only
     * causes warnings at call sites.
     */
    object SocialFriendApi : Server {
        @Deprecated("GCPSDK-294")
        val addressBookSync: String
            get() = "${getServer()}/api/addressbook/addressbooksync"
        @Deprecated("GCPSDK-294")
        val addressBookSyncCount: String
            get() = "${getServer()}/api/addressbook/addressbooksynccount"

        //Friends
        val friendsAll: String
            get() = "${getServer()}/api/friends"
        val friendsInGame: String
            get() = "${getServer()}/api/friends/game"
        val friendsOutGame: String
            get() = "${getServer()}/api/friends/other"

        val friendsAllV2: String
            get() = "${getServer()}/api/v2/friends"
        val friendsInGameV2: String
            get() = "${getServer()}/api/v2/friends/game"
        val friendsOutGameV2: String
            get() = "${getServer()}/api/v2/friends/other"

        val friendsInvite: String
            get() = "${getServer()}/api/${"message"}/get_invitations"

        val messageNotiCount: String
            get() = "${getServer()}/api/${"message"}/${"noticount"}"

        val messageWrite: String
            get() = "${getServer()}/api/${"message"}/write"

        val friendsInfo: String
            get() = "${getServer()}/api/friends/info"
        val friendsRequest: String
            get() = "${getServer()}/api/friends/request"
        val friendsRejectRequest: String
            get() = "${getServer()}/api/friends/reject_request"

        //Friends List
        val friendsRequestList: String
            get() = "${getServer()}/api/${"friends"}/request_list"

        /**
         * Only this list endpoint uses the "/api/v2" prefix; friendsRequestList stays on "/api".
         */
        val friendsReceiveList: String
            get() = "${getServer()}/api/v2/${"friends"}/receive_list"

        val friendsFacebookRequest: String
            get() = "${getServer()}/api/${"friends"}/facebook"
    }

    object SocialFriendWeb : Server {
        val message: String
            get() = "${getServer()}/${"message"}"
    }

    /**
     * Single chat endpoint built on the Chatbot base.
     */
    object Chatbot : Server {
        val chat: String
            get() = "${getServer()}/chat/cs"
    }

    /**
     * Returns the decoded base itself with no path added, so an empty lookup result gives an empty
     * string.
     */
    object Terms : Server {
        val deviceManagement: String
            get() = getServer()
    }

    /**
     * Like Terms, the whole address is the decoded base.
     */
    object WithHive : Server {
        val customerAsk: String
            get() = getServer()
    }

    object AuthCP : Server {
        val authIdpToken: String
            get() = "${getServer()}/auth/idp-token"
        val authIdp: String
            get() = "${getServer()}/auth/idp"
    }

    object UserEngagement : Server {
        val consumeCoupon: String
            get() = "${getServer()}/ci/coupon/coupon_use/submit"
    }

    object TimeZone : Server {
        val getCountryCodeByIp: String
            get() = "${getServer()}/public/api/getCountryCodeByIp"
    }

    /**
     * Every address but verifyRemoteLogging sits under "/provision"; that one uses
     * "/configuration".
     */
    object Provision : Server {
        val getMaintenance: String
            get() = "${getServer()}/${"provision"}/get-maintenance"
        val getInfo: String
            get() = "${getServer()}/${"provision"}/get-info"
        val getAgreement: String
            get() = "${getServer()}/${"provision"}/get-agreement"
        val integration: String
            get() = "${getServer()}/${"provision"}/integration"
        val getWhitelistDomain: String
            get() = "${getServer()}/${"provision"}/get-whitelist-domain"
        val getBlockedCountry: String
            get() = "${getServer()}/${"provision"}/get-blocked-country"
        val addDownload: String
            get() = "${getServer()}/${"provision"}/add-download"
        val addSetInfo: String
            get() = "${getServer()}/${"provision"}/addset-info"
        val metadataInitInteraction: String
            get() = "${getServer()}/${"provision"}/metadata-init-interaction"
        val verifyRemoteLogging: String
            get() = "${getServer()}/configuration/verifyRemoteLogging"
    }

    /**
     * Every address ends in ".php" under "/api"; the agree pair adds "/agree/v1".
     */
    object Push : Server {
        val sender: String
            get() = "${getServer()}/api/sender.${"php"}"
        val tokenUnreg: String
            get() = "${getServer()}/api/${"token_unreg"}.${"php"}"
        val tokenReg: String
            get() = "${getServer()}/api/${"token_reg"}.${"php"}"
        val confirm: String
            get() = "${getServer()}/api/confirm.${"php"}"
        val agreeV1Get: String
            get() = "${getServer()}/api/${"agree"}/${"v1"}/get.${"php"}"
        val agreeV1Set: String
            get() = "${getServer()}/api/${"agree"}/${"v1"}/set.${"php"}"
    }

    /**
     * All paths sit under "/push"; tokens adds a "2" segment, giving base + "/push/2/tokens".
     */
    object PushV4 : Server {
        val agreementInfo: String
            get() = "${getServer()}/${"push"}/${"agreement"}/info"
        val agreement: String
            get() = "${getServer()}/${"push"}/agreement"
        val tokens: String
            get() = "${getServer()}/${"push"}/${"2"}/tokens"
        val senderId: String
            get() = "${getServer()}/${"push"}/${"apps"}/google/senderId"
        val opens: String
            get() = "${getServer()}/${"push"}/opens"
    }
}
