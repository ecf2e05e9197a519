/*
 * Collects the string keys under which push state and settings are kept in the shared Property
 * store, plus one duration constant. PushManager reads and writes these keys: the FCM registration
 * id and its timestamp, the pending received-push list, the last seen language and country, and
 * the push, sound and vibration switches. TOKEN_LIFE_TIME is computed in int arithmetic as
 * 1000*60*60*24*14 = 1,209,600,000 ms, which stays below Integer.MAX_VALUE before it is widened to
 * long.
 */
package com.galvivo.impl.push;

public class PushKeys {
    // system keys
    public static final String REGID_FCM                            = "push.regid_fcm";
    public static final String REGID_JPUSH                          = "push.regid_jpush";
    public static final String REGID_AMAZON                         = "push.regid_amazon";
    public static final String IS_REGISTERED_FCM                    = "push.is_registered_fcm";
    public static final String IS_REGISTERED_JPUSH                  = "push.is_registered_jpush";
    public static final String IS_REGISTERED_AMAZON                 = "push.is_registered_amazon";
    /**
     * PushManager.fcmRegistered stores System.currentTimeMillis() here through String.valueOf, so
     * a reader must parse it back as a decimal long in milliseconds.
     */
    public static final String FCM_REGISTRATION_DATE                = "push.fcm_registration_date";

    // Engagement callback variable
    public static final String RECEIVED_PUSH						= "push.received_push";

    // Local/Remote push flags
    public static final String IS_REMOTE_ENABLED_ON_RUNNING         = "push.is_remote_push_enabled_on_running";
    public static final String IS_LOCAL_ENABLED_ON_RUNNING          = "push.is_local_push_enabled_on_running";

    // for checking language&country changed
    public static final String LANGUAGE							    = "push.language";
    /**
     * PushManager.isLanguageChanged compares this key and LANGUAGE against the device locale and
     * overwrites both whenever either one differs.
     */
    public static final String COUNTRY							    = "push.country";

    // for all local push elapsed time, stored in properties when background state.
    public static final String SAVED_DELAY_ELAPSED_TIME				= "push.saved_delay_elapsed_time";
    public static final String SAVED_DELAY_CURRENT_TIME				= "push.saved_delay_current_time";

    // for tap icon badge delete feature property key
    public static final String BADGE_COUNT                          = "push.badge_count";

    // 2weeks
    public static final long TOKEN_LIFE_TIME                        = 1000 * 60 * 60 * 24 * 14;

    // setting keys
    public static final String USE_PUSH                             = "push.use_push";
    /**
     * PushManager.loadConfig reads USE_PUSH, USE_SOUND and USE_VIBRATION as text. An absent key
     * counts as true, and any other value goes through Boolean.parseBoolean, so only a
     * case-insensitive "true" turns the setting on.
     */
    public static final String USE_SOUND                            = "push.use_sound";
    public static final String USE_VIBRATION                        = "push.use_vibration";
    public static final String USE_NOTICE                           = "push.use_notice";
    public static final String USE_NOTICE_NIGHT                     = "push.use_notice_night";
    public static final String USE_LOG                              = "push.use_log";
    public static final String USE_TEST_SERVER                      = "push.use_test_server";
    public static final String ENABLE_LOGGING                       = "push.enable_logging";
    public static final String SENDERID                             = "push.senderid";
    public static final String SUPPORT_EMAIL                        = "push.support_email";
}
