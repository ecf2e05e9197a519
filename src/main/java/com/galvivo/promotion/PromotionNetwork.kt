/*
 * Builds and sends the promotion server requests and turns promotion JSON payloads into small
 * model objects. Most request methods create a typed Protocol, call setBasePostBody to attach the
 * shared _user and _game blocks built by putPromotionBasePostData, then set a _promotion object
 * with that request's own fields and issue the request. The response goes to the caller's lambda,
 * either directly or through a wrapper callback class. cpi and navigation skip the base body and
 * send flat top-level parameters instead. The nested classes read optional fields with defaults,
 * and their toString prints the JSON they were built from.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Product
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaSenderInfo
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.prilerex.hiveprotocol.promotionv2.newsv2.BannerList
import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object PromotionNetwork{
    /**
     * Shared mutable state, read when a request body is built, by both putPromotionBasePostData
     * (into _game) and navigation. A value assigned here therefore appears in every later request
     * that uses either path, and the empty default is sent as-is.
     */
    var additionalInfo = ""

    /**
     * Sends the promotion init request for one content key and webview type. The typed Init
     * response, an error code and a list of WebViewInfo reach the caller through
     * PromotionNetworkInitCallback rather than straight from the request.
     */
    fun init(
        contentKey: String?,
        webViewType: Promotion.PromotionWebviewType,
        forced: Boolean,
        argDeeplinkJsonObj: JSONObject? = null,
        callback: (Init, errorCode: Int, webViewInfoList: ArrayList<WebViewInfo>) -> Unit
    ) {
        val api = Protocol<Init>()
        val promotionObj = JSONObject()
        try {
            promotionObj.put(HiveKeys.KEY_content_key, contentKey)
            // The pid is always sent as 0 here, unlike videoEnd and the news log calls, which send
            // a real promotion id.
            promotionObj.put(HiveKeys.KEY_pid, 0)
            promotionObj.put(HiveKeys.KEY_type_webview, webViewType.value)
            // The server receives the forced flag as the string "on" or "off", not as a JSON
            // boolean.
            promotionObj.put(HiveKeys.KEY_forced, if(forced) "on" else "off")
            promotionObj.put(HiveKeys.KEY_deeplink, argDeeplinkJsonObj)

        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
        }
        // Order matters: setBasePostBody may set _promotion to JSONObject.NULL, so the real
        // promotion object has to be set afterwards to replace it. Every request method that sends
        // a _promotion body keeps this order.
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        // Unlike the other calls, the raw response is passed through PromotionNetworkInitCallback,
        // which produces the extra error code and webview list for the caller.
        api.request(PromotionNetworkInitCallback(callback))
    }


    fun review(
        callback: (Review) -> Unit
    ) {
        // review and moreGames send only the base body, so _promotion stays JSONObject.NULL.
        val api = Protocol<Review>()
        api.setBasePostBody()
        api.request { callback(it) }
    }

    fun reviewClick(
        userSelected: String,
        callback: (ReviewClick) -> Unit
    ) {
        val api = Protocol<ReviewClick>()
        val promotionObj = JSONObject()
        try {
            // The user's button choice is sent verbatim, with no check against a set of allowed
            // values.
            promotionObj.put(HiveKeys.KEY_type_button, userSelected)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }

        // The analytics event is sent right after the request is issued, not from its callback. It
        // is recorded whether or not the server call later succeeds.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    fun moreGames(
        callback: (MoreGames) -> Unit
    ) {
        val api = Protocol<MoreGames>()
        api.setBasePostBody()
        api.request { callback(it) }
    }

    fun moreGamesClick(
        userSelected: String,
        callback: (MoreGamesClick) -> Unit
    ) {
        val api = Protocol<MoreGamesClick>()
        val promotionObj = JSONObject()
        try {
            promotionObj.put(HiveKeys.KEY_type_button, userSelected)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }

    fun videoEnd(
        pid: Int,
        callback: (VideoEnd) -> Unit
    ) {
        val api = Protocol<VideoEnd>()
        val promotionObj = JSONObject()
        try {
            // Only the pid identifies which video finished; no other video details are sent.
            promotionObj.put(HiveKeys.KEY_pid, pid)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }

    fun videoClose(
        pid: Int,
        type: String,
        errorMessage: String,
        runtime: Int,
        callback: (VideoClose) -> Unit
    ) {
        val api = Protocol<VideoClose>()
        val promotionObj = JSONObject()
        try {
            // The close type, error message and runtime are sent exactly as the caller passes
            // them, so a caller with no error still has to supply a message string.
            promotionObj.put(HiveKeys.KEY_pid, pid)
            promotionObj.put(HiveKeys.KEY_type_video_close, type)
            promotionObj.put(HiveKeys.KEY_message, errorMessage)
            promotionObj.put(HiveKeys.KEY_runtime, runtime)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }

    fun uaUser(
        callback: (UaUser, Promotion.AppInvitationData?) -> Unit
    ) {
        val api = Protocol<UaUser>()
        api.setBasePostBody()
        // UaUserCallback turns the response into an optional AppInvitationData for the caller, so
        // the second lambda argument may be null.
        api.request(UaUserCallback(callback))
    }

    fun uaSenderInfo(
        callback: (UaSenderInfo, Promotion.AppInvitationSenderInfo) -> Unit
    ) {
        val api = Protocol<UaSenderInfo>()
        api.setBasePostBody()
        // These two values are set as separate top-level parameters beside the base body, not
        // inside _promotion. The receiver vid is read from the current account at the moment of
        // the call.
        api.setParam("appindex", Configuration.appindex)
        api.setParam("receiver_vid", HiveLifecycle.account.vid)
        api.request(UaSenderInfoCallback(callback))
    }

    fun newsLogOpenAPI(webviewInfo: WebViewInfo,
                       callback: (NewsLogOpenBanner) -> Unit){
        val api = Protocol<NewsLogOpenBanner>()
        val promotionObj = JSONObject()
        try {
            promotionObj.put(HiveKeys.KEY_pid, webviewInfo.pid)
            // bannerDetail is null when the webview JSON had no banner_detail object, so in that
            // case a null bucket number is passed to put.
            promotionObj.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }


    fun newsLogClickAPI(webviewInfo: WebViewInfo,
                        callback: (NewsLogClickBanner) -> Unit){
        val api = Protocol<NewsLogClickBanner>()
        val promotionObj = JSONObject()
        try {
            promotionObj.put(HiveKeys.KEY_pid, webviewInfo.pid)
            promotionObj.put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }


    /**
     * Overload for callers that hold only a pid. Unlike the WebViewInfo version, it never sends a
     * bucket number.
     */
    fun newsLogClickAPI(pid: Int,
                        callback: (NewsLogClickBanner) -> Unit){
        val api = Protocol<NewsLogClickBanner>()
        val promotionObj = JSONObject()
        try {
            promotionObj.put(HiveKeys.KEY_pid, pid)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }

    }

    fun cpi(
        authType: String,
        callback: (Cpi) -> Unit
    ) {
        val api = Protocol<Cpi>()
        try {
            api.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            // The device id key depends on authType: exactly "v1" reads AuthKeys.DID, and any
            // other value, null included since TextUtils.equals accepts nulls, reads
            // AuthV4Keys.DID. authType itself is also sent as the vid type.
            api.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(if (TextUtils.equals(authType, "v1")) AuthKeys.DID else AuthV4Keys.DID))
            api.setParam(HiveKeys.KEY_vid_type, authType)
            api.setParam(HiveKeys.KEY_device, Android.getDeviceModel())
            api.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            api.setParam(HiveKeys.KEY_referrer, AnalyticsReferrerSender.referrer)
            api.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            api.setParam(HiveKeys.KEY_device_language, Android.language)
            api.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.getHiveCountry())
            api.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
            // The limit-ad-tracking flag is sent as the integer 1 or 0, the same encoding used in
            // the _user block.
            api.setParam(HiveKeys.KEY_is_limit_ad_tracking,  if(Android.isLimitAdTracking) 1 else 0)
            try {
                // The deferred link parameter is added only when the stored value is non-empty.
                // The inner catch swallows any failure here silently, so the earlier parameters
                // are kept and the request still goes out.
                if (!TextUtils.isEmpty(ConfigurationImpl.deferredDeeplinkInfo)) {
                    LoggerImpl.d("CPI action, defer : " + ConfigurationImpl.deferredDeeplinkInfo)
                    api.setParam(HiveKeys.KEY_deferred_link, ConfigurationImpl.deferredDeeplinkInfo)
                }else{
                    LoggerImpl.d("CPI action, defer empty")
                }
            }catch (e: Exception){
            }
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
        }

        // cpi never calls setBasePostBody, so the server receives only the flat parameters set
        // above. If one setParam throws, every later parameter is skipped but the request is still
        // sent.
        api.request { callback(it) }
    }


    fun navigation(
        callback: (Navigation) -> Unit
    ) {
        val api = Protocol<Navigation>()
        try{
            // The account is read once, so did, vid and uid below all come from the same snapshot.
            val hiveAccount = HiveLifecycle.account
            api.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            api.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            api.setParam(HiveKeys.KEY_language, Android.language)
            api.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.getHiveCountry())
            api.setParam(HiveKeys.KEY_device_country,  Android.country)
            api.setParam(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
            api.setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
            api.setParam(HiveKeys.KEY_sdk_version, Configuration.getSdkVersion())
            api.setParam(HiveKeys.KEY_app_version, Product.getBuildVersion())
            api.setParam(HiveKeys.KEY_age_gate_u13, ConfigurationImpl.getAgeGateU13())
            api.setParam(HiveKeys.KEY_hive_theme, ConfigurationImpl.getHiveTheme().value.toLowerCase(Locale.US))
            api.setParam(HiveKeys.KEY_timezone, Configuration.timezone)
            api.setParam(HiveKeys.KEY_did, hiveAccount.did)
            api.setParam(HiveKeys.KEY_vid, hiveAccount.vid)
            api.setParam(HiveKeys.KEY_uid, hiveAccount.uid)
            // Same shared additionalInfo that putPromotionBasePostData puts into _game. navigation
            // sends it as a flat parameter because it builds no base body.
            api.setParam(HiveKeys.KEY_additionalinfo, additionalInfo)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: $e")
        }
        api.request { callback(it) }
    }

    // 배너리스트
    fun bannerList(
        campaignType: String,
        bannerType: String,
        callback: (BannerList) -> Unit) {
        // bannerList and banner build the same _promotion body, with campaign type and banner
        // type. They differ only in response type and in how the callback is invoked.
        val api = Protocol<BannerList>()
        val promotionObj = JSONObject()
        try{
            promotionObj.put(HiveKeys.KEY_type_camp, campaignType)
            promotionObj.put(HiveKeys.KEY_type_banner, bannerType)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        api.request { callback(it) }
    }

    // 배너
    fun banner(
        typeCamp: String,
        typeBanner: String,
        callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) {
        val api = Protocol<Banner>()
        val promotionObj = JSONObject()
        try{
            promotionObj.put(HiveKeys.KEY_type_camp, typeCamp)
            promotionObj.put(HiveKeys.KEY_type_banner, typeBanner)
        }catch (e : Exception){
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
        }
        api.setBasePostBody()
        api.setParam(HiveKeys.KEY_promotion, promotionObj)
        // PromotionNetworkBannerCallback produces the list of Promotion.PromotionBanner that is
        // handed to the caller alongside the raw Banner response.
        api.request(PromotionNetworkBannerCallback(callback))
    }

    /**
     * 기본 Post 데이터 추가 (_user, _game, _promotion)
     */
    internal fun JSONObject.putPromotionBasePostData() : JSONObject {
        // Fills the receiver object in place with _user, _game and a NULL _promotion, and returns
        // the same object for chaining. If anything throws, the exception is only logged, and the
        // object may hold none or only some of these keys.
        LoggerImpl.d("[PromotionNetwork] putPromotionBasePostData")
        try {
            val hiveAccount = HiveLifecycle.account
            var vid = hiveAccount.vid
            var vidType = hiveAccount.vidType
            // A null or blank vid is replaced by the fixed value "-703", so _user always carries a
            // non-blank vid string. vidType is sent as read, even when vid was replaced.
            if (vid.isNullOrBlank()) {
                vid = "-703"
            }
            // This always reads the AuthKeys.DID property, unlike cpi, which picks between
            // AuthKeys and AuthV4Keys by authType.
            val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
            // The screen size comes from the most recent activity and is read on every body build,
            // so it follows the current display.
            val size = Android.getDisplaySize(HiveActivity.getRecentActivity())

            // _user
            val _user: JSONObject = JSONObject().putCI()
            _user.put(HiveKeys.KEY_vid, vid)
            _user.put(HiveKeys.KEY_vid_type, vidType)
            _user.put(HiveKeys.KEY_uid, hiveAccount.uid)
            _user.put(HiveKeys.KEY_world, ConfigurationImpl.getServerId())
            _user.put(HiveKeys.KEY_did, did)
            _user.put(HiveKeys.KEY_mac, JSONObject.NULL)
            _user.put(HiveKeys.KEY_advertising_id, Android.advertisingId)
            _user.put(HiveKeys.KEY_is_limit_ad_tracking,  if(Android.isLimitAdTracking) 1 else 0)
            _user.put(HiveKeys.KEY_language, ConfigurationImpl.getHiveLanguage())
            _user.put(HiveKeys.KEY_country, Android.country)
            // Width and height are sent as strings, not numbers. A 1080x2340 display, for example,
            // gives "1080" and "2340".
            _user.put(HiveKeys.KEY_width, size.x.toString())
            _user.put(HiveKeys.KEY_height, size.y.toString())
            _user.put(HiveKeys.KEY_device, Android.getDeviceModel())
            _user.put(HiveKeys.KEY_os_version, Android.getOSVersion())

            // _game
            val _game: JSONObject = JSONObject()
            _game.put(HiveKeys.KEY_appid, com.galvivo.Configuration.appId)
            _game.put(HiveKeys.KEY_app_version, Android.getAppVersion())
            _game.put(HiveKeys.KEY_app_versioncode, Android.getAppVersionCode())
            _game.put(HiveKeys.KEY_lib_version, JSONObject.NULL)
            _game.put(HiveKeys.KEY_sdk_version, com.galvivo.Configuration.hiveSDKVersion)
            _game.put(HiveKeys.KEY_additionalinfo, additionalInfo)

            // _promotion is written as JSONObject.NULL so the key is present. The request methods
            // then replace it with their own object after setBasePostBody.
            this.put(HiveKeys.KEY_user, _user)
            this.put(HiveKeys.KEY_game, _game)
            this.put(HiveKeys.KEY_promotion, JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
        }

        return this
    }


    /**
     * 공통 Post body(_user, _game, _promotion) 설정
     */
    private fun Protocol<*>.setBasePostBody(): Protocol<*> {
        LoggerImpl.d("[PromotionNetwork] setBasePostBody")
        // A fresh base object is built on every call, so each request reflects the current
        // account, display and additionalInfo values.
        val basePostJson = JSONObject().putPromotionBasePostData()
        // optJSONObject returns null when putPromotionBasePostData failed before storing the
        // block, so a failed build passes null here instead of throwing.
        setParam(HiveKeys.KEY_user, basePostJson.optJSONObject(HiveKeys.KEY_user.value))
        setParam(HiveKeys.KEY_game, basePostJson.optJSONObject(HiveKeys.KEY_game.value))
        // The promotion key is filled with JSONObject.NULL only when no usable value is present
        // yet. Callers still set their own _promotion object afterwards.
        if(this.isNull(HiveKeys.KEY_promotion)){
            this.setParam(HiveKeys.KEY_promotion, JSONObject.NULL)
        }
        return this
    }

    /**
     * Parses one menu entry. Missing numbers default to 0 and missing strings to "". The nested
     * icon and contents objects are created only when present.
     */
    class Menu(private val jsonObject: JSONObject) {
        /*
        {
            "id": 1,
            "order": 100,
            "title": "사전예약",
            "promotion_type": "preorder",
            "banner_type": "normal",
            "icon": {
                    "on_light_dark": "#ffffff",
                    "off_light": "#8257587A",
                    "off_dark": "#8257587A"
                },
            "contents": {
                "area": "webview",
                "link": "/#/preorder",
                "accept": "webview_link"
            }
        },
        */
        var id : Int = 0
        var order : Int = 0
        var title : String = ""
        var promotionType : String = ""
        var bannerType : String = ""
        var lastBannerUpdated : Int = 0


        var icon : Icon? = null
        var contents : Contents? = null

        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")

            // icon and contents stay null when the entry lacks those objects, so readers must
            // null-check them.
            jsonObject.optJSONObject("icon")?.let {
                icon = Icon(it)
            }

            jsonObject.optJSONObject("contents")?.let {
                contents  = Contents(it)
            }
        }

        class Contents(private val jsonObject: JSONObject){
            var area : String = ""
            var link :String = ""
            var accept : String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                // Each toString in this file prints the source JSON with 4-space indentation, not
                // the parsed field values.
                return jsonObject.toString(4)
            }
        }

        class Icon(private val jsonObject: JSONObject){
            var onLightDark : String = ""
            var offLight: String = ""
            var offDark : String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    /**
     * Holds the webview frame and navbar colours, each of which falls back to a fixed hex default.
     */
    class ViewAppearance(private val jsonObj: JSONObject){
        var type = ""
        var frameColor = "#ff9030"
        var navbarColor = "#ba9d81"
        var navbarButtonInactiveColor = "#f9f9f9"


        init{
            try {
                // getString throws when type is missing. That jumps straight to the catch before
                // any colour is read, so all three colours keep their defaults and type stays "".
                type = jsonObj.getString("type")
                frameColor = jsonObj.optString("frame_color", "#ff9030")
                navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
            }catch (e : Exception){
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses banner details. Fields are read in order with throwing getters, so the first missing
     * required field stops parsing of everything after it.
     */
    class BannerDetail(private val jsonObj: JSONObject){
        /**
         * rawdata is captured at construction, before parsing, so it holds the full JSON even when
         * parsing fails partway.
         */
        var rawdata: String? = jsonObj.toString()                      // object rawdata
        var bucketNumber: Int = 0
        var imageUrl: String? = null                                   // 배너이미지 String
        var interworkUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null

        var eventPeriod: EventPeriod? = null

        init {
            try {
                // bucketNumber uses optInt and is read first, so it keeps its value (0 if absent)
                // even when a later getString throws.
                bucketNumber = jsonObj.optInt("bucket_number")
                // For example, if interwork_url is missing, imageUrl is set but interworkUrl,
                // bannerLink, typeLink and eventPeriod all stay null.
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")
                jsonObj.optJSONObject("event_period")?.let {
                    eventPeriod = EventPeriod(it)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Reads the period text only when visible. It defaults to "n" when the visiable key is
         * absent.
         */
        class EventPeriod(jsonObj: JSONObject) {
            var visiable: String = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    // Only the exact string "y" fills the fields. Any other value, including "Y",
                    // leaves periodText, message and time null.
                    if ("y" == visiable) {
                        // Passing null as the fallback makes periodText null, not an empty string,
                        // when text is absent.
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }



        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    class WebBanner(private val jsonObj: JSONObject){
        /**
         * Holds the web banner use flag, which is 0 when the use key is absent.
         */
        var use : Int = 0

        init{
            use = jsonObj.optInt("use")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * Holds badge data. The -1 defaults mark dates that could not be read.
     */
    class Badge(private val jsonObj: JSONObject){
        var typeBadge : String = ""
        var startDate : Int = -1
        var expire : Int = -1

        init{
            try {
                // These getters throw on a missing key. If type_badge is missing, all three fields
                // keep their defaults; if only expire_second is missing, typeBadge and startDate
                // are still set.
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            }catch (e : Exception){
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * Describes one webview returned by init. Scalar fields use opt getters with 0 or "" defaults,
     * and each nested object is built only when present. newsLogOpenAPI and newsLogClickAPI read
     * pid and bannerDetail from it.
     */
    class WebViewInfo(private val jsonObj: JSONObject){
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var style : String = ""

        var pid: Int = 0
        var state: Int = 0

        var badge: Badge? = null

        var appearance: ViewAppearance? = null

        var bannerDetail: BannerDetail? = null

        var webBanner : WebBanner? = null

        /**
         * originJson ends up pointing at the same JSONObject as jsonObj. It is null only until the
         * end of init.
         */
        var originJson: JSONObject? = null // json 데이터를 저장해둔다

        init{
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            // Each nested parser runs only when its key holds a JSON object, so a non-object value
            // there leaves the field null.
            jsonObj.optJSONObject("badge")?.let {
                badge = Badge(it)
            }

            jsonObj.optJSONObject("appearance")?.let {
                appearance = ViewAppearance(it)
            }

            jsonObj.optJSONObject("banner_detail")?.let {
                bannerDetail = BannerDetail(it)
            }

            jsonObj.optJSONObject("web_banner")?.let{
                webBanner = WebBanner(it)
            }
            originJson = jsonObj // 원본을 저장함

        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * Collects a pid and the list of banner images. An absent images array leaves the list empty.
     */
    class BannerImageInfo(private val jsonObj: JSONObject){
        var imageUrls = arrayListOf<BannerImage>()
        var pid : Int = 0

        init {
            try {
                pid = jsonObj.optInt("pid")
                jsonObj.optJSONArray("images")?.let {
                    for (i in 0 until it.length()) {
                        // getJSONObject throws when an element is not an object. The loop then
                        // stops, and the images added before that element are kept.
                        val eventJson = it.getJSONObject(i)
                        imageUrls.add(BannerImage(eventJson))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Holds one image's bucket number (0 if absent) and URL. The URL stays null when the url
         * key is missing.
         */
        class BannerImage(jsonObject : JSONObject){
            var bucketNumber : Int = 0
            var url: String? = null

            init {
                try {
                    bucketNumber = jsonObject.optInt("bucket_number")
                    url = jsonObject.getString("url")
                }catch (e : JSONException){
                    e.printStackTrace()
                }
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

}
