package com.daldavel.module;

/**
 * The app id the social module was initialized with, read by the SNS hub.
 */
public class C2SModuleAppInfo {
    private static final C2SModuleAppInfo instance = new C2SModuleAppInfo();

    /**
     * Null until setAppId runs. Written and read without locking.
     */
    private String appId;

    public static C2SModuleAppInfo getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
