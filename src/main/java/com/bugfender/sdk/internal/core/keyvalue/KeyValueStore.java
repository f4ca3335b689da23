package com.bugfender.sdk.internal.core.keyvalue;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-values waiting for upload, kept in SharedPreferences. K is the key type callers name it
 * with: String.
 */
public final class KeyValueStore<K> {
    private final SharedPreferences preferences;

    public KeyValueStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * A copy, so the caller may remove keys while it walks it.
     */
    public Map<String, Object> getAll() {
        return new HashMap<>(preferences.getAll());
    }

    public Boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    public Boolean putFloat(String key, float value) {
        return preferences.edit().putFloat(key, value).commit();
    }

    public Boolean putInt(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public Boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public Boolean putBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }
}
