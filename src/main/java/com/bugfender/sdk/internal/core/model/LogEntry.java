/*
 * Holds one log line's text, its origin (file, line, class, method, thread), tag, level and time
 * as final fields copied from a mutable Builder. Bugfender.d fills the builder from its caller's
 * stack frame, and JsonSerializers.LogEntrySerializer writes each field to JSON and reads it back.
 */
package com.bugfender.sdk.internal.core.model;

import java.util.Date;

/**
 * One log line with where and when it was written. level is android.util.Log's priority.
 */
public final class LogEntry {
    public final String text;
    public final String fileName;
    public final int lineNumber;
    public final String className;
    public final String methodName;
    public final String threadName;
    public final String tag;
    public final int level;
    /**
     * Bugfender.d sets this to date.getTime(), so both hold the same millisecond; the serializer
     * still stores them as two fields.
     */
    public final long absoluteTime;
    public final Date date;

    private LogEntry(Builder builder) {
        text = builder.text;
        fileName = builder.fileName;
        lineNumber = builder.lineNumber;
        className = builder.className;
        methodName = builder.methodName;
        threadName = builder.threadName;
        tag = builder.tag;
        level = builder.level;
        absoluteTime = builder.absoluteTime;
        date = builder.date;
    }

    public static final class Builder {
        public String text;
        public String fileName;
        public int lineNumber;
        public String className;
        public String methodName;
        public String threadName;
        public String tag;
        public int level;
        public long absoluteTime;
        /**
         * Defaults to the moment the builder is made; fromJson replaces it with the stored time.
         */
        public Date date = new Date();

        public LogEntry build() {
            return new LogEntry(this);
        }
    }
}
