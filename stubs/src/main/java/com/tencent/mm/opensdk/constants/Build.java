// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.constants.Build: API levels of the WeChat app.
package com.tencent.mm.opensdk.constants;

public final class Build {
    /** Lowest WeChat app API level that takes payment requests. */
    public static final int PAY_SUPPORTED_SDK_INT = 570425345;

    private Build() {}
}
