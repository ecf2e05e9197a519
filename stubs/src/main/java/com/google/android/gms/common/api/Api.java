// Stand-in for Google Play services: com.google.android.gms.common.api.Api (an API a GoogleApiClient connects to).
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;
    private final boolean requiresSignIn;

    /** requiresSignIn: the API can connect only for a signed-in Google account. */
    public Api(String name, boolean requiresSignIn) { this.name = name; this.requiresSignIn = requiresSignIn; }

    public boolean requiresSignIn() { return requiresSignIn; }

    @Override public String toString() { return name; }
}
