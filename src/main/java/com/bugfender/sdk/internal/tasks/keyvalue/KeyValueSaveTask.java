/*
 * Uploads each key-value pair held in the cache to the remote store, one POST per key, and removes
 * a key from the cache only after its own upload succeeds. Keys are taken from the map returned by
 * getAll at the start. The first SDK failure stops the loop and is returned inside a failed
 * TaskResult, so that key and any not yet reached stay in the cache. call just runs this and
 * returns the result.
 */
package com.bugfender.sdk.internal.tasks.keyvalue;

import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.keyvalue.KeyValueStore;
import com.bugfender.sdk.internal.core.model.DeviceInfo;
import com.bugfender.sdk.internal.core.model.KeyValue;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.network.http.errors.HttpException;
import com.bugfender.sdk.internal.core.network.serialization.json.JsonSerializers;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public final class KeyValueSaveTask implements Callable {
    private final RemoteLogStore store;
    private final KeyValueStore<String> cache;
    private final DeviceInfo deviceInfo;

    public KeyValueSaveTask(RemoteLogStore store, KeyValueStore<String> cache, DeviceInfo deviceInfo) {
        this.store = store;
        this.cache = cache;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns TaskResult(true) once every key has gone out, which includes an empty cache.
     * Example: with keys a, b and c, if b fails then a has been removed, b and c remain, and the
     * result is false with b's exception.
     */
    private TaskResult<Boolean> sendKeyValues() {
        Map<String, Object> keyValues = cache.getAll();
        Iterator keyValuesIterator = keyValues.keySet().iterator();
        while (keyValuesIterator.hasNext()) {
            String key = (String) keyValuesIterator.next();

            try {
                RemoteLogStore remote = store;
                String deviceId = deviceInfo.deviceId;
                String appId = deviceInfo.appId;
                KeyValue<Object> keyValue = new KeyValue<>(key, keyValues.get(key));
                // Upload the pair; HTTP failures are mapped to SDK exceptions
                try {
                    // The JSON body carries the device and app identifiers together with the pair.
                    String body = JsonSerializers.KeyValueSerializer.INSTANCE.serialize(deviceId, appId, keyValue);
                    remote.httpClient.post("device/keyvalue", body);
                } catch (HttpException httpException) {
                    // The HttpException is turned into an SdkException and rethrown, so the outer
                    // catch builds the failed result and cache.remove below is skipped for this
                    // key.
                    SdkException mapped = remote.errorMapper.map(httpException);
                    RemoteLogStore.onError(mapped);
                    throw mapped;
                }
                // Removing only after a successful post keeps unsent pairs cached for a later run.
                cache.remove(key);
            } catch (SdkException ex) {
                return new TaskResult(false, ex);
            }
        }

        return new TaskResult(true);
    }

    @Override
    public final Object call() {
        return sendKeyValues();
    }
}
