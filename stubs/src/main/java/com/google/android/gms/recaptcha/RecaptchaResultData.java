// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.RecaptchaResultData.
package com.google.android.gms.recaptcha;

public class RecaptchaResultData {
    private final String tokenResult;

    public RecaptchaResultData(String tokenResult) { this.tokenResult = tokenResult; }

    public String getTokenResult() { return tokenResult; }
}
