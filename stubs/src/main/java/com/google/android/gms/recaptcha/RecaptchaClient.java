// Stand-in for reCAPTCHA on Android: com.google.android.gms.recaptcha.RecaptchaClient.
// No reCAPTCHA server stands behind it: a token is an opaque random string naming the site key and
// action, for the back-end stand-in to judge. A blank site key or a closed handle fails.
package com.google.android.gms.recaptcha;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class RecaptchaClient {
    RecaptchaClient() {}

    public Task<RecaptchaHandle> init(String siteKey) {
        if (siteKey == null || siteKey.trim().isEmpty()) return Tasks.forException(error("Invalid site key"));
        return Tasks.forResult(new RecaptchaHandle(siteKey));
    }

    public Task<RecaptchaResultData> execute(RecaptchaHandle handle, RecaptchaAction action) {
        if (handle.closed) return Tasks.forException(error("Handle is closed"));
        String token = handle.siteKey + "." + action.getAction().getName() + "." + UUID.randomUUID();
        return Tasks.forResult(new RecaptchaResultData(token));
    }

    public Task<Boolean> close(RecaptchaHandle handle) {
        boolean wasOpen = !handle.closed;
        handle.closed = true;
        return Tasks.forResult(wasOpen);
    }

    private static ApiException error(String message) { return new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, message)); }
}
