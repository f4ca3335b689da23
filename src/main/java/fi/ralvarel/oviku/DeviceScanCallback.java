/*
 * Scan callback for startScan. It passes each result's device and advertised name straight to the
 * wrapper's current listener through onDeviceFound, with no filtering or deduplication here.
 */
package fi.ralvarel.oviku;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

final class DeviceScanCallback extends ScanCallback {
    private final BleWrapper wrapper;

    DeviceScanCallback(BleWrapper wrapper) {
        super();
        this.wrapper = wrapper;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        this.wrapper.listener.onDeviceFound(device, device.getName());
    }
}
