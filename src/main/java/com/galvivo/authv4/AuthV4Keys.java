/*
 * Defines string names that all share the "authv4." prefix. They are grouped into device identity,
 * session and profile, download version checks, a mirror domain, device-check fields, agreement
 * state and serialized player info. Every value is distinct, so no two names collide if they are
 * used in the same lookup.
 */
package com.galvivo.authv4;

/**
 * Every field is a compile-time constant, so Java inlines its value into the classes that
 * reference it; changing a value means those classes must be recompiled too.
 */
public class AuthV4Keys {
    /**
     * This differs from DEVICECHECK_DID below, whose value is "authv4.devicecheck_did".
     */
    public static final String DID = "authv4.did";

    public static final String HIVE_SESSION = "authv4.hive_session";
    public static final String HIVE_MEMBER_SESSION = "authv4.hive_member_session";
    public static final String HIVE_UID = "authv4.hive_uid";
    public static final String HIVE_PROFILE_IMG = "authv4.hive_profile_img";
    public static final String HIVE_PROFILE_NAME = "authv4.hive_profile_name";

    /**
     * Both values end in "_ver" rather than the "VERSION" in the constant names, so code matching
     * raw strings must use the values.
     */
    public static final String DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check_app_ver";
    public static final String PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4.prepare_download_check_app_ver";

    public static final String MIRROR_SERVER_DOMAIN = "authv4.mirror_server_domain";

    /**
     * Each name in this group is the prefix, then "devicecheck_", then the lower-case form of the
     * field name.
     */
    public static final String DEVICECHECK_DEVICE_ID = "authv4.devicecheck_device_id";
    public static final String DEVICECHECK_ADVERTISING_ID = "authv4.devicecheck_advertising_id";
    public static final String DEVICECHECK_MAC = "authv4.devicecheck_mac";
    public static final String DEVICECHECK_MDN = "authv4.devicecheck_mdn";
    public static final String DEVICECHECK_ANDROID_ID = "authv4.devicecheck_android_id";
    public static final String DEVICECHECK_DEVICE_MODEL = "authv4.devicecheck_device_model";
    public static final String DEVICECHECK_APP_VERSION = "authv4.devicecheck_app_version";
    public static final String DEVICECHECK_LANGUAGE = "authv4.devicecheck_language";
    public static final String DEVICECHECK_GAME_LANGUAGE = "authv4.devicecheck_game_language";
    public static final String DEVICECHECK_COUNTRY = "authv4.devicecheck_country";
    public static final String DEVICECHECK_OS_VERSION = "authv4.devicecheck_os_version";
    public static final String DEVICECHECK_OS_API_LEVEL = "authv4.devicecheck_os_api_level";
    public static final String DEVICECHECK_EMULATOR = "authv4.devicecheck_emulator";
    public static final String DEVICECHECK_IS_ROOTING = "authv4.devicecheck_is_rooting";
    public static final String DEVICECHECK_ZONE = "authv4.devicecheck_zone";
    public static final String DEVICECHECK_DID = "authv4.devicecheck_did";

    public static final String AGREEMENT_LOCAL_VERSION = "authv4.agreement_local_ver";
    public static final String AGREEMENT_IS_SENT = "authv4.agreement_is_sent";
    public static final String AGREEMENT_VERSION_TERMS = "authv4.agreement_version_terms";
    public static final String AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data";
    /**
     * The value ends in "agreement_local_file", without the "_NAME" of the constant.
     */
    public static final String AGREEMENT_LOCAL_FILE_NAME = "authv4.agreement_local_file";
    public static final String AGREEMENT_REVIEW_URL = "authv4.agreement_review_url";
    public static final String AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list";

    /**
     * The value is "player_info_json", though the constant name says SERIALIZE.
     */
    public static final String PLAYER_INFO_SERIALIZE = "authv4.player_info_json";
}
