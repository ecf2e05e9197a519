// Stand-in for Google Play services tasks: com.google.android.gms.tasks.Task, always already complete.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) { this.result = result; this.exception = exception; }

    public boolean isSuccessful() { return exception == null; }
    public Exception getException() { return exception; }

    public TResult getResult() {
        // Wraps in IllegalStateException; the real Task throws RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
