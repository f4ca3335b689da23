package com.bugfender.sdk.internal.tasks.session;

import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.util.TextSanitizer;

import java.util.concurrent.Callable;

/**
 * Adds one typed message to the current session's typed-message store.
 */
public final class SessionSendTask implements Callable {
    private final CacheManager cache;
    private final TypedMessage session;

    public SessionSendTask(CacheManager cache, TypedMessage session) {
        this.cache = cache;
        this.session = session;
    }

    @Override
    public final Object call() {
        TypedMessage toSend = session;
        // Text that needs sanitizing gets a rebuilt copy with every other field carried over, so a
        // new TypedMessage field must be copied here too.
        if (TextSanitizer.needsSanitizing(toSend.text)) {
            TypedMessage.Builder builder = TypedMessage.builder();
            builder.text = TextSanitizer.sanitize(session.text);
            builder.origin = session.origin;
            builder.date = session.date;
            builder.extras = session.extras;
            builder.title = session.title;
            builder.type = session.type;
            builder.id = session.id;
            toSend = builder.build();
        }
        return cache.getTypedMessageStore().add(toSend);
    }
}
