package com.galvivo.social

/**
 * Key names used to store and read social-module settings and session values.
 */
object SocialKeys {
    /**
     * These strings name stored values, so renaming one orphans whatever was saved under the old
     * name.
     */
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.session_token"
    val ENABLE_PGS = "social.pgs.enable"
    val RETRY_PGS = "social.pgs.retry_count"
    val MAX_RETRY_PGS = "social.pgs.max_retry"
    val PGS_PLAYERID = "social.pgs.player_id"
    val PEPPERMINT = "social.peppermint"
    val PEPPERMINT_GUEST = "social.peppermint_guest"
}
