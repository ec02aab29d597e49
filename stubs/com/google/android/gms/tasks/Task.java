// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// operation that completed when it was made; listeners added later are called at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Called here, not posted to main thread.
        if (mException == null) listener.onSuccess(mResult);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) listener.onFailure(mException);
        return this;
    }
}
