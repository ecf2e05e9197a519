/*
 * Gathers, as static fields, the string keys and slash-separated request names that the package
 * writes into and reads from JSON, plus the integer codes that pair an activity launch with its
 * returned result; every field except the player-id one is a compile-time constant, so reading the
 * others runs no code.
 */
package com.daldavel.peppermint;

import com.galvivo.social.SocialKeys;

/**
 * Every member is a static field and there are no methods, so the class is referenced only by
 * name, never through an instance.
 */
public class PeppermintConstant {
    /**
     * This is the only field whose value comes from a call rather than a literal, so it is not a
     * compile-time constant: it is read from SocialKeys.INSTANCE when this class is first
     * initialized, it is not inlined into callers, and reading it is what triggers that
     * initialization.
     */
    public static final String PEPPERMINT_DATA_PGS_PLAYERID = SocialKeys.INSTANCE.getPGS_PLAYERID();

    // JSON KEY
    public static final String JSON_KEY_ERROR_CODE = "error_code";
    public static final String JSON_KEY_ERROR_MSG = "error_msg";
    public static final String JSON_KEY_DATA = "data";

    public static final String JSON_KEY_PARAMS = "params";
    public static final String JSON_KEY_URL = "url";
    public static final String JSON_KEY_SERVICE = "service";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_ADDRESS = "address";
    public static final String JSON_KEY_RECEIVERS = "receivers";

    public static final String JSON_KEY_ID = "id";

    public static final String JSON_KEY_DID = "did";
    public static final String JSON_KEY_UID = "uid";
    /**
     * Holds the same string as JSON_KEY_APPID further down, so either name reads or writes the
     * same JSON entry; changing one value without the other makes them address different entries.
     */
    public static final String JSON_KEY_APP_ID = "appid";
    /**
     * Unlike the plain keys around it, this value, like JSON_KEY_GUEST_BIND, JSON_KEY_AUTH_BY_PGS
     * and JSON_KEY_GUEST_ACQUIRE_UID, contains a slash, the same segment/name form the
     * SOCIAL_REQUEST_ values use.
     */
    public static final String JSON_KEY_CHECK_PRE_LOGIN = "pgs/check_login";
    public static final String JSON_KEY_GUEST_BIND = "guest/bind";
    public static final String JSON_KEY_SOCIAL_SERVICE_PGS = "googlepgs";
    public static final String JSON_KEY_AUTH_BY_PGS = "pgs/signup";
    /**
     * Same string "token" as JSON_KEY_TOKEN, so both names address one entry.
     */
    public static final String JSON_KEY_PGS_ACCESS_TOKEN = "token";
    public static final String JSON_KEY_PGS_ACCOUNT = "pgsAccount";
    public static final String JSON_KEY_AUTH_BY = "auth_by";
    public static final String JSON_KEY_AUTH = "auth";
    public static final String JSON_KEY_AUTHORIZATION = "is_authorized";
    public static final String JSON_KEY_PLAYERID = "playerid";
    public static final String JSON_KEY_PGS_PLAYERID = "google_player_id";
    public static final String JSON_KEY_USE_PGS = "use_pgs";
    public static final String JSON_KEY_SESSION_KEY = "sessionkey";
    public static final String JSON_KEY_DID_LOGOUT = "didLogout";
    public static final String JSON_KEY_GUEST_LOGIN_REPAYMENT_COMPLETE = "guest_login_repayment_complete";

    public static final String JSON_KEY_SYNC_COUNT = "sync_count";
    public static final String JSON_KEY_TYPE = "type";

    public static final String JSON_KEY_APPID = "appid";
    public static final String JSON_KEY_PLAYER_NAME = "playername";

    /**
     * These keys are in mixed case, as are several below; JSON object keys match case-sensitively,
     * so the spelling must be kept exactly.
     */
    public static final String JSON_KEY_ACTION_KEY_TYPE = "ActionKeyType";
    public static final String JSON_KEY_ACTION_KEY_VALUE = "ActionKeyValue";
    public static final String JSON_KEY_SERVER_TOAST = "servertoast";
    public static final String JSON_KEY_DIALOG = "dialog";
    public static final String JSON_KEY_ACTION = "action";
    public static final String JSON_KEY_DOWNLOAD_URL = "downloadurl";

    public static final String JSON_KEY_RETRY_PGS = "retryPGS";
    public static final String JSON_KEY_MAX_RETRY_PGS = "maxretrypgs";

    public static final String JSON_KEY_GAME_NAME = "gamename";
    public static final String JSON_KEY_LAST_ACCOUNT = "lastAccount";
    public static final String JSON_KEY_LOGOUT = "logout";
    public static final String JSON_KEY_LOGIN_TYPE = "loginType";
    public static final String JSON_KEY_LOGOUT_HISTORY = "logoutHistory";

    public static final String JSON_KEY_LANGUAGE = "language";
    public static final String JSON_KEY_COUNTRY = "country";
    public static final String JSON_KEY_IS_ANDROID_PC = "is_android_pc";

    public static final String JSON_KEY_PICTURE = "picture";
    public static final String JSON_KEY_EMAIL = "email";
    public static final String JSON_KEY_SECOND_EMAIL = "second_email";
    public static final String JSON_KEY_PHONE = "phone";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_REALNAME_CHECK_HUAWEI_NEED_NAME_VERIFY = "need_name_verify";

    public static final String JSON_KEY_REALNAME_CHECK_VIVO_STATUS = "VivoRealNameStatus";
    public static final String JSON_KEY_GUEST_ACQUIRE_UID = "guest/acquire_uid";
    public static final String JSON_KEY_BIRTHDAY = "birthday";
    public static final String JSON_KEY_BIO = "bio";
    public static final String JSON_KEY_ABOUT = "about";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_SCREEN_NAME = "screen_name";
    public static final String JSON_KEY_USERNAME = "username";
    public static final String JSON_KEY_GENDER = "gender";
    public static final String JSON_KEY_TOKEN = "token";
    public static final String JSON_KEY_REALNAME_CHECK_RETRY = "retryRealNameCheck";
    public static final String JSON_KEY_REALNAME_CHECK_APP_EXIT = "appexitRealNameCheck";

    public static final String JSON_KEY_IS_MDN = "is_mdn";
    public static final String JSON_KEY_ADDRESS_PERMISSION = "addresspermission";
    public static final String JSON_KEY_PHONE_PERMISSION = "phonepermission";

    public static final String JSON_KEY_REDIRECT_URI = "redirect_uri";

    public static final String JSON_KEY_USERS = "users";
    public static final String JSON_KEY_RESULT = "result";
    public static final String JSON_KEY_LIMIT = "limit";

    public static final String JSON_KEY_FRIENDS = "friends";

    /**
     * Every request name shares the "social/" prefix and each value is distinct, so a value
     * identifies exactly one request; being constant expressions, they can also serve as case
     * labels in a switch on a String.
     */
    public static final String SOCIAL_REQUEST_UNKNOWN = "social/unknown";
    public static final String SOCIAL_REQUEST_CONNECT = "social/connect";
    public static final String SOCIAL_REQUEST_QUERY = "social/query";
    public static final String SOCIAL_REQUEST_LOGOUT = "social/logout";
    public static final String SOCIAL_REQUEST_SHARE_APP_ACTIVITY = "social/share_app_activity";
    public static final String SOCIAL_REQUEST_IS_AUTHORIZED = "social/is_authorized";
    public static final String SOCIAL_REQUEST_FRIENDS = "social/request_friends";
    public static final String SOCIAL_REQUEST_USER_PROFILE = "social/request_user_profile";
    public static final String SOCIAL_REQUEST_USER_PROFILE_IMAGE = "social/user_profile_image";
    public static final String SOCIAL_REQUEST_APP_EXIT = "social/appexit";
    public static final String SOCIAL_REQUEST_INVITATION_LIST = "social/request_invitation_list";
    public static final String SOCIAL_REQUEST_USER_TOKEN = "social/request_user_token";
    public static final String SOCIAL_REQUEST_SEND_APP_MESSAGE = "social/send_app_message";
    public static final String SOCIAL_REQUEST_SEND_APP_INVITATION = "social/send_app_invitation";
    public static final String SOCIAL_REQUEST_RECEIVED_INVITE = "social/received_invite";
    public static final String SOCIAL_REQUEST_INVITE_DIALOG = "social/invite_dialog";
    public static final String SOCIAL_REQUEST_BUSINESS_MODEL = "social/business_model";
    public static final String SOCIAL_REQUEST_CHECK_REALNAME = "social/checkRealName";

    /**
     * request code for connection failure callback
     */
    public final static int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * The 9000 series runs one by one up to 9003 and the sharing code jumps to 9100; every request
     * code in the class has its own value, so a result handler comparing the returned code can
     * tell which launch it belongs to, and a new code must pick an unused number.
     */
    public final static int REQUEST_CODE_PLAY_SERVICE_ERR = 9001;
    public final static int REQUEST_CODE_RECOVER_PLAY_SERVICE_ERR = 9002;
    public final static int REQUEST_CODE_GOOGLE_SIGN_IN = 9003;
    public final static int REQUEST_CODE_SHARE_APP_ACTIVITY = 9100;

    /**
     * 11101 and 10102 are listed out of order, but neither clashes with any other code here.
     */
    public static final int REQUEST_CODE_QQ_LOGIN = 11101;
    public static final int REQUEST_CODE_QQ_APPBAR = 10102;

    public final static int REQUEST_CODE_HUAWEI_SIGNIN = 12001;

    /**
     * 19500 and 19501 sit apart from the 19000 to 19002 codes below.
     */
    public final static int REQUEST_CODE_PICK_ACCOUNT = 19500;
    public final static int REQUEST_CODE_PICK_ACCOUNT_RECOVER_FROM_AUTH_ERROR = 19501;
    // authenticate at play games service
    public final static int REQUEST_CODE_REAUTH_ACTIVITY = 0x00EA0623;
    /**
     * Together with the code under the next comment these form the consecutive run 19000, 19001,
     * 19002.
     */
    public final static int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 19001;
    public final static int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 19002;
    // Connecting to play game service
    public final static int REQUEST_CODE_PLAY_GAME_SERVICE_ERR = 19000;
    /**
     * A result code rather than a request code; its value 10001 still differs from every request
     * code in the class.
     */
    public final static int RESULT_CODE_RECONNECT_REQUIRED = 10001;

    /**
     * Written in hexadecimal: 0x000CA003 is 827395, 0x0000CA00 is 51712 and 0x0000A1B0 is 41392,
     * so these three differ from each other and from the decimal codes above.
     */
    public static final int REQUEST_CODE_CROP_FROM_CAMERA = 0x000CA003;
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 0x0000CA00;
    public static final int REQUEST_CODE_PICK_FROM_ALBUM = 0x0000A1B0; // Pick from album
}
