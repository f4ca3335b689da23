package com.bugfender.sdk.internal.core.network.http.errors;

import com.bugfender.sdk.internal.core.common.exceptions.RecoverableException;
import com.bugfender.sdk.internal.core.common.exceptions.SdkException;

/**
 * Turns HTTP failures into SDK exceptions: no answer or a 5xx may pass on a later try and is
 * recoverable; any other status (4xx) is not.
 */
public final class ErrorMapper {
    public SdkException map(HttpException ex) {
        if (ex.statusCode <= 0 || ex.statusCode >= 500) {
            return new RecoverableException(ex.getMessage(), ex);
        }
        return new SdkException(ex.getMessage(), ex);
    }
}
