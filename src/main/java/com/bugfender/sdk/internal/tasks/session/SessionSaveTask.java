/*
 * Sends one batch of the current session's typed messages to the server, creating the remote
 * session first if it has no server id yet. The batch's stored sources are deleted only after each
 * of its messages has been sent. An empty batch gives success without any network call.
 */
package com.bugfender.sdk.internal.tasks.session;

import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.model.MessageOrigin;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.storage.Batch;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.storage.MessageStore;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;

import java.util.concurrent.Callable;

public final class SessionSaveTask implements Callable {
    private final CacheManager cache;
    private final RemoteLogStore logStore;
    private final String appKey;

    public SessionSaveTask(CacheManager cache, RemoteLogStore logStore, String appKey) {
        this.cache = cache;
        this.logStore = logStore;
        this.appKey = appKey;
    }

    private TaskResult<Boolean> sendTypedMessages() {
        Session session = cache.getCurrentSession();
        MessageStore<TypedMessage> logEntries = cache.getTypedMessageStore();
        int batchNumber = 0;
        // Only batch number 0 is read, so one call handles at most one batch.
        Batch logBatch = logEntries.readBatch(batchNumber);

        if (logBatch.hasItems()) {
            // Registration happens only when there is something to send, and its failure aborts
            // the task before any message goes out.
            if (session.serverId <= 0) {
                try {
                    long sessionId = logStore.createSession(session);
                    session.serverId = sessionId;
                    cache.updateCurrentSessionId(sessionId);
                } catch (SdkException ex) {
                    return new TaskResult(false, ex);
                }
            }

            // Any send failure returns at once, before deleteSources. A partly sent batch
            // therefore keeps all its sources in the store.
            boolean atLeastOneSave = false;

            for (Object item : logBatch.items) {
                TypedMessage entry = (TypedMessage) item;
                // The server id is narrowed to int for setSessionId, and each message is stamped
                // with an origin built from appKey.
                entry.setSessionId((int) session.serverId);
                entry.origin = new MessageOrigin(appKey);

                try {
                    logStore.sendTypedMessage(entry);
                    atLeastOneSave = true;
                } catch (SdkException ex) {
                    return new TaskResult(false, ex);
                }
            }

            // Sources are deleted only when at least one message went out.
            if (atLeastOneSave) {
                MessageStore.deleteSources(logBatch.sources);
            }

            return new TaskResult(atLeastOneSave);
        } else
            return new TaskResult(true);
    }

    @Override
    public final Object call() {
        return sendTypedMessages();
    }
}
