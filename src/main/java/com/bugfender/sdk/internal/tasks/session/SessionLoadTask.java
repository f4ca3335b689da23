/*
 * Returns the number of messages currently held in the cache's typed message store, as reported by
 * its count.
 */
package com.bugfender.sdk.internal.tasks.session;

import com.bugfender.sdk.internal.core.storage.CacheManager;

import java.util.concurrent.Callable;

public final class SessionLoadTask implements Callable {
    private final CacheManager cache;

    public SessionLoadTask(CacheManager cache) {
        this.cache = cache;
    }

    @Override
    public final Object call() {
        return cache.getTypedMessageStore().count();
    }
}
