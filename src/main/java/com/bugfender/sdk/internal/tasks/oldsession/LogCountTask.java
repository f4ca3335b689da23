package com.bugfender.sdk.internal.tasks.oldsession;

import com.bugfender.sdk.internal.core.storage.CacheManager;

import java.util.concurrent.Callable;

/**
 * Task to count the amount of log messages of the cache
 */
public final class LogCountTask implements Callable {
    private final CacheManager cache;

    public LogCountTask(CacheManager cache) {
        this.cache = cache;
    }

    @Override
    public final Object call() {
        // This is the store that LogSendTask adds to and LogSaveTask drains.
        return cache.getLogStore().count();
    }
}
