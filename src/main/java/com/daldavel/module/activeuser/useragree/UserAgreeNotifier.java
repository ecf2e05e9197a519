package com.daldavel.module.activeuser.useragree;

/**
 * Hears that the terms shown by ActiveUser.showUserAgreeTerms were closed: 0, or -1 when they
 * could not be shown.
 */
public interface UserAgreeNotifier {
    /**
     * Called once the terms are gone, whether they were closed or never shown.
     */
    void onUserAgreeResult(int result);
}
