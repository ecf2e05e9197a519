/*
 * Defines the string names under which the auth code keeps its values in the shared Property
 * store, plus a few fixed values written under some of them. CheckPermission shows the pattern: it
 * loads Property if needed, then reads or sets IS_CHECKED_PERMISSION with the text "true". The
 * class holds no state and needs no call order.
 */
package com.galvivo.auth;

/**
 * Every member is a compile-time String constant, so its text is copied into each caller at build
 * time. Changing a text changes the stored key, and values saved under the old text are no longer
 * found by lookups that use the new one.
 */
public class AuthKeys {
    public static final String ACCOUNT_SESSION_KEY = "auth.account_session_key";
    public static final String ACCOUNT_VID = "auth.account_vid";
    public static final String ACCOUNT_VID_TYPE = "auth.account_vid_type";
    /**
     * The text of AGREEMENT_SCHEME_DATA ends in agreement_data, without scheme. Callers reach it
     * only through the constant, so the name and the text need not match, but the text must stay
     * as it is.
     */
    public static final String AGREEMENT_SCHEME_DATA = "auth.agreement_data";
    public static final String AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_data";
    public static final String AGREEMENT_VERSION = "auth.agreement_version";
    public static final String AGREEMENT_REVIEW_URL = "auth.agreement_review_url";    
    public static final String AGREEMENT_LOCAL_VERSION = "auth.agreement_local_ver";
    public static final String AGREEMENT_LOCAL_FILE_NAME = "auth.agreement_local_file";

    public static final String AGREEMENT_LOG_PROPERTY = "auth.agreement_log_property";
    public static final String AGREEMENT_LOG_VALUE_SENDING = "auth.agreement_log_sending";
    public static final String AGREEMENT_LOG_VALUE_COMPLETED = "auth.agreement_log_completed";
    public static final String AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state";
    /**
     * These values have no auth. prefix. Comparisons against them are exact and case-sensitive, so
     * agree and Agree differ.
     */
    public static final String AGREEMENT_PRIVACY_VALUE_AGREE = "agree";
    public static final String AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed";
    public static final String AGREEMENT_EX_STATE = "auth.agreement_ex_state";
    public static final String DID = "auth.did";
    /**
     * The DIDCHECK_ constants share one prefix and differ only in the suffix. Two constants with
     * equal text would map to one stored entry, so each text must stay unique, including against
     * DID above.
     */
    public static final String DIDCHECK_ANDROID_ID = "auth.didcheck_android_id";
    public static final String DIDCHECK_ADVERTISING_ID = "auth.didcheck_advertising_id";    
    public static final String DIDCHECK_MAC = "auth.didcheck_mac";
    public static final String DIDCHECK_DEVICE_ID = "auth.didcheck_device_id";
    public static final String DIDCHECK_DID = "auth.didcheck_did";
    public static final String DIDCHECK_DEVICE_MODEL = "auth.didcheck_device_model";
    public static final String DIDCHECK_OS_API_LEVEL = "auth.didcheck_os_api_level";
    public static final String DIDCHECK_APP_VERSION = "auth.didcheck_app_version";
    public static final String DIDCHECK_OS_VERSION = "auth.didcheck_os_version";
    public static final String DIDCHECK_LANGUAGE = "auth.didcheck_language";
    public static final String DIDCHECK_MDN = "auth.didcheck_mdn";
    public static final String DIDCHECK_IS_ROOTING = "auth.didcheck_is_rooting";    
    public static final String DIDCHECK_EMULATOR = "auth.didcheck_emulator";
    public static final String DIDCHECK_COUNTRY = "auth.didcheck_country";
    public static final String DIDCHECK_ZONE = "auth.didcheck_zone";
    public static final String DIDCHECK_GAME_LANGUAGE = "auth.didcheck_game_language";
    public static final String GUEST_SESSION_KEY = "auth.guest_session_key";
    public static final String GUEST_VID = "auth.guest_vid";
    public static final String GUEST_VID_TYPE = "auth.guest_vid_type";
    /**
     * Its text uses camelCase, unlike its snake_case neighbours; a lookup must use this exact
     * spelling, since keys are matched as whole strings.
     */
    public static final String IS_AUTHORIZED = "auth.isAuthorized";
    /**
     * CheckPermission.isChecked counts the check as done only when this entry holds exactly
     * "true", and checked writes that text; a missing entry or any other text reads as not done.
     */
    public static final String IS_CHECKED_PERMISSION = "auth.is_checked_permission";
    /**
     * Set once the permission view page, or the view data for a custom one, has been shown.
     */
    public static final String PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown";
    public static final String PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown";
    /**
     * Set once the older SDK's stored data has been copied over, so the copy runs only once.
     */
    public static final String MIGRATION_COMPLETION = "auth.migration_completion";
    public static final String AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid";
    public static final String SESSION_LAST_STOP_TIME = "auth.session_last_stop_time";
    public static final String SESSION_LAST_SESSION = "auth.session_last_session";
    public static final String SESSION_LIMIT_TIME = "auth.session_limit_time";
    public static final String SESSION_LIMIT_NUM = "auth.session_limit_num";
    public static final String SESSION_LAST_SEND_TIME = "auth.session_last_send_time";
    public static final String SESSION_DATA = "auth.session_data";
    public static final String DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_ver";   

    /**
     * INSTALL_REFERRER and IS_SENT_REFERRER are separate entries, so setting one leaves the other
     * as it was.
     */
    public static final String INSTALL_REFERRER = "auth.referrer";
    public static final String IS_SENT_REFERRER = "auth.is_sent_referrer";
}
