// Stand-in for com.singular.sdk.SingularConfig (API key and secret).
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    private final String secret;

    public SingularConfig(String apiKey, String secret) { this.apiKey = apiKey; this.secret = secret; }

    boolean isValid() { return apiKey != null && !apiKey.isEmpty() && secret != null && !secret.isEmpty(); }
}
