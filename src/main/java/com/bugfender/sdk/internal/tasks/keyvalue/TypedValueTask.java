/*
 * Writes one key-value pair into the typed cache by picking the put method that matches the
 * runtime type of the value, and returns whatever that put returns.
 */
package com.bugfender.sdk.internal.tasks.keyvalue;

import com.bugfender.sdk.internal.core.keyvalue.KeyValueStore;
import com.bugfender.sdk.internal.core.model.KeyValue;

import java.util.concurrent.Callable;

public final class TypedValueTask<T> implements Callable {
    private final KeyValueStore<String> typedValueCache;
    private KeyValue<T> keyValue;

    public TypedValueTask(KeyValueStore<String> typedValueCache, KeyValue<T> keyValue) {
        this.typedValueCache = typedValueCache;
        this.keyValue = keyValue;
    }

    @Override
    public final Object call() {
        // Types are tested in the order Float, Integer, String, Boolean. Any other type, and a
        // null value, matches no branch and yields false without storing anything. For example, a
        // Long 5L is not an Integer, so it returns false.
        if (keyValue.value instanceof Float)
            return typedValueCache.putFloat(keyValue.key, (Float) keyValue.value);
        if (keyValue.value instanceof Integer)
            return typedValueCache.putInt(keyValue.key, (Integer) keyValue.value);
        if (keyValue.value instanceof String)
            return typedValueCache.putString(keyValue.key, (String) keyValue.value);
        if (keyValue.value instanceof Boolean)
            return typedValueCache.putBoolean(keyValue.key, (Boolean) keyValue.value);
        return false;
    }
}
