package com.bugfender.sdk.internal.core.model;

/**
 * Who a typed message is sent for: the app's key.
 */
public final class MessageOrigin {
    public final String appKey;

    public MessageOrigin(String appKey) {
        this.appKey = appKey;
    }
}
