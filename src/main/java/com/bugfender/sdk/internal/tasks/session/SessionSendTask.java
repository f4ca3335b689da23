/*
 * Stores one typed message in the cache's typed message store and returns the result of add. When
 * TextSanitizer reports that the text needs it, a rebuilt copy with sanitized text is stored
 * instead.
 */
package com.bugfender.sdk.internal.tasks.session;

import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.util.TextSanitizer;

import java.util.concurrent.Callable;

public final class SessionSendTask implements Callable {
    private final CacheManager cache;
    private final TypedMessage message;

    public SessionSendTask(CacheManager cache, TypedMessage message) {
        this.cache = cache;
        this.message = message;
    }

    @Override
    public final Object call() {
        TypedMessage toSend = message;
        // The copy keeps origin, date, extras, title, type and id, and the caller's message is not
        // modified.
        if (TextSanitizer.needsSanitizing(toSend.text)) {
            TypedMessage.Builder builder = TypedMessage.builder();
            builder.text = TextSanitizer.sanitize(message.text);
            builder.origin = message.origin;
            builder.date = message.date;
            builder.extras = message.extras;
            builder.title = message.title;
            builder.type = message.type;
            builder.id = message.id;
            toSend = builder.build();
        }
        return cache.getTypedMessageStore().add(toSend);
    }
}
