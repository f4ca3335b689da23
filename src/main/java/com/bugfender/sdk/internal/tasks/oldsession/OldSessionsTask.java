/*
 * Uploads sessions that the cache reports as old, then removes them. Sessions 30 days old or
 * older, and sessions with nothing stored, are deleted without being sent. Any other session is
 * registered remotely if needed, then its typed messages, log batches and key-values are sent in
 * that order, and the session is deleted. A failure inside one session is logged and ends only
 * that session, and the loop moves on to the next. The result is success when there were no old
 * sessions or at least one was sent.
 */
package com.bugfender.sdk.internal.tasks.oldsession;

import android.util.Log;

import com.bugfender.sdk.internal.core.common.exceptions.RecoverableException;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.MessageOrigin;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.network.http.errors.HttpException;
import com.bugfender.sdk.internal.core.storage.Batch;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.storage.MessageStore;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;
import com.bugfender.sdk.internal.core.tasks.jobs.helpers.KeyValueSender;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class OldSessionsTask implements Callable {
    /**
     * Thirty days expressed in milliseconds.
     */
    private static final long MAX_SESSION_AGE_MILLIS = TimeUnit.DAYS.toMillis(30);
    private final RemoteLogStore logStore;
    private final CacheManager cache;
    private final String appKey;
    private final KeyValueSender sender;

    public OldSessionsTask(RemoteLogStore logStore, CacheManager cache, String appKey, KeyValueSender sender) {
        this.logStore = logStore;
        this.cache = cache;
        this.appKey = appKey;
        this.sender = sender;
    }

    private TaskResult<Boolean> sendOldSessions() {
        try {
            List<Session> sessionsList = cache.getOldSessions();
            int sentSessionsCount = 0;
            Iterator<Session> iterator = sessionsList.iterator();
            while (iterator.hasNext()) {
                Session session = iterator.next();

                try {
                    // Sessions past the maximum age are discarded without sending
                    if (new Date().getTime() - session.startDate.getTime() >= MAX_SESSION_AGE_MILLIS) {
                        cache.deleteSession(session.id);
                    } else {
                        MessageStore<LogEntry> sessionLogStore = cache.getSessionLogStore(session);
                        MessageStore<TypedMessage> sessionTypedMessageStore = cache.getSessionTypedMessageStore(session);
                        MessageStore<String> sessionKeyValueStore = cache.getSessionKeyValueStore(session);
                        // Logs are read one batch at a time, while typed messages and key-values
                        // are each read in full by a single call.
                        Batch logMessages = sessionLogStore.readNextBatch(1);
                        Batch typedMessages = sessionTypedMessageStore.readAll();
                        Batch keyValueMessages = sessionKeyValueStore.readAll();
                        // When all three stores are empty, the session is deleted without any
                        // server call and is not counted as sent.
                        if (!(logMessages.hasItems() || typedMessages.hasItems() || keyValueMessages.hasItems())) {
                            cache.deleteSession(session.id);
                        } else {
                            // Only sessions that have content and no positive server id are
                            // registered. The new id is stored in the cache under the session's
                            // local id.
                            if (session.serverId <= 0) {
                                long sessionId = logStore.createSession(session);
                                session.serverId = sessionId;
                                cache.updateSessionId(session.id, sessionId);
                            }

                            if (typedMessages.hasItems()) {
                                for (Object item : typedMessages.items) {
                                    TypedMessage message = (TypedMessage) item;
                                    // Each typed message is stamped with the server session id and
                                    // an origin built from appKey before it is sent.
                                    message.setSessionId(session.serverId);
                                    message.origin = new MessageOrigin(appKey);
                                    logStore.sendTypedMessage(message);
                                }
                            }

                            while (logMessages.hasItems()) {
                                logStore.sendLogs(session.serverId, logMessages.items);
                                MessageStore.deleteSources(logMessages.sources);
                                // Each sent log batch has its sources deleted before the next
                                // batch is read. The loop stops when a read returns no items.
                                logMessages = sessionLogStore.readNextBatch(1);
                            }

                            if (keyValueMessages.hasItems()) {
                                sender.send(session, keyValueMessages.items);
                            }

                            // This line is reached only after every send for the session has
                            // succeeded, so only fully sent sessions count toward
                            // sentSessionsCount.
                            cache.deleteSession(session.id);
                            sentSessionsCount++;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Bugfender SDK", "There was a problem sending the old session " + session.id);

                    // Recoverable and HTTP errors keep the session in the cache. Any other
                    // exception deletes it, so its stored data is dropped.
                    if (!(ex instanceof RecoverableException) && !(ex instanceof HttpException)) {
                        cache.deleteSession(session.id);
                    }
                }
            }

            // Example: three old sessions, two deleted for age and one failing with an
            // HttpException, give a count of 0 with a list size of 3, so the result is false. An
            // empty list gives true.
            return new TaskResult(sessionsList.size() == 0 || sentSessionsCount > 0);
        } catch (Exception ex) {
            // Only exceptions thrown outside the per-session try reach this point, such as one
            // from getOldSessions.
            return new TaskResult(false, ex);
        }
    }

    @Override
    public final Object call() {
        return sendOldSessions();
    }
}
