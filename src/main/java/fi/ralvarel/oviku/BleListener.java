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
    void onReady();

    /** The lock was not seen again after the reconnect scan (it went AWAY). */
    void onConnected();

    /** The connection dropped with status 22. */
    void onDisconnected();

    /** The string read from the ack characteristic: the lock's device id. */
    void onMessage(String address, String code);

    /** A whole response reassembled from the 0x03/0x04 frames. */
    void onData(String address, byte[] data);

    /** Firmware update progress: the total chunk count. */
    void onDistance(double distance);

    /** Firmware update status: -1 already latest, 0 done, -2 stopped, else failed. */
    void onRssi(int rssi);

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
        public void onReady() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onMessage(String address, String code) {
        }

        @Override
        public void onData(String address, byte[] data) {
        }

        @Override
        public void onDistance(double distance) {
        }

        @Override
        public void onRssi(int rssi) {
        }
    }
}
