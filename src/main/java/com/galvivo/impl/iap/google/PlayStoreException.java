/*
 * Wraps a PlayStoreResult as a checked exception; the result's message becomes the exception
 * message, and getResult returns the full result.
 */
package com.galvivo.impl.iap.google;

public class PlayStoreException extends Exception {

    PlayStoreResult mResult;

    public PlayStoreException(PlayStoreResult r) {
        this(r, null);
    }

    public PlayStoreException(int response, String message) {
        this(new PlayStoreResult(response, message));
    }

    public PlayStoreException(PlayStoreResult r, Exception cause) {
        // Every other constructor ends up here, so mResult is always set.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public PlayStoreException(int response, String message, Exception cause) {
        this(new PlayStoreResult(response, message), cause);
    }

    public PlayStoreResult getResult() {
        return mResult;
    }
}
