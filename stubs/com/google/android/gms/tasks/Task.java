/* Stand-in for play-services-tasks (an AAR, not served here): a result that listeners hear of once it is set. */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }

    public interface OnCanceledListener { void onCanceled(); }

    public interface OnFailureListener { void onFailure(Exception e); }

    private final List<OnSuccessListener<? super T>> successes = new ArrayList<>();
    private final List<OnCanceledListener> cancels = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception failure;
    private boolean canceled;

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successes.add(listener);
        deliver();
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        cancels.add(listener);
        deliver();
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failures.add(listener);
        deliver();
        return this;
    }

    /**
     * A second result overwrites the first here; Play services' TaskCompletionSource throws
     * instead.
     */
    public void setResult(T value) {
        result = value;
        finish();
    }

    public void setException(Exception e) {
        failure = e;
        finish();
    }

    public void cancel() {
        canceled = true;
        finish();
    }

    private void finish() {
        done = true;
        deliver();
    }

    private void deliver() {
        if (!done) return;
        // Listeners run on the calling thread here; Play services runs them on the main thread by
        // default.
        if (canceled) for (OnCanceledListener l : cancels) l.onCanceled();
        else if (failure != null) for (OnFailureListener l : failures) l.onFailure(failure);
        else for (OnSuccessListener<? super T> l : successes) l.onSuccess(result);
        successes.clear();
        cancels.clear();
        failures.clear();
    }
}
