/*
 * Defines string constants that serve as argument keys and fixed option values, split into loose
 * groups by block comments. Every member is a public static final String set from a literal, which
 * makes each one a compile-time constant. The compiler copies such values into every class that
 * refers to them, so changing a literal here has no effect on already-compiled callers until they
 * are rebuilt. Several differently named constants share one literal (for instance "state",
 * "notice", "receipt", "data" and "all"), so those names address the same entry and cannot be told
 * apart by value.
 */
package com.daldavel.module.constant;

/**
 * Holds no instance state and no methods; callers read each value through the class name, for
 * example C2SModuleArgKey.GAME.
 */
public class C2SModuleArgKey {
	public static final String GAME = "game";
	public static final String MESSAGE = "message";
	public static final String MESSAGES = "messages";
	public static final String SHOW = "show";
	
	/**
	 * STATE holds "state", the same literal as POPUP_STATE and REQUEST_PERMISSION_LIST_STATE
	 * further down. Any of the three names therefore reads or writes one and the same entry in a
	 * single map or JSON object. Putting two different pieces of data under two of these names in
	 * one object makes the second put overwrite the first.
	 */
	public static final String STATE = "state";
	public static final String BADGE_TYPE = "badgeType";
	public static final String LAUNCH_OPTIONS = "launchOptions";
	public static final String IS_DUPLICATE_LOGIN = "isDuplicateLogin";
	public static final String RESULT_CODE = "resultCode";
	public static final String ADULTAUTH = "adultAuth";
	public static final String TITLE = "title";
	public static final String DESC = "description";
	public static final String EVENT = "event";
	public static final String REVIEW = "review";
	public static final String REVIEW_EX = "reviewEx";
	public static final String RECEIVE = "receive";
	/**
	 * The literal is "nickName" with a capital N. Map lookups and String.equals are
	 * case-sensitive, so "nickname" would not match this key.
	 */
	public static final String NICKNAME = "nickName";
	public static final String USE_PUSH_NOTICE = "useNotice";
	public static final String USE_PUSH_NIGHT = "useNight";
	public static final String BADGE = "badge";
	public static final String COMMENT = "comment";
	public static final String EMERGENCY_MODE = "emergencyMode";
	public static final String FORCED = "forced";
	/**
	 * POST_ID uses the snake_case literal "post_id", unlike the camelCase keys around it, and the
	 * literal must be sent exactly as written. POST_ID_LIST and USER_MSG follow the same pattern.
	 */
	public static final String POST_ID = "post_id";
	public static final String USE_PUSH = "usePush";
	public static final String GUEST = "guest";
	public static final String HIVEUSER = "hiveuser";
	public static final String PID = "pid";
	public static final String CUSTOM_VIEW = "customView";
	public static final String SPOT = "spot";
	public static final String IMAGE_URL = "imageURL";
	public static final String ICON_COLOR = "iconColor";
	public static final String LIMIT = "limit";
	public static final String FULLBANNER = "fullBanner";
	public static final String SHOWAGREEMENT = "showAgreement";
	public static final String SHOWNOTICE = "showNotice";
	/**
	 * PROMOTION, TRACKING, SNS and PUSH begin with a capital letter, while most values here start
	 * in lowercase. A comparison against "promotion" would therefore return false for PROMOTION.
	 */
	public static final String PROMOTION = "Promotion";
	public static final String PROMOTION_CODE = "promotionCode";
	public static final String INVITE = "invite";
	public static final String TRACKING = "Tracking";
	public static final String SNS = "Sns";
	public static final String PUSH = "Push";
	public static final String HIVE_PROMOTION = "HivePromotion";
	public static final String QRCODE_SHARE = "qrcodeShare";
	public static final String QRCODE_SAVE = "qrcodeSave";
	public static final String KDDI = "kddi";
	public static final String MBIZ = "mbiz";
	/**
	 * GOOGLEPLAY through OLLEHMARKET hold short market tokens. They differ from the
	 * INAPP_V4_MARKET_* values further down; for example, "googleplay" is not "google_playstore".
	 * A value taken from one set does not equal any value in the other.
	 */
	public static final String GOOGLEPLAY = "googleplay";
	public static final String TSTORE = "tstore";
	public static final String THIRDPARTYBILLING = "thirdpartybilling";
	public static final String SAMSUNGAPPS = "samsungapps";
	public static final String OLLEHMARKET = "ollehmarket";
	public static final String LOGIN = "login";
	public static final String AUTO_LOGIN_TYPE = "autoLoginType";
	public static final String TERMS = "terms";
	/**
	 * NOTICE and GETNOTICE both hold "notice", so either name addresses the same key.
	 */
	public static final String NOTICE = "notice";
	public static final String PAYMENT = "payment";
	public static final String FRIENDS_LIST = "friendsList";
	public static final String CUSTOM_BOARD = "customBoard";
	public static final String TYPEWEBVIEW_COMPANION = "companion";
	public static final String CONNECT = "connect";
	public static final String FORMATTED_STRING = "formattedString";
	public static final String IS_CHECKED = "isChecked";
	public static final String CHATBOT = "chatbot";
	/**
	 * POPUP_STATE equals STATE. Because both are constant expressions, both can serve as switch
	 * case labels, but using them together in one switch is a compile error for a duplicate case
	 * label.
	 */
	public static final String POPUP_STATE = "state";
	public static final String REMAIN = "remain";
	public static final String CAMPAIGN_TYPE = "campaignType";
	public static final String NOTICE_ONLY = "noticeOnly";
	public static final String MARKET_PID = "marketPid";
	public static final String MENU = "menu";
	public static final String SELECT = "select";
	public static final String CLOSE = "close";
	public static final String EXIT = "exit";
	public static final String CHARGE = "charge";
	public static final String SHOP = "shop";
	public static final String LIST = "list";
	public static final String E_MAIL = "e-mail";
	public static final String OFFERWALL = "offerwall";
	public static final String OFFERWALLSTATE = "offerwallState";
	
	/* Module Constants */
	public static final String GCM = "GCM";
	public static final String PGS = "PGS";
    public static final String GOOGLEPLUS = "googleplus";
    public static final String GOOGLEPLAY_LEBI = "googleplay_lebi";
    public static final String LEBI = "lebi";
    /**
     * ALL holds "all", the same value as SOCIAL_INITIALIZE_HIVE_ORIENTATION_ALL. A check against
     * either constant therefore accepts a value written with the other.
     */
    public static final String ALL = "all";
    public static final String FACEBOOK = "facebook";
    public static final String SINAWEIBO = "sinaweibo";
    public static final String NEWS = "news";
    public static final String ICON = "icon";
    public static final String BIG_PICTURE = "bigPicture";
    public static final String BIG_MESSAGE = "bigMessage";
    public static final String SOUND = "sound";
    public static final String VIBRATE = "vibrate";
    public static final String PUSH_ID = "pushId";
    public static final String CONTENT_KEY = "contentKey";
    public static final String HIVEIAP = "HiveIAP";
    public static final String INAPP = "Inapp";
    /**
     * INAPP_V4 ("InappV4") extends INAPP ("Inapp") only by a suffix. startsWith("Inapp") matches
     * both, while equals tells them apart.
     */
    public static final String INAPP_V4 = "InappV4";
    public static final String AMAZON = "amazon";
    /**
     * SAMSUNG_GALAXYSTORE holds "galaxystore", which is not equal to
     * INAPP_V4_MARKET_SAMSUNG_GALAXYSTORE ("samsung_galaxystore"). In the same way, AMAZON
     * ("amazon") differs from INAPP_V4_MARKET_AMAZON_APPSTORE, so each pair cannot stand in for
     * the other.
     */
    public static final String SAMSUNG_GALAXYSTORE = "galaxystore";
    public static final String INAPP_V4_SUBSCRIPTION_OLD_MARKET_PID = "oldMarketPid";
    public static final String INAPP_V4_SELECTED_MARKET = "selectedMarket";
    public static final String DATA_DEEPLINK = "deeplink";
    public static final String DATA_DEEPLINK_TID = "tid";
    public static final String DATA_DEEPLINK_CID = "cid";
    public static final String SHOW_LOG = "showLog";
    public static final String USED_VID = "usedVid";
    public static final String CURRENT_VID = "currentVid";
    public static final String SELECT_VID = "selectVid";
    public static final String ACQUISITION_SENDER_INFO = "senderInfo";
    public static final String LINK_SHARE = "linkShare";
    public static final String LINK_SHARE_URL = "linkShareURL";
    public static final String APP_ID = "appId";
    public static final String PRODUCT_URL = "productImageUrl";
    public static final String TITLE_P_URL = "titlePortraitImageUrl";
    public static final String TITLE_L_URL = "titleLandscapeImageUrl";
    public static final String DESC_P_URL = "descPortraitImageUrl";
    public static final String DESC_L_URL = "descLandscapeImageUrl";
    public static final String SERVER_ID = "serverId";
    public static final String WORLD_NAME = "worldName";
    public static final String CURRENCY = "currency";
    public static final String BALANCE = "balance";
    public static final String CHECK_AGREEMENT = "checkAgreement";
    public static final String AGREEMENT_COLOR_TYPE = "agreementColorType";
    /**
     * These two constants are numeric text, not int values, so they must be compared as strings
     * with equals. Arithmetic on them first needs Integer.parseInt; for example, "700" parses to
     * 700 and "800" to 800.
     */
    public static final String FUNNELS_ADDITIONAL_DOWNLOAD_START = "700";
    public static final String FUNNELS_ADDITIONAL_DOWNLOAD_END = "800";
    public static final String FUNNELS_LOGS = "funnelsLogs";
    public static final String FUNNELS_ID = "funnelsId";
    public static final String FUNNELS_OPTION_TAG = "optionTag";
    public static final String ALIAS = "alias";
    public static final String TEMPLATE_ID = "templateId";
    public static final String JSON_META_DATA = "jsonMetaData";
    public static final String REQUEST_PERMISSION = "requestPermission";
    public static final String REQUEST_PERMISSION_LIST = "requestPermissionList";
    public static final String REQUEST_PERMISSION_REQUESTS = "requests";
    /**
     * REQUEST_PERMISSION_LIST_STATE is a third name for "state", alongside STATE and POPUP_STATE.
     */
    public static final String REQUEST_PERMISSION_LIST_STATE = "state";
    public static final String REQUEST_PERMISSION_GRANTED_LIST = "grantedList";
    public static final String REQUEST_PERMISSION_DENIED_LIST = "deniedList";
    
    public static final String INVITE_DIALOG = "inviteDialog";
    public static final String SHOPINFO = "shopInfo";
    /**
     * ASSET_CODE, ASSET_AMOUNT and DATE_ADDED use snake_case literals. The neighbouring
     * AMOUNT_MICROS and CURRENCY_CODE are camelCase, so each key must be spelled exactly as it is
     * defined.
     */
    public static final String ASSET_CODE = "asset_code";
    public static final String ASSET_AMOUNT = "asset_amount";
    public static final String DATE_ADDED = "date_added";
    public static final String AMOUNT_MICROS = "amountMicros";
    public static final String CURRENCY_CODE = "currencyCode";
    public static final String ANALYTICS_LOG = "analyticsLog";
    public static final String ANALYTICS_LOG_DATA = "analyticsLogData";
    public static final String ANALYTICS_QUEUE_LIMIT = "analyticsQueueLimit";
    public static final String ANALYTICS_SEND_CYCLE_SECOND = "analyticsSendCycleSecond";
    public static final String ANALYTICS_SEND_LIMIT = "analyticsSendLimit";
    public static final String BUCKET_SIZE = "bucketSize";
    public static final String BUCKET_TYPE = "bucketType";
    public static final String PID_LIST = "pidList";
    /**
     * The literal "showHivePermissionView" is longer than the constant name suggests, so a text
     * search for the wire key must use the literal rather than the constant name.
     */
    public static final String SHOWPERMISSIONVIEW = "showHivePermissionView";
	public static final String PGS_LOGIN_PROC = "PGSLoginProc";
	public static final String PGS_IS_LOGIN = "isPGSLogin";
	/**
	 * PGS_PLAYER_ID and PGS_PLAYER_NAME are all lowercase ("playerid", "playername"). In contrast,
	 * PGS_IS_LOGIN is mixed case ("isPGSLogin"), so a lookup of "playerId" would find nothing.
	 */
	public static final String PGS_PLAYER_ID = "playerid";
	public static final String PGS_PLAYER_NAME = "playername";

	
	/* Module Argument Keys */
	public static final String UID = "uid";
	
	public static final String SNS_FACEBOOK_PERMISSIONS = "facebookPermissions";
	public static final String USER_MSG = "user_msg";
	public static final String VID_SESSION = "vidSession";
	public static final String UID_SESSION = "uidSession";
	
	public static final String IS_AUTHORIZED = "isAuthorized";
	public static final String IS_FACEBOOK = "isFacebook";
	public static final String NEW_REQUEST_COUNT ="newRequestCount";
	public static final String NEW_FRIEND_COUNT ="newFriendCount";
	public static final String POST_ID_LIST = "post_id_list";
	public static final String IS_CONTACT = "isContact";
	public static final String IS_GAME = "isGame";
	public static final String IS_ADULT = "isAdult";
	public static final String IS_HIVE = "isHive";
	public static final String ON_GAME_WINDOW = "onGameWindow";
	
	public static final String PRODUCTS = "products";
	
	public static final String AUTO_VERIFY = "autoVerify";
	public static final String CUSTOM_WEBVIEW = "customWebview";
	public static final String USE_SANDBOX = "useSandbox";
	public static final String ACTIVE = "active";
	
	public static final String VID = "vid";
	/**
	 * LINK_URL holds plain "url" rather than a longer form. Any other key that also uses "url"
	 * would share this entry.
	 */
	public static final String LINK_URL = "url";
	public static final String APP_LINK_URL ="appLinkURL";
	public static final String REDIRECT_URL = "redirectURL";
	/**
	 * IMAGE_DATA holds "data", the same literal as DATA, so both names refer to one key. IMAGE is
	 * a separate key, "image".
	 */
	public static final String IMAGE_DATA = "data";
	public static final String IMAGE = "image";
	public static final String THUMBNAIL_URL = "thumbnailURL";
	public static final String VIDEO_URL = "videoURL";
	public static final String CUSTOM_SELECT = "customSelect";
	public static final String BADGE_URL = "badgeImageUrl";
	public static final String PRICE = "price";
	public static final String DISPLAY_PRICE = "displayPrice";
	public static final String QUANTITY = "quantity";
	public static final String UPDATE_HIVE_USER_REPAYMENT = "updateHiveUserRepayment";
	public static final String IS_BADGE_EXIST = "isBadgeExist";
	public static final String BROADCAST_ACTION = "broadcastAction";
	public static final String CURRENT_VID_DATA = "currentVidData";
	public static final String USED_VID_DATA = "usedVidData";
	public static final String MESSAGE_BLOCKED = "messageBlocked";
	public static final String NEW_MESSAGE_COUNT = "newMessageCount";
	public static final String MESSAGE_COUNT = "messageCount";
	public static final String OTHER = "other";
	public static final String SESSION_TOKEN = "sessionToken";
	public static final String USE_DEVELOP = "useDevelop";
	public static final String MORE_GAMES = "moreGames";
	/**
	 * MORE_GAMES_FINISH_APP holds only "finishApp" and does not carry the "moreGames" text of
	 * MORE_GAMES.
	 */
	public static final String MORE_GAMES_FINISH_APP = "finishApp";
	public static final String OPEN = "open";
	public static final String USE_STAGING = "useStaging";
	public static final String MARKET_TARGET = "marketTarget";
	public static final String PUSH_TOKEN = "pushToken";
	public static final String HIVEIAP_SERIES_INFO = "seriesInfo";
	public static final String MARKET_ID = "marketId";
	public static final String PID_LIST_LEBI = "pidList_lebi";
	public static final String MARKET_ID_LIST = "marketIds";
	public static final String VIEW = "view";
	public static final String VIEW_ID = "viewId";
	public static final String BANNER = "banner";
	public static final String BANNER_TYPE = "bannerType";
	public static final String GAME_LANGUAGE = "gameLanguage";
	/**
	 * GETNOTICE repeats NOTICE's literal "notice"; the two are interchangeable in lookups.
	 */
	public static final String GETNOTICE = "notice";
	public static final String PERMISSION = "permission";
	public static final String LOCAL = "local";
	public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "permissionWriteExternalStorage";
	public static final String DEVICE_TOKEN = "deviceToken";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String INAPP_ID = "inappId";
	public static final String POSTBOX = "postbox";
	public static final String TICKER = "ticker";
	public static final String OZSTORE = "ozstore";
	public static final String DIRECT = "direct";
	/**
	 * MAIN_PAGE holds "main", which is shorter than its name.
	 */
	public static final String MAIN_PAGE = "main";
	public static final String AFTER = "after";
	public static final String OPERATION_GCM = "operationGCM";
	public static final String SENDER_ID_LIST = "senderIdList";
	public static final String OPERATION_LOCAL = "operationLocal";
	public static final String MERCURY_USE_IMAGE_BANNER = "useImageBanner";
	public static final String MERCURY_SHOW_EVENT_USE_LEGACY_BANNER = "fullBannerLegacy";
	public static final String USE_THIRDPARTY_PUSH = "useThirdPartyPush";
	public static final String USE_JPUSH = "useJpush";
	public static final String USE_AMAZONPUSH = "useAmazonPush";
	
	public static final String RESULT_MSG = "resultMsg";
	/**
	 * DATA equals IMAGE_DATA ("data"), so a map can hold only one of the two at a time.
	 */
	public static final String DATA = "data";
	public static final String REFRESH = "refresh";
	public static final String TYPE = "type";
	
	public static final String GOOGLEPLUS_ID = "googleplusId";
	public static final String FACEBOOK_ID = "facebookId";
	public static final String SINAWEIBO_ID = "sinaweiboId";
	public static final String USER_INFO = "userInfo";
	public static final String ADDITIONALINFO = "additionalInfo";
	
	public static final String SERVICE = "service";
	
	public static final String LOCALIZED_TITLE = "localizedTitle";
	public static final String LOCALIZED_DESCRIPTION = "localizedDescription";
	/**
	 * RECEIPT and INAPP_V4_RECEIPT both hold "receipt", so both names resolve to the same entry.
	 */
	public static final String RECEIPT = "receipt";
	public static final String IS_PURCHASE_SUCCESS = "isPurchaseSuccess";
	
	public static final String DID = "did";
	public static final String COUNTRY = "country";
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthDay";
	public static final String PROFILE_IMAGE_URL = "profileImageURL";
	public static final String RECEIVED_INVITE = "receivedInvite";
	
	/**
	 * The constant name is spelled GET_INVITAIONS, while its literal is "getInvitations". A search
	 * by one spelling will not find the other.
	 */
	public static final String GET_INVITAIONS = "getInvitations";
	
	public static final String HIVEIAP_PRODUCT_TYPE = "productType";
	
	public static final String HIVEIAP_SALES_START_UTC = "salesStartUTC";
	public static final String HIVEIAP_SALES_EXPIRE_UTC = "salesExpireUTC";
	public static final String HIVEIAP_SERIES_TOTAL_COUNT = "seriesTotalCount";
	public static final String HIVEIAP_SERIES_SEQUENCE = "seriesSeq";
	public static final String HIVEIAP_SERIES_PURCHASE_STATUS = "seriesPurchaseStatus";
	
	public static final String INAPP_V4_PRODUCT_LIST = "productList";
	public static final String INAPP_V4_MARKET_LIST = "marketList";
	/**
	 * INAPP_V4_RECEIPT equals RECEIPT, whereas INAPP_V4_RECEIPT_LIST ("receiptList") is a distinct
	 * key.
	 */
	public static final String INAPP_V4_RECEIPT = "receipt";
	public static final String INAPP_V4_RECEIPT_LIST = "receiptList";
	
	/**
	 * Both item-type literals are lowercase words; exact case is needed for equals to match them.
	 */
	public static final String INAPP_V4_ITEM_TYPE_CONSUMABLE = "consumable";
	public static final String INAPP_V4_ITEM_TYPE_SUBSCRIPTION = "subscription";

	/**
	 * The INAPP_V4_MARKET_* values are snake_case identifiers.
	 * INAPP_V4_MARKET_HUAWAI_APPGALLERY_CHINA differs from INAPP_V4_MARKET_HUAWEI_APPGALLERY only
	 * by the "_china" suffix. equals tells the two apart, but startsWith("huawei_appgallery")
	 * matches both.
	 */
	public static final String INAPP_V4_MARKET_HIVE_LEBI = "hive_lebi";
	public static final String INAPP_V4_MARKET_GOOGLE_PLAYSTORE = "google_playstore";
	public static final String INAPP_V4_MARKET_HUAWEI_APPGALLERY = "huawei_appgallery";
	public static final String INAPP_V4_MARKET_HUAWAI_APPGALLERY_CHINA = "huawei_appgallery_china";
	public static final String INAPP_V4_MARKET_XIAOMI_APPSTORE = "xiaomi_appstore";
	public static final String INAPP_V4_MARKET_ONESTORE = "onestore";
	public static final String INAPP_V4_MARKET_APPLE_APPSTORE = "apple_appstore";
	public static final String INAPP_V4_MARKET_SAMSUNG_GALAXYSTORE = "samsung_galaxystore";
	public static final String INAPP_V4_MARKET_OPPO_APPMARKET = "oppo_appmarket";
	public static final String INAPP_V4_MARKET_VIVO_APPSTORE = "vivo_appstore";
	public static final String INAPP_V4_MARKET_AMAZON_APPSTORE = "amazon_appstore";
	public static final String INAPP_V4_MARKET_TENCENT_APPSTORE = "tencent_appstore";
	public static final String INAPP_V4_MARKET_FACEBOOK_CLOUD_GAME = "facebook_cloud_game";
	
	public static final String HIVEIAP_GAME_PRODUCT = "gameProduct";
	public static final String HIVEIAP_GAME_TRANSACTIONID = "gameTransactionId";
	public static final String HIVEIAP_GAME_PRODUCT_LIST = "gameProducts";
	public static final String HIVEIAP_GAME_TRANSACTIONID_LIST = "gameTransactionIds";
	
	public static final String MM = "mm";
	
	public static final String LOCATION_CODE = "locationCode";

    /**
     * The orientation key pairs with the three values that follow: "portrait", "landscape" and
     * "all". The last of these equals ALL.
     */
    public static final String SOCIAL_INITIALIZE_HIVE_ORIENTATION = "hiveOrientation";
    public static final String SOCIAL_INITIALIZE_HIVE_ORIENTATION_PORTRAIT = "portrait";
    public static final String SOCIAL_INITIALIZE_HIVE_ORIENTATION_LANDSCAPE = "landscape";
    public static final String SOCIAL_INITIALIZE_HIVE_ORIENTATION_ALL = "all";
	/**
	 * SHOP_TYPE ("shopType") is a separate key from SHOP ("shop") and SHOPINFO ("shopInfo"),
	 * despite the shared prefix.
	 */
	public static final String SHOP_TYPE = "shopType";

}
