package com.bugfender.sdk.internal.core.model;

import java.util.Date;

/**
 * A message of a given type (an issue, a crash, user feedback) sent on its own rather than in a
 * log batch. extras is free text; sessionId is the log server's session id.
 */
public final class TypedMessage {
    public final String text;
    public MessageOrigin origin;
    public final Date date;
    public final String extras;
    public final String title;
    public final String type;
    public final String id;
    public long sessionId;

    private TypedMessage(Builder builder) {
        text = builder.text;
        origin = builder.origin;
        date = builder.date;
        extras = builder.extras;
        title = builder.title;
        type = builder.type;
        id = builder.id;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public static final class Builder {
        public String text;
        public MessageOrigin origin;
        public Date date = new Date();
        public String extras;
        public String title;
        public String type;
        public String id;

        public TypedMessage build() {
            return new TypedMessage(this);
        }
    }
}
