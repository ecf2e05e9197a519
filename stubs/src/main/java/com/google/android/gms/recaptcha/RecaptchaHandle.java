// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.RecaptchaHandle.
package com.google.android.gms.recaptcha;

public class RecaptchaHandle {
    final String siteKey;
    volatile boolean closed;

    RecaptchaHandle(String siteKey) { this.siteKey = siteKey; }
}
