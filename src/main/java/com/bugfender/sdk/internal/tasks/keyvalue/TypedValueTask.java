package com.bugfender.sdk.internal.tasks.keyvalue;

import com.bugfender.sdk.internal.core.keyvalue.KeyValueStore;
import com.bugfender.sdk.internal.core.model.KeyValue;

import java.util.concurrent.Callable;

/**
 * Writes one value into the typed cache through the put method that matches its runtime type.
 */
public final class TypedValueTask<T> implements Callable {
    private final KeyValueStore<String> typedValueCache;
    private KeyValue<T> value;

    public TypedValueTask(KeyValueStore<String> typedValueCache, KeyValue<T> value) {
        this.typedValueCache = typedValueCache;
        this.value = value;
    }

    @Override
    public final Object call() {
        if (value.value instanceof Float)
            return typedValueCache.putFloat(value.key, (Float) value.value);
        if (value.value instanceof Integer)
            return typedValueCache.putInt(value.key, (Integer) value.value);
        if (value.value instanceof String)
            return typedValueCache.putString(value.key, (String) value.value);
        if (value.value instanceof Boolean)
            return typedValueCache.putBoolean(value.key, (Boolean) value.value);
        // Any other type, including null, is not stored and yields false.
        return Boolean.valueOf(false);
    }
}
