// Stand-in for the Tencent AV SDK's com.tencent.av.sig.AuthBuffer: the room ticket, signed with the app's key.
package com.tencent.av.sig;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthBuffer {
    private static final AuthBuffer INSTANCE = new AuthBuffer();

    public static AuthBuffer getInstance() { return INSTANCE; }

    /** HMAC-SHA256 of the ticket fields under the key; null when there is no key. */
    public byte[] genAuthBuffer(int sdkAppId, int roomId, String identifier, int accountType, String key,
                                int expireSeconds, int privilege) {
        if (key == null || key.isEmpty()) return null;
        String fields = sdkAppId + ":" + roomId + ":" + identifier + ":" + accountType + ":"
                + (System.currentTimeMillis() / 1000 + expireSeconds) + ":" + privilege;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(fields.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
