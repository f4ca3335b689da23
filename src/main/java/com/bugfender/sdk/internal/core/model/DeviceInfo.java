package com.bugfender.sdk.internal.core.model;

/**
 * The device and the app that key-values are uploaded for.
 */
public final class DeviceInfo {
    public final String deviceId;
    public final String appId;

    public DeviceInfo(String deviceId, String appId) {
        this.deviceId = deviceId;
        this.appId = appId;
    }
}
