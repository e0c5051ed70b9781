// Stand-in for Play services' Task (play-services-tasks is an AAR on Google's Maven only): the
// result of work done on another thread, set once, that Tasks.await waits for.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile TResult result;
    private volatile Exception exception;

    /** Sets the result; only the first of setResult/setException counts. */
    public void setResult(TResult value) {
        if (done.getCount() == 0) return;
        result = value;
        done.countDown();
    }

    public void setException(Exception error) {
        if (done.getCount() == 0) return;
        exception = error;
        done.countDown();
    }

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    public boolean isSuccessful() {
        return isComplete() && exception == null;
    }

    public TResult getResult() {
        if (!isComplete()) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }
}
