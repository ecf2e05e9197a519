// Stand-in for the AppsFlyer SDK entry point (com.appsflyer.AppsFlyerLib); only the version is asked for.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() { return INSTANCE; }

    public String getSdkVersion() { return "6-standin"; }
}
