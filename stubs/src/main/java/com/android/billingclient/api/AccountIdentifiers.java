// Stand-in for Google Play Billing Library 5.x (not served here): the account id a purchase was made for.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; }

    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
}
