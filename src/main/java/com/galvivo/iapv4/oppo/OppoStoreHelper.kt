package com.galvivo.iapv4.oppo

class OppoStoreHelper {
    /**
     * Check if the OPPO game center SDK is present on the classpath
     */
    internal fun checkOppoSDKAvailable(): Boolean {
        // Lets callers skip every OPPO call when the SDK classes are not packaged, instead of
        // failing with a missing-class error at first use.
        return try {
            // Any Exception from the lookup counts as unavailable, not only
            // ClassNotFoundException.
            Class.forName("com.nearme.game.sdk.GameCenterSDK")
            true
        } catch (classNotFoundException: Exception) {
            false
        }
    }
}
