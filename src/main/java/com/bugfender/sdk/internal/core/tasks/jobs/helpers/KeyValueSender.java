package com.bugfender.sdk.internal.core.tasks.jobs.helpers;

import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.network.http.errors.HttpException;

import java.util.List;

/**
 * Uploads the key-value bodies an earlier session kept (each as JsonSerializers.KeyValueSerializer
 * wrote it, naming its own device and app), stopping at the first failure.
 */
public final class KeyValueSender {
    private final RemoteLogStore store;

    public KeyValueSender(RemoteLogStore store) {
        this.store = store;
    }

    public void send(Session session, List items) throws SdkException {
        for (Object body : items) {
            try {
                store.httpClient.post("device/keyvalue", (String) body);
            } catch (HttpException httpException) {
                SdkException mapped = store.errorMapper.map(httpException);
                RemoteLogStore.onError(mapped);
                throw mapped;
            }
        }
    }
}
