// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.Recaptcha.
package com.google.android.gms.recaptcha;

import android.app.Activity;

public final class Recaptcha {
    private Recaptcha() {}

    public static RecaptchaClient getClient(Activity activity) { return new RecaptchaClient(); }
}
