/*
 * Stores one log entry in the cache's log store and returns the result of add. When TextSanitizer
 * says the text needs it, the stored entry is a rebuilt copy with sanitized text.
 */
package com.bugfender.sdk.internal.tasks.oldsession;

import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.util.TextSanitizer;

import java.util.concurrent.Callable;

/**
 * Task to store log messages into the cache
 */
public final class LogSendTask implements Callable {
    private final CacheManager cache;
    private final LogEntry message;

    public LogSendTask(CacheManager cache, LogEntry message) {
        this.cache = cache;
        this.message = message;
    }

    @Override
    public final Object call() {
        LogEntry toSend = message;
        // The copy takes every other field from the original, so the caller's entry is never
        // modified. Only the stored version differs, and only in its text.
        if (TextSanitizer.needsSanitizing(message.text)) {
            LogEntry.Builder builder = new LogEntry.Builder();
            builder.text = TextSanitizer.sanitize(message.text);
            builder.fileName = message.fileName;
            builder.lineNumber = message.lineNumber;
            builder.className = message.className;
            builder.methodName = message.methodName;
            builder.threadName = message.threadName;
            builder.tag = message.tag;
            builder.level = message.level;
            builder.absoluteTime = message.absoluteTime;
            builder.date = message.date;
            toSend = builder.build();
        }
        return cache.getLogStore().add(toSend);
    }
}
