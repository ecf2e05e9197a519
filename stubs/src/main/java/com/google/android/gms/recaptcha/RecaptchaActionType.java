// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.RecaptchaActionType.
package com.google.android.gms.recaptcha;

public class RecaptchaActionType {
    private final String name;

    public RecaptchaActionType(String name) { this.name = name; }

    public String getName() { return name; }
}
