package com.bugfender.sdk.internal.core.storage;

import java.io.File;
import java.util.List;

/**
 * Items read from a MessageStore and the files they came from; deleting those files removes
 * exactly these items.
 */
public final class Batch<T> {
    public final List<T> items;
    public final List<File> sources;

    Batch(List<T> items, List<File> sources) {
        this.items = items;
        this.sources = sources;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }
}
