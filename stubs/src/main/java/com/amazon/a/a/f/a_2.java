// Stand-in for an obfuscated class of the Amazon Appstore SDK (not served here) that the code calls by its
// decompiled name: the SDK's tracker of the activity in front, which its purchase screen is shown over. The
// stand-in shows no purchase screen, so being told of the activity changes nothing.
package com.amazon.a.a.f;

import android.app.Activity;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private a_2() {}

    public static a_2 a() { return INSTANCE; }

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {}
}
