// Stand-in for Play services' Tasks (an AAR on Google's Maven only): blocking wait on a Task.
package com.google.android.gms.tasks;

import android.os.Looper;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    /** The task's result; its failure as an ExecutionException. Never on the main thread, as in Play services. */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        if (!task.await(timeout, unit)) throw new TimeoutException("Timed out waiting for Task");
        if (task.getException() != null) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
