package com.daldavel.module;

/**
 * Receives the result of one module call: the result argument, and an error (null or Success when
 * the call succeeded).
 */
public interface C2SModuleCompletionHandler {
    /**
     * Each pushed handler is given at most one result, on the thread that delivers it.
     */
    void onComplete(C2SModuleArgument argument, C2SModuleError error);
}
