/*
 * Manages a Bluetooth LE link to one peripheral. It scans for the device by advertised name,
 * connects with watchdog timers and limited reconnects, discovers services, and exchanges framed
 * commands and responses. Outgoing commands become Request objects split into small frames.
 * checkPendingRequests writes one frame at a time to the command characteristic, and each
 * successful write callback moves to the next frame after a short delay and checks the queue
 * again. Incoming frames, whether read or notified, are reassembled into responseBuffer and passed
 * to the listener once no continuation frames remain. GATT calls go as numbered messages to
 * handleMessage on a background HandlerThread or the main looper, and the GATT callbacks, handlers
 * and timers all read and write the same flags and queue fields.
 */
package fi.ralvarel.oviku;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BleWrapper extends Observable implements Handler.Callback, Observer {
    /**
     * Listener used until another is assigned, so callbacks can be invoked without null checks.
     */
    private static final BleListener defaultListener = new BleListener.NoOpBleListener();
    /**
     * Created only when automatic reconnects run out. connect() clears its pending callbacks, so a
     * new connection attempt cancels the delayed switch to AWAY.
     */
    Handler awayHandler;
    /**
     * Set by startScan so the next connection first reads the device id from the info service.
     * Cleared once that read completes, which switches discovery to the command and OTAP services.
     */
    public boolean readPending = false;
    /**
     * Address used by the 3-second watchdogs in handleMessage cases 10 and 11 to reconnect.
     */
    private String lastAddress;
    /**
     * Number of 0x04 continuation frames still expected for the current response. While it is
     * above zero, checkPendingRequests sends nothing.
     */
    int waitingFrameCount = 0;
    /**
     * Created once by startScan and reused by every later startScan call.
     */
    ScanCallback scanCallback = null;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    private BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothDevice device = null;
    public String deviceAddress;
    public BluetoothGatt gatt = null;
    /**
     * Set by startScanForAddress. stopScan dereferences it, so connect() calls stopScan only when
     * it is non-null.
     */
    private BluetoothLeScanner scanner;
    private BluetoothGattService currentService = null;
    private List<BluetoothGattService> services = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    BluetoothGattCharacteristic otapCommandCharacteristic = null;
    BluetoothGattCharacteristic otapDataCharacteristic = null;
    /**
     * Bound to the constructing thread's looper. It runs the 30 ms post-write advance, the 500 ms
     * sendValue kick and the 50 ms write retry, and removeCallbacksAndMessages(null) on it cancels
     * all three kinds at once.
     */
    private final Handler delayHandler = new Handler();
    /**
     * Routes messages 13 (services discovered) and 18 (descriptor written) to handleMessage on the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * FIFO of requests not yet started. A failed request with retries left is put back at index 0
     * so it goes next.
     */
    public final ArrayList<Request> requestQueue = new ArrayList<>();
    public Request currentRequest = null;
    BleListener listener;
    /**
     * True from the moment a frame write is queued until its write callback advances the request
     * or handleWriteFailure runs; blocks checkPendingRequests meanwhile.
     */
    boolean frameOngoing = false;
    public boolean busyFlag = false;
    public boolean reconnectPending = false;
    /**
     * Starts at 4 so a disconnect before any connect() does not trigger an automatic reconnect.
     * connect() sets it to 0, allowing three reconnects.
     */
    private int connectRetries = 4;
    private int idleCounter = 0;
    private int scanDuration = 5000;
    /**
     * Milliseconds after giving up on reconnects before a still-BUSY state becomes AWAY.
     */
    private int awayTimeout = 15000;
    Runnable timeoutRunnable;
    /**
     * Last value received through update(). It is cleared on reset, disconnect and when the state
     * reaches READY.
     */
    String lastResponse = null;
    private int writeFailureCount = 0;
    /**
     * Payload length announced by the most recent 0x03 frame.
     */
    public int totalLength;
    private byte[] responseBuffer;
    public boolean mtuChanged = false;
    /**
     * serviceDiscovered, connectedPending, connected and connectTimerStarted are read by the two
     * 3-second watchdogs in handleMessage to decide whether to tear down and reconnect.
     */
    private boolean serviceDiscovered = false;
    private boolean connectedPending = false;
    private boolean connected = false;
    private boolean connectTimerStarted = false;
    /**
     * Callback for startScanForAddress. The first result whose address matches deviceAddress stops
     * the scan and reconnects to that device.
     */
    private ScanCallback scanResultCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // disconnect() sets deviceAddress to "", so results arriving after a disconnect no
            // longer match.
            if (deviceAddress.equals(result.getDevice().getAddress())) {
                state = ConnectionState.DISCONNECTED;
                listener.onConnectionEvent(state);
                listener.onRefreshView();
                stopScan();
                connect(result.getDevice().getAddress());
            }
        }
    };
    Context context;
    OtapServer frameProcessor;
    Handler timeoutHandler;
    /**
     * Handler on the "BleThread" looper. Most GATT calls are sent here as messages so they run one
     * after another.
     */
    final Handler workerHandler;
    /**
     * GATT events: connection changes drive retries and resets, reads and notifications feed
     * reassembly, and write and descriptor callbacks drive the request queue.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = ConnectionState.INITIALIZING;
                listener.onConnectionEvent(state);
                workerHandler.obtainMessage(11, gatt).sendToTarget();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Statuses not in this list, including GATT_SUCCESS, take this branch.
                if (status != 62 && status != 133 && status != 19 && status != 257 && status != 22 && status != 8) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        refreshGatt(gatt);
                        resetConnection(gatt);
                        return;
                    }
                    refreshGatt(gatt);
                    if (gatt != null) {
                        gatt.close();
                    }
                    return;
                }
                if (status == 19) {
                    resetConnection(gatt);
                    return;
                }
                if (status == 8) {
                    resetConnection(gatt);
                    return;
                }

                // Waits 300 ms after refreshing before the reset, and is the only status that
                // reports onDisconnected.
                if (status == 22) {
                    refreshGatt(gatt);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    resetConnection(gatt);
                    listener.onDisconnected();
                    return;
                }
                if (status == 257) {
                    refreshGatt(gatt);
                    resetConnection(gatt);
                    return;
                }

                // Remaining statuses (62 and 133) count retries. After connect() sets
                // connectRetries to 0, the first three such disconnects give 1, 2 and 3 and
                // reconnect. The fourth gives 4 and falls through to give up.
                connectRetries++;
                if (connectRetries < 4) {
                    try {
                        // Waits 600 ms before reopening the link.
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (device != null && context != null && gattCallback != null) {
                        gatt.close();
                        // Replaces the shared gatt field with a new connection, while the
                        // parameter still names the closed one.
                        BleWrapper.this.gatt = device.connectGatt(context, false, gattCallback);
                        refreshGatt(gatt);
                    }
                    return;
                }
                if (connectRetries < 4) {
                    return;
                }

                // Giving up: drops queued work, tears the link down, then scans for the same
                // address so scanResultCallback can reconnect once the device is seen again.
                refreshGatt(gatt);
                requestQueue.clear();
                frameOngoing = false;
                waitingFrameCount = 0;
                lastResponse = null;
                if (BleWrapper.this.gatt != null) {
                    BleWrapper.this.gatt.disconnect();
                }
                if (gatt != null) {
                    gatt.close();
                }
                if (timeoutHandler != null || timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                device = null;
                resetConnection(gatt);
                // deviceAddress still holds the last address because resetConnection does not
                // clear it.
                startScanForAddress(deviceAddress);
                awayHandler = new Handler(Looper.getMainLooper());
                // After awayTimeout, a state still BUSY (no reconnect in between) becomes AWAY and
                // the listener is told.
                awayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ConnectionState.BUSY) {
                            listener.onAway();
                            state = ConnectionState.AWAY;
                            listener.onConnectionEvent(state);
                            listener.onRefreshView();
                        }
                    }
                }, awayTimeout);
                // resetConnection has just set DISCONNECTED, so this branch moves the state to
                // BUSY.
                if (state != ConnectionState.AWAY) {
                    state = ConnectionState.BUSY;
                    listener.onConnectionEvent(state);
                    listener.onRefreshView();
                    return;
                }

            } else {
                // Any other new state (for example connecting or disconnecting) is treated as a
                // lost link.
                refreshGatt(gatt);
                resetConnection(gatt);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Message 13 on the main looper marks discovery done, which also stops the
                // service-discovery watchdog, and registers characteristics.
                mainHandler.sendEmptyMessage(13);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // When the first connection after startScan reads the ack characteristic, its
                // string value is reported as the device id. Services are then rediscovered with
                // readPending cleared, so the command and OTAP characteristics get registered.
                if (readPending && characteristic.getUuid().equals(GattIds.CharacteristicIds.ackUuid)) {
                    readPending = false;
                    listener.onDeviceIdRead(device.getAddress(), characteristic.getStringValue(0));
                    discoverServices();

                }
                else {

                    if (bluetoothAdapter == null || BleWrapper.this.gatt == null || characteristic == null) {
                        return;
                    }
                    final byte[] bytes = characteristic.getValue();
                    // Frames shorter than two bytes are ignored, but the queue is still nudged so
                    // sending can continue.
                    if (bytes.length < 2) {
                        workerHandler.sendEmptyMessage(18);
                        return;
                    }
                    // 0x03 starts a response: two length bytes, then up to 17 payload bytes
                    if (bytes[0] == (byte) 0x03) {
                        // Length is big-endian in bytes 1 and 2. For example, totalLength 40: this
                        // frame carries 17 bytes, remaining = 40 - 18 = 22, and 22 / 19 + 1 = 2
                        // continuation frames (19 + 4 bytes). For totalLength 36, 18 / 19 + 1 = 1
                        // frame of 19 bytes.
                        totalLength = ((bytes[1] << 8 & 0xffff) + (bytes[2] & 0xff));
                        waitingFrameCount = 0;
                        responseBuffer = null;
                        int len = totalLength;
                        if (len > 17) {
                            len = 17;
                        }

                        if (totalLength > 17) {
                            int remaining = totalLength - 18;
                            waitingFrameCount = (remaining / 19) + 1;
                        }
                        // A zero length leaves responseBuffer null, so nothing is delivered.
                        if (len > 0) {
                            responseBuffer = new byte[len];
                            System.arraycopy(bytes, 3, responseBuffer, 0, len);
                        }
                    } else if (bytes[0] == (byte) 0x04) {
                        // A continuation frame arriving when none is expected means the stream is
                        // out of step, so the link is reset.
                        if (waitingFrameCount == 0) {
                            refreshGatt(BleWrapper.this.gatt);
                            resetConnection(BleWrapper.this.gatt);
                            workerHandler.sendEmptyMessage(18);
                            return;
                        }
                        // Drops the 0x04 type byte and appends the rest to responseBuffer by
                        // copying into a new array.
                        byte[] buff = new byte[bytes.length - 1];
                        System.arraycopy(bytes, 1, buff, 0, buff.length);
                        byte[] newBuff = new byte[responseBuffer.length + buff.length];
                        System.arraycopy(responseBuffer, 0, newBuff, 0, responseBuffer.length);
                        System.arraycopy(buff, 0, newBuff, responseBuffer.length, buff.length);
                        responseBuffer = newBuff;
                        waitingFrameCount--;
                    }

                    if (responseBuffer != null) {
                        try {
                            new String(responseBuffer, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The listener gets the buffer only when the last continuation frame has
                        // arrived. Partial buffers stay until then.
                        if (waitingFrameCount == 0) {
                            listener.onData(deviceAddress, responseBuffer);
                        }
                    }
                    // Posts message 18 so the worker sends the next frame if one is ready.
                    workerHandler.sendEmptyMessage(18);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful OTAP data write advances the OtapServer state machine. A successful
            // command write schedules the request to move on.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattIds.CharacteristicIds.otapDataUuid)) {
                frameProcessor.runStateMachine((byte) 1);
            } else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattIds.CharacteristicIds.ctrlUuid)){
                // Clears every pending delayHandler task, including retry tasks and sendValue
                // kicks. Sending resumes only through the advance below.
                delayHandler.removeCallbacksAndMessages(null);
                        delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 30 ms: moves to the next frame, restores the quick-retry budget,
                        // and drops the request once every frame is written. For example, with 3
                        // frames, frameIndex reaches 3 and currentRequest becomes null. The queue
                        // is then checked again.
                        if (currentRequest != null) {
                            currentRequest.frameIndex++;
                            currentRequest.ttl = 5;
                            frameOngoing = false;
                            if (currentRequest
                                    .frames.size() <= currentRequest
                                    .frameIndex) {
                                currentRequest = null;
                            }
                        }
                        checkPendingRequests();
                    }
                }, 30);
            }

        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            FrameType type = FrameType.fromValue(value[0]);
            switch (type) {
                case ERROR_NOTIFICATION:
                    ErrorReport error = new ErrorReport(value);
                    break;
                default:
                    break;
            }

            if (characteristic.getUuid().equals(GattIds.CharacteristicIds.ctrlUuid)){

            } else if (characteristic.getUuid().equals(GattIds.CharacteristicIds.dataUuid)) {

            }

            // OTAP control notifications go to the OtapServer frame parser. Every other
            // notification goes through the same reassembly as onCharacteristicRead.
            if (characteristic.getUuid().equals(GattIds.CharacteristicIds.otapControlUuid)) {
                frameProcessor.rxPacket = characteristic.getValue();
                frameProcessor.processFrame();
            } else {

                if (bluetoothAdapter == null || BleWrapper.this.gatt == null || characteristic == null) {
                    return;
                }
                final byte[] bytes = characteristic.getValue();
                if (bytes.length < 2) {
                    workerHandler.sendEmptyMessage(18);
                    return;
                }
                // 0x03 starts a response: two length bytes, then up to 17 payload bytes
                if (bytes[0] == (byte) 0x03) {
                    totalLength = ((bytes[1] << 8 & 0xffff) + (bytes[2] & 0xff));
                    waitingFrameCount = 0;
                    responseBuffer = null;
                    int len = totalLength;
                    if (len > 17) {
                        len = 17;
                    }

                    if (totalLength > 17) {
                        int remaining = totalLength - 18;
                        waitingFrameCount = (remaining / 19) + 1;
                    }
                    if (len > 0) {
                        responseBuffer = new byte[len];
                        System.arraycopy(bytes, 3, responseBuffer, 0, len);
                    }
                } else if (bytes[0] == (byte) 0x04) {
                    if (waitingFrameCount == 0) {
                        refreshGatt(BleWrapper.this.gatt);
                        resetConnection(BleWrapper.this.gatt);
                        workerHandler.sendEmptyMessage(18);
                        return;
                    }
                    byte[] buff = new byte[bytes.length - 1];
                    System.arraycopy(bytes, 1, buff, 0, buff.length);
                    byte[] newBuff = new byte[responseBuffer.length + buff.length];
                    System.arraycopy(responseBuffer, 0, newBuff, 0, responseBuffer.length);
                    System.arraycopy(buff, 0, newBuff, responseBuffer.length, buff.length);
                    responseBuffer = newBuff;
                    waitingFrameCount--;
                }

                if (responseBuffer != null) {
                    try {
                        new String(responseBuffer, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (waitingFrameCount == 0) {
                        listener.onData(deviceAddress, responseBuffer);
                    }
                }
                workerHandler.sendEmptyMessage(18);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Once the client configuration descriptor is written, message 18 on the main looper
            // checks the queue. With nothing queued, this first check moves INITIALIZING to READY.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(GattIds.DescriptorIds.clientConfigUuid)) {
                mainHandler.sendEmptyMessage(18);
            }

        }
    };

    /**
     * Must run on a thread with a Looper, since this constructor and the delayHandler initializer
     * create Handlers bound to the current thread. Starts the worker thread that handles GATT
     * messages.
     */
    BleWrapper(Context context) {
        super();
        this.awayHandler = null;
        this.timeoutRunnable = null;
        this.context = context;
        this.listener = defaultListener;
        this.frameProcessor = new OtapServer(this, this.context);
        this.timeoutHandler = new Handler();
        HandlerThread thread = new HandlerThread("BleThread");
        thread.start();
        this.workerHandler = new Handler(thread.getLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            // Opens the GATT link and arms a 3-second watchdog. If onConnectionStateChange has not
            // led to message 11 by then, the link is dropped and connect() is retried for
            // lastAddress.
            case 10: {
                if (device != null && context != null && gattCallback != null) {
                    gatt = device.connectGatt(context, false, gattCallback);
                    refreshGatt(gatt);
                }
                serviceDiscovered = false;
                connected = false;
                if (!connectTimerStarted) {
                    connectTimerStarted = true;
                    // Posted on the worker looper, because message 10 arrives through
                    // workerHandler.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!connected) {
                                connectTimerStarted = false;
                                disconnect(gatt);
                                connect(lastAddress);
                            }
                        }
                    }, 3000);
                }
                break;
            }
            // Starts service discovery for the newly connected gatt and arms a second 3-second
            // watchdog. It reconnects if message 13 has not set serviceDiscovered by then.
            case 11: {
                BluetoothGatt connectedGatt = (BluetoothGatt) message.obj;
                connectedGatt.discoverServices();
                connected = true;
                connectTimerStarted = false;

                if (!connectedPending) {
                    connectedPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!serviceDiscovered) {
                                connectedPending = false;
                                disconnect(gatt);
                                connect(lastAddress);
                            }
                        }
                    }, 3000);
                }
                break;
            }
            // Closes the given gatt on the worker, as posted by resetConnection.
            case 12: {
                BluetoothGatt closedGatt = (BluetoothGatt) message.obj;
                closedGatt.close();
                connected = false;
                break;
            }
            case 13: {
                serviceDiscovered = true;
                connectedPending = false;
                handleServicesDiscovered();
                break;
            }
            case 14: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) message.obj;
                if (gatt != null) {
                    gatt.readCharacteristic(characteristic);
                }
                break;
            }
            case 15: {
                if (gatt != null) {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) message.obj;

                    // writeCharacteristic returning false counts as a failed frame. The result of
                    // an accepted write arrives later in onCharacteristicWrite.
                    if (!gatt.writeCharacteristic(characteristic)) {
                        this.writeFailureCount += 1;
                        handleWriteFailure();
                    } else {
                    }
                }
                break;
            }
            case 16: {
                if (gatt != null) {
                    gatt.setCharacteristicNotification((BluetoothGattCharacteristic) message.obj, true);
                }
                break;
            }
            case 17: {
                if (this.gatt != null) {
                    this.gatt.writeDescriptor((BluetoothGattDescriptor) message.obj);
                }
                break;
            }
            case 18: {
                checkPendingRequests();
                break;
            }
            // Error requests are only logged. Non-empty CMD payloads are queued as UTF-8 Requests,
            // and if nothing is being sent, message 0x12 (18) starts sending.
            default: {
                SmartLockClient.Request entry = (SmartLockClient.Request) message.obj;
                int rType = entry.type;
                String payload = entry.payload;
                if (entry.state == SmartLockClient.RequestStatus.ERROR) {
                    Log.e("BleWrapper", "handleMessage: " + payload);
                } else if (rType == SmartLockClient.RequestType.CMD) {
                    //add to client queue.
                    if (payload.length() != 0) {
                        requestQueue.add(new Request(payload));
                        if (currentRequest == null) {
                            workerHandler.sendEmptyMessage(0x12);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public final void update(Observable observable, Object o) {
        // Stores the observed value as a string. A null argument is stored as "null".
        this.lastResponse = String.valueOf(o);
    }

    /**
     * Returns the UTF-8 bytes of prefix followed by the AES ciphertext of message, or null if
     * UTF-8 encoding fails.
     */
    static byte[] encryptWithKey(String prefix, byte[] key, String message) {
        byte[] result;
        try {
            result = concat(prefix.getBytes("UTF-8"), encryptAes(message, key));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * General discovery scan filtered by the fixed advertised name. Results go to
     * DeviceScanCallback and from there to listener.onDeviceFound. Setting readPending makes the
     * next connection read the device id first.
     */
    final void startScan() {
        initAdapter();
        // The first call also drops any open connection before scanning.
        if (scanCallback == null) {
            if (gatt != null) {
                disconnect(gatt);
            }
            scanCallback = new DeviceScanCallback(this);
        }
        readPending = true;

        String deviceName = "OVIKU";
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceName(deviceName);

        ScanFilter filter = filterBuilder.build();
        List<ScanFilter> scanFilterList = new ArrayList<>();
        scanFilterList.add(filter);


        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        ScanSettings settings = settingsBuilder.build();

        this.bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilterList, settings, this.scanCallback);
    }

    /**
     * Scans for one device by name and address. A match triggers connect() through
     * scanResultCallback. The scan starts on the AsyncTask pool, and the scanner is kept for
     * stopScan.
     */
    public final void startScanForAddress(String address) {
        initAdapter();
        deviceAddress = address;


        scanner = bluetoothAdapter.getBluetoothLeScanner();

        String deviceName = "OVIKU";

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceName(deviceName);
        filterBuilder.setDeviceAddress(address);

        ScanFilter filter = filterBuilder.build();
        final List<ScanFilter> scanFilterList = new ArrayList<>();

        scanFilterList.add(filter);


        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        final ScanSettings settings = settingsBuilder.build();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                scanner.startScan(
                        scanFilterList, settings, scanResultCallback);
            }
        });
    }

    /**
     * Stops the address scan asynchronously. It needs scanner to have been set by
     * startScanForAddress.
     */
    public final void stopScan() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanResultCallback);
            }
        });
    }

    /**
     * Looks up the Bluetooth manager and adapter once. If the system service is unavailable,
     * bluetoothAdapter stays null and connect() does nothing.
     */
    private void initAdapter() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Records the address, cancels the pending switch to AWAY, and ignores a repeat call for the
     * same device unless the state is DISCONNECTED. A different device first disconnects the old
     * link. connectRetries is reset to 0, any address scan is stopped, and the worker opens the
     * link via message 10.
     */
    final void connect(String address) {
        initAdapter();
        mtuChanged = false;
        lastAddress = address;
        deviceAddress = address;

        if (bluetoothAdapter != null && address != null) {
            if (awayHandler != null) {
                awayHandler.removeCallbacksAndMessages(null);
            }

            if (device != null) {
                if (!device.getAddress().equals(address)) {
                    if (gatt != null) {
                        disconnect(gatt);
                    }
                } else if (state != ConnectionState.DISCONNECTED) {
                    return;
                }
            }
            reconnectPending = false;
            connectRetries = 0;
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device != null) {

                if (scanner != null) {
                    stopScan();
                }
                workerHandler.obtainMessage(10, address).sendToTarget();
            }
        }
    }

    /**
     * oldGatt must be non-null because it is dereferenced at once. The method clears queued
     * requests and reassembly state but leaves currentRequest untouched. It also posts message 12
     * so the worker closes oldGatt and clears connected.
     */
    private void resetConnection(BluetoothGatt oldGatt) {
        oldGatt.close();

        gatt = null;
        requestQueue.clear();
        frameOngoing = false;
        waitingFrameCount = 0;
        device = null;
        connectRetries = 0;
        lastResponse = null;

        if (timeoutHandler != null || timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        state = ConnectionState.DISCONNECTED;
        listener.onConnectionEvent(state);
        workerHandler.obtainMessage(12, oldGatt).sendToTarget();
    }

    /**
     * Unlike resetConnection, it blanks deviceAddress, which stops scanResultCallback from
     * matching. It also calls disconnect on the shared gatt before closing gattToClose, which may
     * be the same object. currentRequest is kept.
     */
    final void disconnect(BluetoothGatt gattToClose) {
        requestQueue.clear();
        frameOngoing = false;
        waitingFrameCount = 0;
        lastResponse = null;
        deviceAddress = "";
        if (gatt != null) {
            gatt.disconnect();
        }
        if (gattToClose != null) {
            gattToClose.close();
        }
        if (timeoutHandler != null || timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        device = null;
        state = ConnectionState.DISCONNECTED;
        listener.onConnectionEvent(state);
    }



    /**
     * Retries every 100 ms while discoverServices returns false, and stops once it returns true or
     * gatt is null.
     */
    private void discoverServices() {
        if (gatt != null && !gatt.discoverServices()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoverServices();
                }
            }, 100);
        }
    }

    /**
     * While readPending is set, only the info service is registered, so that the ack read can run.
     * Otherwise the command and OTAP services are registered. If any of the three needed
     * characteristics is still missing, discovery is repeated.
     */
    private void handleServicesDiscovered() {
        if (services != null && services.size() > 0) {
            services.clear();
        }
        if (gatt != null) {
            services = gatt.getServices();
        }
        if (gatt != null && services.size() > 0) {
            for (BluetoothGattService service : services) {
                if (this.readPending) {
                    if (service.getUuid().equals(GattIds.ServiceIds.infoUuid)) {
                        registerCharacteristics(service);
                    }
                } else {
                    if (service.getUuid().equals(GattIds.ServiceIds.commandUuid)) {
                        registerCharacteristics(service);
                    } else if (service.getUuid().equals(GattIds.ServiceIds.otapUuid)) {
                        registerCharacteristics(service);
                    }
                }
            }
        }

        // With readPending still set, nothing is rediscovered here, because the ack read in
        // onCharacteristicRead triggers the next discovery.
        if (!readPending && (commandCharacteristic == null || otapCommandCharacteristic == null || otapDataCharacteristic == null)) {
            discoverServices();
        }
    }

    /**
     * In read mode it queues a read of the ack characteristic. Otherwise it keeps references to
     * the control and OTAP characteristics and enables notifications on the control one. Once all
     * three are known it reports INITIALIZING, unless that is already the state.
     */
    private void registerCharacteristics(BluetoothGattService service) {
        if (service != null) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            currentService = service;
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (readPending) {
                    if (characteristic.getUuid().equals(GattIds.CharacteristicIds.ackUuid) && bluetoothAdapter != null && gatt != null) {
                        workerHandler.obtainMessage(14, characteristic).sendToTarget();
                    }
                } else if (characteristic.getUuid().equals(GattIds.CharacteristicIds.ctrlUuid)) {
                    commandCharacteristic = characteristic;
                    enableNotification(commandCharacteristic);
                } else if (characteristic.getUuid().equals(GattIds.CharacteristicIds.otapControlUuid)) {
                    otapCommandCharacteristic = characteristic;
                } else if (characteristic.getUuid().equals(GattIds.CharacteristicIds.otapDataUuid)) {
                    otapDataCharacteristic = characteristic;
                }
            }

            if (commandCharacteristic != null && otapCommandCharacteristic != null && otapDataCharacteristic != null && state != ConnectionState.INITIALIZING) {
                state = ConnectionState.INITIALIZING;
                listener.onConnectionEvent(state);
            }


        }
    }

    /**
     * Sends the current frame of the active request. Nothing is sent while a frame write is in
     * flight or a response is still incomplete.
     */
    private void checkPendingRequests() {
        if (frameOngoing || waitingFrameCount > 0) {
            return;
        }


        // Queued requests are dropped while there is no link.
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.CONNECTING) {
            requestQueue.clear();
        }


        // With nothing left to send, the first such check during INITIALIZING declares the link
        // READY.
        if (requestQueue.size() == 0 && currentRequest == null) {
            if (state == ConnectionState.INITIALIZING) {
                state = ConnectionState.READY;
                lastResponse = null;
                listener.onConnectionEvent(state);
            }
            return;
        } else if (requestQueue.size() > 0 && currentRequest == null) {
            currentRequest = requestQueue.remove(0);
        }

        // Sends frameIndex of the active request. onCharacteristicWrite or handleWriteFailure
        // decides what happens next.
        writeValue(currentRequest.frames.get(currentRequest.frameIndex));
    }


    /**
     * Queues raw bytes. If nothing is being sent 500 ms later, the worker is asked to send. A
     * write callback in the meantime may cancel this kick, but its own advance checks the queue
     * anyway.
     */
    public final void sendValue(byte[] request) {
        requestQueue.add(new Request(request));
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentRequest == null) {
                    workerHandler.sendEmptyMessage(18);
                }
            }
        }, 500);
    }

    /**
     * Example: a of 3 bytes and b of 2 bytes gives 5 bytes, with a's bytes first.
     */
    static byte[] concat(byte[] a, byte[] b) {
        int lenA = a.length;
        int lenB = b.length;
        byte[] c = new byte[lenA + lenB];
        System.arraycopy(a, 0, c, 0, lenA);
        System.arraycopy(b, 0, c, lenA, lenB);
        return c;
    }

    /**
     * Stores the frame in the command characteristic and marks a frame in flight before queuing
     * the write, so no second frame can start. If the adapter, gatt or characteristic is missing,
     * nothing happens and the request waits for the next check.
     */
    private void writeValue(byte[] value) {
        if (bluetoothAdapter != null && gatt != null && commandCharacteristic != null) {
            int len = value.length;
            int i = 0;
            String s = "";
            while (i < len) {
                s += String.format("%02x ", value[i]);
                ++i;
            }
            if (commandCharacteristic.setValue(value)) {
                frameOngoing = true;
                workerHandler.obtainMessage(15, commandCharacteristic).sendToTarget();
            } else {
                handleWriteFailure();
            }
        }

    }

    /**
     * Sent only if the OTAP command characteristic allows write with response. Otherwise the
     * command is silently dropped.
     */
    final void writeOtapCmd(byte[] cmd) {
        BluetoothGattCharacteristic c = otapCommandCharacteristic;
        if (c != null) {
            if ((otapCommandCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0) {
                return;
            }

            otapCommandCharacteristic.setValue(cmd);
            workerHandler.obtainMessage(15, c).sendToTarget();
        }
    }

    /**
     * Sent only if the OTAP data characteristic allows write without response. A successful write
     * reaches OtapServer through onCharacteristicWrite.
     */
    final void writeOtapData(byte[] data) {
        BluetoothGattCharacteristic c = otapDataCharacteristic;
        if (c != null) {
            if ((otapDataCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0) {
                return;
            }

            otapDataCharacteristic.setValue(data);
            workerHandler.obtainMessage(15, c).sendToTarget();
        }
    }

    /**
     * Enables the notification locally (message 16), then writes the client configuration
     * descriptor (message 17). The worker runs them in that order, and onDescriptorWrite reports
     * completion. If the descriptor is absent, only the local enable happens.
     */
    final void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        workerHandler.obtainMessage(16, characteristic).sendToTarget();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattIds.DescriptorIds.clientConfigUuid);
        if (descriptor == null) {
            return;
        }

        if (!characteristic.getUuid().equals(GattIds.CharacteristicIds.otapControlUuid) && !characteristic.getUuid().equals(GattIds.CharacteristicIds.otapDataUuid)) {
            // enables both notifications and indications
            descriptor.setValue(new byte[]{3});
        } else {
            // OTAP characteristics get indications only.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        workerHandler.obtainMessage(17, descriptor).sendToTarget();
    }

    /**
     * Retries at two levels. ttl allows up to 5 quick resends of the same frame, each after 50 ms.
     * When ttl reaches 0, retriesLeft (3) restarts the whole request from frame 0 at the head of
     * the queue with a fresh ttl. With no retries left, the request is dropped, and if nothing
     * else is queued the link is disconnected.
     */
    private void handleWriteFailure() {
        frameOngoing = false;
        if (currentRequest != null) {
            if (currentRequest.ttl > 0) {
                currentRequest.ttl--;
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler.postDelayed(new CheckRequestsTask(this), 50);
            } else {
                if (currentRequest != null) {
                    if (currentRequest.retriesLeft > 0) {
                        currentRequest.retriesLeft--;
                        currentRequest.frameIndex = 0;
                        currentRequest.ttl = 5;
                        requestQueue.add(0, currentRequest);
                    } else if (requestQueue.size() == 0) {
                        disconnect(BleWrapper.this.gatt);
                    }
                    currentRequest = null;
                    frameOngoing = false;
                }
                workerHandler.sendEmptyMessage(18);
            }
        }
    }

    /**
     * Calls a non-public refresh method found by reflection and returns its result. A missing
     * method, a null gatt or any failed invocation is logged and yields false.
     */
    public static boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("BleWrapper", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * AES-CBC without padding, using the given key and a fixed IV from the hex constant. It
     * returns null if the cipher cannot be created or initialised, for example with a key length
     * AES does not accept. The message bytes use the platform default charset.
     */
    private static byte[] encryptAes(String message, byte[] key) {
        String s = "";
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "AES");

        byte[] bytes = hexToBytes("56e8b7b5f81f93b76ed1a5253a4f936e");

        IvParameterSpec ivSpec = new IvParameterSpec(bytes);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }

        byte[] source = message.getBytes();

        // zero-padded up to the next 16-byte block
        byte[] plainText = new byte[(source.length - 1) / 16 * 16 + 16];
        System.arraycopy(source, 0, plainText, 0, source.length);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(plainText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        }
        int length = encrypted.length;
        int i = 0;
        while (i < length) {
            s += String.format("%02x ", encrypted[i]);
            ++i;
        }

        return encrypted;
    }

    /**
     * Reverses encryptAes with the same mode and IV. Input whose length is not a multiple of 16,
     * or any cipher error, yields null. The zero padding from encryption stays in the result.
     */
    static byte[] aes128CbcDecrypt(byte[] encrypted, byte[] key) {
        String s = "";
        byte[] decrypted = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "AES");
            Cipher cipherAesCbc = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] bytes = hexToBytes("56e8b7b5f81f93b76ed1a5253a4f936e");
            IvParameterSpec ivSpec = new IvParameterSpec(bytes);
            cipherAesCbc.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            decrypted = cipherAesCbc.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decrypted == null) {
            return null;
        }

        int length = decrypted.length;
        int i = 0;
        while (i < length) {
            s += String.format("%02x ", decrypted[i]);
            ++i;
        }

        try {
            new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Converts each pair of hex digits to one byte. For example, "0aff" becomes {0x0a, (byte)
     * 0xff}. Odd-length input throws StringIndexOutOfBoundsException at the last charAt.
     */
    static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] bytes = new byte[len / 2];
        int i = 0;
        while (i < len) {
            bytes[i / 2] = ((byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16)));
            i += 2;
        }
        return bytes;
    }

    /**
     * Forwards progress and status values unchanged to the current listener.
     */
    public final void reportFirmwareProgress(double chunkTotal) {
        this.listener.onFirmwareProgress(chunkTotal);
    }

    public final void reportFirmwareStatus(int status) {
        this.listener.onFirmwareStatus(status);
    }

    /**
     * True only when no request is queued or in progress. A frame being reassembled does not
     * count.
     */
    public final boolean isIdle() {
        if (this.requestQueue.size() != 0 || this.currentRequest != null) {

            return false;
        }
        return true;
    }

    /**
     * connect leads to INITIALIZING when the link is up, then READY at the first empty queue
     * check. Giving up on reconnects sets BUSY, which becomes AWAY after awayTimeout. CONNECTING
     * is not assigned within this class.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        INITIALIZING,
        READY,
        BUSY,
        AWAY
    }

    /**
     * An outgoing command split into frames. frameIndex is the next frame to write, ttl counts
     * quick resends of that frame, and retriesLeft counts full restarts.
     */
    final class Request {
        ArrayList<byte[]> frames;
        int frameIndex;
        int retriesLeft;
        int ttl;

        /**
         * Frames the UTF-8 bytes of the command. If encoding fails, frames stays null.
         */
        Request(String command) {
            super();
            this.frames = null;
            this.frameIndex = 0;
            this.retriesLeft = 3;
            this.ttl = 5;
            try {
                this.splitIntoFrames(command.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        Request(byte[] commandBytes) {
            super();
            this.frames = null;
            this.frameIndex = 0;
            this.retriesLeft = 3;
            this.ttl = 5;
            this.splitIntoFrames(commandBytes);
        }

        // First frame: 0x01, two length bytes and up to 17 bytes; following frames: 0x02 and up to 19 bytes
        private void splitIntoFrames(byte[] plainText) {
            ArrayList<byte[]> wrappers = new ArrayList<>();
            int length = plainText.length;
            int firstChunk = 17;
            if (length < 17) {
                firstChunk = length;
            }

            // Example: 40 bytes gives {1,0,40} plus bytes 0-16, then {2} plus bytes 17-35, then
            // {2} plus bytes 36-39, so 3 frames of at most 20 bytes each. An empty command gives
            // the single frame {1,0,0}. Lengths above 65535 do not fit the two length bytes.
            byte[] bytesCounter = {1, (byte) (length >> 8 & 0xff), (byte) (length & 0xff)};
            wrappers.add(concat(bytesCounter, Arrays.copyOfRange(plainText, 0, firstChunk)));

            int remaining = length - firstChunk;
            int offset = firstChunk;
            while (remaining > 0) {
                int chunk = 19;
                if (remaining < 19) {
                    chunk = remaining;
                }
                byte[] byteWrapper = {2};
                int end = offset + chunk;
                wrappers.add(concat(byteWrapper, Arrays.copyOfRange(plainText, offset, end)));
                remaining -= chunk;
                offset = end;
            }
            frames = wrappers;
        }
    }
}
