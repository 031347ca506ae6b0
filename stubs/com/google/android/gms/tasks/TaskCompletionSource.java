// Stand-in for com.google.android.gms.tasks.TaskCompletionSource of Google Play services:
// the producer side of a Task, which the other stand-ins use to end their tasks.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task;

    public TaskCompletionSource() {
        this(new Task<TResult>());
    }

    /** Ends a task of a subclass, such as the storage stand-in's UploadTask. */
    public TaskCompletionSource(Task<TResult> task) {
        this.task = task;
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.finish(result, null);
    }

    public void setException(Exception e) {
        task.finish(null, e);
    }
}
