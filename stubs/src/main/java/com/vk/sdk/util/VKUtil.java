// Stand-in for the VK SDK's com.vk.sdk.util.VKUtil.
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class VKUtil {
    private VKUtil() {}

    /** SHA-1 fingerprints (hex) of the package's signing certificates; one null entry when it has none. */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            signatures = null;
        }
        if (signatures == null || signatures.length == 0) return new String[1];
        String[] result = new String[signatures.length];
        try {
            for (int i = 0; i < signatures.length; i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray())) {
                    hex.append(String.format("%02X", b));
                }
                result[i] = hex.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
