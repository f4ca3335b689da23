/*
 * Sends the current session's logs to the server in batches. It first makes sure the session has a
 * server id, creating the session remotely and recording the id in the cache if needed. It then
 * reads, sends and deletes batches until the log store gives back a batch with no items. Any
 * failure ends the run with a failed TaskResult that carries the cause.
 */
package com.bugfender.sdk.internal.tasks.oldsession;

import com.bugfender.sdk.internal.core.common.exceptions.RecoverableException;
import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.network.http.errors.HttpException;
import com.bugfender.sdk.internal.core.storage.Batch;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.storage.MessageStore;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;

import java.util.concurrent.Callable;

/**
 * Task to retrieve and send log messages
 */
public final class LogSaveTask implements Callable {

    private final CacheManager cache;

    private final RemoteLogStore logStore;

    public LogSaveTask(CacheManager cache, RemoteLogStore logStore) {
        this.cache = cache;
        this.logStore = logStore;
    }

    private TaskResult<Boolean> sendLogs() {
        try {
            Session session = cache.getCurrentSession();
            // A serverId of zero or below means the session is not yet registered remotely.
            // sendLogs needs that id, so creation must come first.
            if (session.serverId <= 0) {
                try {
                    long sessionId = logStore.createSession(session);
                    session.serverId = sessionId;
                    cache.updateCurrentSessionId(sessionId);
                } catch (SdkException ex) {
                    // A stack trace is printed only for non-recoverable errors; in both cases the
                    // task fails with the exception attached.
                    if (!(ex instanceof RecoverableException)) {
                        ex.printStackTrace();
                    }
                    return new TaskResult(false, ex);
                }
            }


            MessageStore<LogEntry> logs = cache.getLogStore();
            Batch logBatch = logs.readBatch(1);
            boolean allSent = true;

            // The loop ends only when readBatch returns a batch without items, or when a send
            // throws.
            while (logBatch.hasItems()) {
                try {
                    logStore.sendLogs(session.serverId, logBatch.items);
                    // allSent becomes false once any deleteSources call returns false, but sending
                    // carries on. Example: with three batches where the second deletion fails, the
                    // result is TaskResult(false) with no exception.
                    allSent &= MessageStore.deleteSources(logBatch.sources);
                    logBatch = logs.readBatch(1);
                } catch (SdkException ex) {
                    if (!(ex instanceof RecoverableException)) {
                        ex.printStackTrace();
                    }
                    return new TaskResult(false, ex);
                }
            }

            return new TaskResult(allSent);
        } catch (Throwable ex) {
            // The outer catch also covers unchecked errors. Recoverable and HTTP errors fail the
            // task without printing.
            if (!(ex instanceof RecoverableException) && !(ex instanceof HttpException)) {
                ex.printStackTrace();
            }
            return new TaskResult(false, ex);
        }
    }

    @Override
    public final Object call() {
        return sendLogs();
    }
}
