package fi.ralvarel.oviku;

import android.bluetooth.BluetoothDevice;

/**
 * Events that BleWrapper (and its DeviceScanCallback) report to the screen. Several of them
 * arrive on Bluetooth binder threads.
 */
public interface BleListener {
    /** A scan found a lock. */
    void onDeviceFound(BluetoothDevice device, String name);

    /** BleWrapper's connection state changed. */
    void onConnectionEvent(BleWrapper.ConnectionState state);

    /** The view of the device should be refreshed. */
    void onRefreshView();

    /** The lock was not seen again after the reconnect scan (it went AWAY). */
    void onAway();

    /** The connection dropped with status 22. */
    void onDisconnected();

    /** The string read from the ack characteristic: the lock's device id. */
    void onDeviceIdRead(String address, String deviceId);

    /** A whole response reassembled from the 0x03/0x04 frames. */
    void onData(String address, byte[] data);

    /** Firmware update progress: the total chunk count. */
    void onFirmwareProgress(double chunkTotal);

    /** Firmware update status: -1 already latest, 0 done, -2 stopped, else failed. */
    void onFirmwareStatus(int status);

    /**
     * Ignores every event. BleWrapper's default listener, and a base to override single events.
     */
    public static class NoOpBleListener implements BleListener {
        public NoOpBleListener() {
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, String name) {
        }

        @Override
        public void onConnectionEvent(BleWrapper.ConnectionState state) {
        }

        @Override
        public void onRefreshView() {
        }

        @Override
        public void onAway() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onDeviceIdRead(String address, String deviceId) {
        }

        @Override
        public void onData(String address, byte[] data) {
        }

        @Override
        public void onFirmwareProgress(double chunkTotal) {
        }

        @Override
        public void onFirmwareStatus(int status) {
        }
    }
}
