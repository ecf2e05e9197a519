// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.RecaptchaAction.
package com.google.android.gms.recaptcha;

public class RecaptchaAction {
    private final RecaptchaActionType action;

    public RecaptchaAction(RecaptchaActionType action) { this.action = action; }

    public RecaptchaActionType getAction() { return action; }
}
