// Stand-in for Google Play services' Task: always already complete, with a result or an
// exception; completion listeners are called on the main thread (posted, as the real one does).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception))
            throw type.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed())
                listener.onComplete(this);
        });
        return this;
    }
}
