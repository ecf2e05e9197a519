// Stand-in for com.appsflyer.AppsFlyerConversionListener (the install attribution callbacks; none is used here).
package com.appsflyer;

public interface AppsFlyerConversionListener {}
