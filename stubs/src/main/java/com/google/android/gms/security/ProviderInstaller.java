// Stand-in for Google Play services: com.google.android.gms.security.ProviderInstaller.
// The platform's own security provider is taken as current, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }
}
