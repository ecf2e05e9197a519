/*
 * Holds string keys under the "social." prefix for a uid, its session token, and PGS enable,
 * retry-count and max-retry settings.
 */
package com.galvivo.impl.social;

public class SocialKeys {
    public final static String UID = "social.uid";
    public final static String UID_SESSION_TOKEN = "social.session_token";
    public final static String ENABLE_PGS = "social.pgs.enable";
    public final static String RETRY_PGS = "social.pgs.retry_count";
    public final static String MAX_RETRY_PGS = "social.pgs.max_retry";
}
