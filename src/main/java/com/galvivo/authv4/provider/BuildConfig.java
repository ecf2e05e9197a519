package com.galvivo.authv4.provider;

/**
 * Build values of the authv4 provider module (generated form; set per build).
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.authv4.provider";
    // Services ID that Sign in with Apple issues to the SDK's own web sign-in (client_id)
    public static final String HIVE_AUTH_SIGNINAPPLE_HIVE_CLIENTID = "com.galvivo.authv4.signinapple";
}
