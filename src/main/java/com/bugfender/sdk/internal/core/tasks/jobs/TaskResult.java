package com.bugfender.sdk.internal.core.tasks.jobs;

/**
 * What a task ended with: whether it did its work and, if not, the failure.
 */
public final class TaskResult<T> {
    public final boolean success;
    public final Throwable error;

    public TaskResult(boolean success) {
        this(success, null);
    }

    public TaskResult(boolean success, Throwable error) {
        this.success = success;
        this.error = error;
    }
}
