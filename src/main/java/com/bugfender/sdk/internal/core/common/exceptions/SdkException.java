package com.bugfender.sdk.internal.core.common.exceptions;

/**
 * A failure of the SDK's work that a later try will not fix (see RecoverableException for those
 * that it may).
 */
public class SdkException extends Exception {
    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
