package com.bugfender.sdk.internal.core.network.http.errors;

/**
 * A request to the log server that failed: an HTTP status other than 2xx, or no answer at all
 * (status 0, the IO error as cause).
 */
public class HttpException extends Exception {
    public final int statusCode;

    public HttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
