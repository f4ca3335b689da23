// Stand-in for the BLE lock (a device) on Robolectric's Bluetooth shadows.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The lock as the app meets it over Bluetooth LE. It advertises as "OVIKU" at its address and
 * serves the GattIds services on every connection:
 * - service commandUuid: ctrlUuid (write, notify) takes the 0x01/0x02 frames and notifies the
 *   0x03/0x04 answer frames; dataUuid (notify) is never used;
 * - service infoUuid: ackUuid (read) holds the device id;
 * - service otapUuid (OTAP): otapControlUuid is the control point (write, indicate), otapDataUuid
 *   the data channel (write without response).
 * A frame starting with ten '0' is relayed from the lock server (stubs.LockServer): CONF_SET JSON
 * that gives a client id its key and the conf stamp, answered with CONF_SET_RESP the same way. Any
 * other frame is a known client id followed by AES-128-CBC (fixed IV, zero padding) under that
 * client's key: STAT_REQ, LOCK_SET and TIME_SET, answered under the same key.
 * Firmware comes over the NXP OTAP protocol: New Image Info Request when the app enables the
 * control point, Image Block Requests, then Image Transfer Complete or an Error Notification.
 * Its notifications come ANSWER_DELAY_MS after the write that asks for them (on Robolectric's
 * clock), on the thread that wrote, the way a phone delivers GATT callbacks on one thread.
 */
public final class LockDevice {
    private static final byte[] IV = hex("56e8b7b5f81f93b76ed1a5253a4f936e");
    private static final byte[] RELAY = "0000000000".getBytes(StandardCharsets.US_ASCII);
    private static final UUID CCCD = GattIds.DescriptorIds.clientConfigUuid;
    /** Chunk and block size of the Image Block Requests: 16 chunks of 180 bytes. */
    private static final int CHUNK_SIZE = 180;
    private static final int BLOCK_SIZE = 16 * CHUNK_SIZE;
    private static final int MAX_IMAGE_SIZE = 300000;
    /** Stack version, hardware id and manufacturer after the 3-byte build version. */
    private static final byte[] VERSION_TAIL = {0x42, 0, 0, 1, 1};
    private static final int HEADER_LENGTH = 58;
    /** How long the lock takes to answer, in milliseconds. */
    public static final long ANSWER_DELAY_MS = 20;

    private final String address;
    private final String deviceId;
    private final Map<String, byte[]> clients = new LinkedHashMap<>();
    private String lockState = "lock";
    private int batteryLevel = 100;
    private String firmwareVersion = "1.0.0";
    private int confStamp = 0;
    private long time = 0;
    private int imageStorage = MAX_IMAGE_SIZE;

    public LockDevice(String address, String deviceId) {
        this.address = address;
        this.deviceId = deviceId;
    }

    /**
     * Makes the lock visible to scans and answers every GATT connection to its address. Call it
     * while Bluetooth is on (Robolectric's default): the adapter has no LE scanner when it is off.
     */
    public LockDevice install() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("OVIKU");
        shadowDevice.setGattConnectionInterceptor(gatt -> new Link(gatt));
        // Advertising data: flags, then the complete local name that the app's scan filters on.
        byte[] name = "OVIKU".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer advertisement = ByteBuffer.allocate(3 + 2 + name.length);
        advertisement.put(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -60, 0L);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        return this;
    }

    /** "open", "lock" or "secureLock", as STAT_REQ_RESP and LOCK_SET_RESP report it. */
    public synchronized void setLockState(String state) {
        lockState = state;
    }

    public synchronized String getLockState() {
        return lockState;
    }

    /** Battery level in percent, reported as a string in STAT_REQ_RESP. */
    public synchronized void setBatteryLevel(int percent) {
        batteryLevel = percent;
    }

    /** The running firmware as "major.minor.revision"; a finished update replaces it. */
    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Room for a new firmware image in bytes; a larger one is refused with ImageSizeTooLarge. */
    public synchronized void setImageStorage(int bytes) {
        imageStorage = bytes;
    }

    /** The confStamp of the last configuration applied, 0 before any. */
    public synchronized int getConfStamp() {
        return confStamp;
    }

    /** The clock the last TIME_SET gave, in seconds, 0 before any. */
    public synchronized long getTime() {
        return time;
    }

    /**
     * One GATT connection. It stands in the app's callback's place on the shadow GATT, sees the
     * app's writes first and hands every callback on to the app.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        volatile boolean connected = true;
        boolean ctrlNotify;
        boolean otapIndicate;
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        int requestLength = -1;
        // OTAP transfer under way: image id and version from the New Image Info Response
        boolean transfer;
        byte[] imageId;
        byte[] imageVersion;
        long imageSize;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        long blockEnd;
        int nextChunk;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            this.app = shadow.getGattCallback();
            shadow.setGattCallback(this);

            BluetoothGattService lock = new BluetoothGattService(GattIds.ServiceIds.commandUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic ctrl = characteristic(lock, GattIds.CharacteristicIds.ctrlUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            characteristic(lock, GattIds.CharacteristicIds.dataUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            BluetoothGattService info = new BluetoothGattService(GattIds.ServiceIds.infoUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(info, GattIds.CharacteristicIds.ackUuid, BluetoothGattCharacteristic.PROPERTY_READ, false)
                    .setValue(deviceId.getBytes(StandardCharsets.UTF_8));
            BluetoothGattService otap = new BluetoothGattService(GattIds.ServiceIds.otapUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = characteristic(otap, GattIds.CharacteristicIds.otapControlUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, true);
            characteristic(otap, GattIds.CharacteristicIds.otapDataUuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
            shadow.addDiscoverableService(lock);
            shadow.addDiscoverableService(info);
            shadow.addDiscoverableService(otap);
            shadow.allowCharacteristicNotification(ctrl);
            shadow.allowCharacteristicNotification(control);
            shadow.notifyConnection(address);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                synchronized (LockDevice.this) {
                    transfer = false;
                    requestLength = -1;
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            app.onDescriptorWrite(g, d, status);
            UUID uuid = d.getCharacteristic().getUuid();
            boolean on = status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0 && (value[0] & 3) != 0;
            List<byte[]> out = Collections.emptyList();
            synchronized (LockDevice.this) {
                if (uuid.equals(GattIds.CharacteristicIds.ctrlUuid)) {
                    ctrlNotify = on;
                } else if (uuid.equals(GattIds.CharacteristicIds.otapControlUuid)) {
                    otapIndicate = on;
                    if (on) {
                        // New Image Info Request: current image id 0x0000 and the running version
                        ByteBuffer b = ByteBuffer.allocate(11);
                        b.put((byte) 2).put(new byte[2]).put(versionBytes(firmwareVersion)).put(VERSION_TAIL);
                        out = Collections.singletonList(b.array());
                    }
                }
            }
            push(GattIds.CharacteristicIds.otapControlUuid, out);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Copied first: the app sets the next value on the same characteristic in its callback.
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (status != BluetoothGatt.GATT_SUCCESS || value.length == 0) {
                return;
            }
            UUID uuid = c.getUuid();
            if (uuid.equals(GattIds.CharacteristicIds.ctrlUuid)) {
                push(uuid, ctrlWritten(value));
            } else if (uuid.equals(GattIds.CharacteristicIds.otapControlUuid)) {
                push(uuid, otapCommand(value));
            } else if (uuid.equals(GattIds.CharacteristicIds.otapDataUuid)) {
                push(GattIds.CharacteristicIds.otapControlUuid, otapChunk(value));
            }
        }

        /**
         * Notifies the values in turn after the answer delay, while still connected. A copy of the
         * characteristic carries each, so that a value the app has set for its next write is not
         * overwritten.
         */
        private void push(final UUID uuid, final List<byte[]> values) {
            if (values.isEmpty()) {
                return;
            }
            Runnable notify = () -> {
                for (byte[] value : values) {
                    if (!connected) {
                        return;
                    }
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            };
            Looper looper = Looper.myLooper();
            if (looper == null) {
                notify.run();
            } else {
                new Handler(looper).postDelayed(notify, ANSWER_DELAY_MS);
            }
        }

        /** Reassembles 0x01 (two length bytes, data) and 0x02 (data) frames; answers a whole request. */
        private List<byte[]> ctrlWritten(byte[] frame) {
            synchronized (LockDevice.this) {
                if (frame[0] == 1 && frame.length >= 3) {
                    request.reset();
                    requestLength = (frame[1] & 0xff) << 8 | frame[2] & 0xff;
                    request.write(frame, 3, frame.length - 3);
                } else if (frame[0] == 2 && requestLength >= 0) {
                    request.write(frame, 1, frame.length - 1);
                } else {
                    return Collections.emptyList();
                }
                if (request.size() < requestLength) {
                    return Collections.emptyList();
                }
                boolean whole = request.size() == requestLength;
                requestLength = -1;
                byte[] answer = whole ? answer(request.toByteArray()) : null;
                if (answer == null || !ctrlNotify) {
                    return Collections.emptyList();
                }
                // 0x03, two length bytes and up to 17 bytes, then 0x04 and up to 19 bytes each
                List<byte[]> frames = new ArrayList<>();
                int first = Math.min(17, answer.length);
                ByteBuffer b = ByteBuffer.allocate(3 + first);
                b.put((byte) 3).put((byte) (answer.length >> 8)).put((byte) answer.length).put(answer, 0, first);
                frames.add(b.array());
                for (int at = first; at < answer.length; at += 19) {
                    int n = Math.min(19, answer.length - at);
                    byte[] next = new byte[1 + n];
                    next[0] = 4;
                    System.arraycopy(answer, at, next, 1, n);
                    frames.add(next);
                }
                return frames;
            }
        }

        /** New Image Info Response (0x03) starts a transfer; Stop Image Transfer (0x08) ends it. */
        private List<byte[]> otapCommand(byte[] command) {
            synchronized (LockDevice.this) {
                if (command[0] == 8) {
                    transfer = false;
                    return Collections.emptyList();
                }
                if (command[0] != 3) {
                    return otapError(command[0], 0x06); // UnexpectedCommand
                }
                if (command.length != 15) {
                    return otapError(3, 0x08); // InvalidCommandLength
                }
                imageId = Arrays.copyOfRange(command, 1, 3);
                imageVersion = Arrays.copyOfRange(command, 3, 11);
                imageSize = ByteBuffer.wrap(command, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if ((imageId[0] & imageId[1]) == -1) {
                    return Collections.emptyList(); // no image available
                }
                if (versionNumber(imageVersion) <= versionNumber(versionBytes(firmwareVersion))) {
                    return otapError(3, 0x14); // UnexpectedImageVersion
                }
                if (imageSize <= HEADER_LENGTH || imageSize > imageStorage) {
                    return otapError(3, 0x0C); // ImageSizeTooLarge
                }
                transfer = true;
                image.reset();
                return Collections.singletonList(blockRequest());
            }
        }

        /** Image Chunk (0x05, sequence number, data) on the data channel. */
        private List<byte[]> otapChunk(byte[] chunk) {
            synchronized (LockDevice.this) {
                if (!transfer) {
                    return otapError(5, 0x01); // ImageDataNotExpected
                }
                if (chunk[0] != 5) {
                    return otapError(chunk[0], 0x03); // UnexpectedCmdOnDataChannel
                }
                if ((chunk[1] & 0xff) != nextChunk) {
                    return otapError(5, 0x0B); // UnexpectedSequenceNumber
                }
                if (chunk.length < 3 || image.size() + chunk.length - 2 > blockEnd) {
                    return otapError(5, 0x0D); // UnexpectedDataLength
                }
                image.write(chunk, 2, chunk.length - 2);
                nextChunk++;
                if (image.size() < blockEnd) {
                    return Collections.emptyList();
                }
                if (image.size() < imageSize) {
                    return Collections.singletonList(blockRequest());
                }
                int status = checkImage(image.toByteArray());
                if (status != 0) {
                    return otapError(5, status);
                }
                transfer = false;
                firmwareVersion = (imageVersion[2] & 0xff) + "." + (imageVersion[1] & 0xff) + "." + (imageVersion[0] & 0xff);
                return Collections.singletonList(new byte[]{6, imageId[0], imageId[1], 0});
            }
        }

        /** Image Block Request for the next block, over ATT. */
        private byte[] blockRequest() {
            int start = image.size();
            int size = (int) Math.min(BLOCK_SIZE, imageSize - start);
            blockEnd = start + size;
            nextChunk = 0;
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 4).put(imageId).putInt(start).putInt(size).putShort((short) CHUNK_SIZE).put((byte) 0).putShort((short) 0);
            return b.array();
        }

        /** Error Notification: the command at fault and the OTAP status; the transfer stops. */
        private List<byte[]> otapError(int commandId, int status) {
            transfer = false;
            return otapIndicate ? Collections.singletonList(new byte[]{7, (byte) commandId, (byte) status}) : Collections.<byte[]>emptyList();
        }

        /** Checks the received BLE OTAP image file: header, sub-elements and CRC; 0 when good. */
        private int checkImage(byte[] file) {
            ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x0B1EF11E) {
                return 0x0E; // UnknownFileIdentifier
            }
            if (b.getShort(4) != 0x0100) {
                return 0x0F; // UnknownHeaderVersion
            }
            if (b.getShort(6) != HEADER_LENGTH) {
                return 0x10; // UnexpectedHeaderLength
            }
            if (b.getShort(8) != 0) {
                return 0x11; // UnexpectedHeaderFieldControl
            }
            if (b.getShort(10) != 0x01FF) {
                return 0x12; // UnknownCompanyId
            }
            if (!Arrays.equals(Arrays.copyOfRange(file, 12, 14), imageId)) {
                return 0x13; // UnexpectedImageId
            }
            if (!Arrays.equals(Arrays.copyOfRange(file, 14, 22), imageVersion)) {
                return 0x14; // UnexpectedImageVersion
            }
            if ((b.getInt(54) & 0xffffffffL) != file.length) {
                return 0x15; // UnexpectedImageFileSize
            }
            int at = HEADER_LENGTH;
            int crcAt = -1;
            boolean upgradeImage = false;
            while (at < file.length) {
                if (at + 6 > file.length) {
                    return 0x16; // InvalidSubElementLength
                }
                int tag = b.getShort(at) & 0xffff;
                long length = b.getInt(at + 2) & 0xffffffffL;
                if (at + 6 + length > file.length || (tag == 0xF100 && length != 2)) {
                    return 0x16;
                }
                if (tag == 0x0000) {
                    upgradeImage = length > 0;
                } else if (tag == 0xF100) {
                    crcAt = at;
                }
                at += 6 + (int) length;
            }
            if (!upgradeImage || crcAt < 0) {
                return 0x0A; // FailedImageIntegrityCheck
            }
            // CRC16-CCITT (polynomial 0x1021, start 0) of everything before the CRC sub-element
            int crc = 0;
            for (int i = 0; i < crcAt; i++) {
                crc ^= (file[i] & 0xff) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
                }
                crc &= 0xffff;
            }
            return crc == (b.getShort(crcAt + 6) & 0xffff) ? 0 : 0x18; // InvalidImageCrc
        }
    }

    /** The answer to a whole request on the ctrl characteristic, or null for none. */
    private byte[] answer(byte[] request) {
        try {
            if (startsWith(request, RELAY)) {
                return configure(json(Arrays.copyOfRange(request, RELAY.length, request.length)));
            }
            for (Map.Entry<String, byte[]> client : clients.entrySet()) {
                byte[] clientId = client.getKey().getBytes(StandardCharsets.UTF_8);
                int length = request.length - clientId.length;
                if (!startsWith(request, clientId) || length == 0 || length % 16 != 0) {
                    continue;
                }
                byte[] plain = aes(Cipher.DECRYPT_MODE, client.getValue(), Arrays.copyOfRange(request, clientId.length, request.length));
                JSONObject reply = command(json(plain));
                if (reply == null) {
                    return null;
                }
                // The app drops the first ten bytes of an answer: here the client id.
                byte[] body = aes(Cipher.ENCRYPT_MODE, client.getValue(), zeroPadded(reply.toString().getBytes(StandardCharsets.UTF_8)));
                return concat(clientId, body);
            }
        } catch (Exception e) {
            // A request the lock cannot read gets no answer.
        }
        return null;
    }

    /** CONF_SET for this lock: keep the client's key and the conf stamp; answer CONF_SET_RESP. */
    private byte[] configure(JSONObject conf) throws JSONException {
        if (!"CONF_SET".equals(conf.optString("command")) || !deviceId.equals(conf.optString("lockId"))) {
            return null;
        }
        String clientId = conf.getString("clientId");
        byte[] key = hex(conf.getString("clientKey"));
        if (key.length != 16) {
            return null;
        }
        clients.put(clientId, key);
        confStamp = conf.getInt("confStamp");
        JSONObject reply = new JSONObject().put("command", "CONF_SET_RESP").put("clientId", clientId).put("confStamp", confStamp);
        return concat(RELAY, zeroPadded(reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** STAT_REQ, LOCK_SET and TIME_SET; null for anything else. */
    private JSONObject command(JSONObject request) throws JSONException {
        switch (request.optString("command")) {
            case "STAT_REQ":
                return new JSONObject().put("command", "STAT_REQ_RESP").put("lockState", lockState)
                        .put("batteryLevel", String.valueOf(batteryLevel)).put("confStamp", confStamp);
            case "LOCK_SET":
                String wanted = request.optString("lockState");
                if (wanted.equals("OPEN")) {
                    lockState = "open";
                } else if (wanted.equals("LOCK")) {
                    lockState = "lock";
                } else if (wanted.equals("SECLOCK")) {
                    lockState = "secureLock";
                }
                return new JSONObject().put("command", "LOCK_SET_RESP").put("lockState", lockState);
            case "TIME_SET":
                time = request.getLong("time");
                return new JSONObject().put("command", "TIME_SET_RESP").put("time", time);
            default:
                return null;
        }
    }

    /** "a.b.c" as the three build-version bytes, revision first (the app's order). */
    private static byte[] versionBytes(String version) {
        String[] parts = version.split("\\.");
        return new byte[]{(byte) Integer.parseInt(parts[2]), (byte) Integer.parseInt(parts[1]), (byte) Integer.parseInt(parts[0])};
    }

    /** The build version as a number in which the major part weighs most. */
    private static int versionNumber(byte[] version) {
        return (version[2] & 0xff) << 16 | (version[1] & 0xff) << 8 | version[0] & 0xff;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    /** UTF-8 JSON with the zero bytes after it dropped. */
    private static JSONObject json(byte[] bytes) throws JSONException {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new JSONObject(new String(bytes, 0, end, StandardCharsets.UTF_8));
    }

    /** Zero bytes up to the next multiple of 16 (none when already one). */
    private static byte[] zeroPadded(byte[] bytes) {
        return Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }
}
