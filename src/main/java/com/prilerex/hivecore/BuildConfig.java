package com.prilerex.hivecore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.prilerex.hivecore";
    public static final String BUILD_TYPE = "release";
    public static final int LIBRARY_VERSION_CODE = 160004;
    public static final String LIBRARY_VERSION_NAME = "16.0.4";
    public static final String SDK_VERSION_NAME = "4.16.0.4";
    public static final String SDK_V1_VERSION_NAME = "1.20.0.0";
    public static final String SDK_C2S_VERSION_NAME = "C2S.20.0.0";
    public static final String SDK_BUILD_TIME = "202208181441";
}
