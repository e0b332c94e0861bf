package mx.ralririo.common;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its target (usually an activity) weakly: the UI callbacks receive the
 * target and are skipped once it has been collected.
 */
public abstract class WeakAsyncTask<T, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final WeakReference<T> mTarget;

    protected WeakAsyncTask(T target) {
        mTarget = new WeakReference<>(target);
    }

    @Override
    protected final void onPostExecute(Result result) {
        T target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    @Override
    protected final void onCancelled() {
        T target = mTarget.get();
        if (target != null) {
            onTaskCancelled(target);
        }
    }

    protected void onPostExecute(T target, Result result) {
    }

    protected void onTaskCancelled(T target) {
    }
}
