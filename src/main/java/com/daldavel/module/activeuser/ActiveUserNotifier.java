package com.daldavel.module.activeuser;

/**
 * Hears how ActiveUser.start ended: 0 on success, otherwise the error.
 */
public interface ActiveUserNotifier {
    /**
     * start reports through this once it has ended; nonzero means start did not succeed.
     */
    void onActiveUserResult(int result);
}
