// Stand-in for com.adjust.sdk.AdjustConfig (Adjust Android SDK 4.x).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private boolean hasAppSecret;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    /**
     * The five values are ignored here; Adjust uses them to sign its requests.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) { hasAppSecret = true; }

    @Override public String toString() { return appToken + " " + environment + (hasAppSecret ? " signed" : ""); }
}
