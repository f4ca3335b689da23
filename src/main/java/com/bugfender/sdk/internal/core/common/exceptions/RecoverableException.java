package com.bugfender.sdk.internal.core.common.exceptions;

/**
 * A failure that a later try may fix, such as the log server being unreachable or answering 5xx;
 * what was to be sent stays stored.
 */
public class RecoverableException extends SdkException {
    public RecoverableException(String message, Throwable cause) {
        super(message, cause);
    }
}
