/*
 * Holds string keys, each prefixed with "push.", naming push-related values: registration IDs per
 * push service, notice and night consent flags, running-state switches, saved delay times, badge
 * count and the push, sound and vibration switches.
 */
package com.galvivo.push

object PushKeys {
    val RECEIVED_PUSH = "push.received_push"

    val REGID_FCM = "push.regid_fcm"
    val REGID_AMAZON = "push.regid_amazon"
    val REGID_FACEBOOK = "push.regid_facebook"

    val IS_AGREE_NOTICE = "push.is_agree_notice"
    val IS_AGREE_NIGHT = "push.is_agree_night"

    val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_push_enabled_on_running"
    val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_push_enabled_on_running"
    val SAVED_DELAY_ELAPSED_TIME = "push.saved_delay_elapsed_time"
    val SAVED_DELAY_CURRENT_TIME = "push.saved_delay_current_time"
    val BADGE_COUNT = "push.badge_count"
    val FCM_REGISTRATION_DATE = "push.fcm_registration_date"

    val USE_PUSH = "push.use_push"
    val USE_SOUND = "push.use_sound"
    val USE_VIB = "push.use_vib"
}
