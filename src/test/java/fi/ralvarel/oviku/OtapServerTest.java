package fi.ralvarel.oviku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The OTAP state machine's rules: the version check on a New Image Info Request and the bounds and
 * chunks of an Image Block Request. Frames are fed in as BleWrapper hands them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtapServerTest {
    private OtapServer otap;
    private byte[] image;
    private final List<Integer> statuses = new ArrayList<>();
    private final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(GattIds.CharacteristicIds.otapControlUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(GattIds.CharacteristicIds.otapDataUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);

    @Before
    public void setUp() {
        BleWrapper ble = new BleWrapper(RuntimeEnvironment.getApplication());
        ble.listener = new BleListener.NoOpBleListener() {
            @Override
            public void onFirmwareStatus(int status) {
                statuses.add(status);
            }
        };
        ble.otapCommandCharacteristic = control;
        ble.otapDataCharacteristic = data;
        otap = ble.frameProcessor;
        // The image is version 2.0.1, as UpdateFragment sets it from firmware_version
        byte[] version = OtapServer.parseVersionBytes("2.0.1");
        System.arraycopy(version, 0, OtapServer.PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION, 0, 3);
        System.arraycopy(version, 0, otap.header.imageVersion, 0, 3);
        image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        otap.imageData = image;
        otap.imageLength = image.length;
    }

    /** New Image Info Request from a lock running major.minor.revision on hardware 00 00 01. */
    private void lockRuns(int major, int minor, int revision) {
        otap.rxPacket = new byte[]{2, 0, 0, (byte) revision, (byte) minor, (byte) major, 0x42, 0, 0, 1, 1};
        otap.processFrame();
    }

    /** Image Block Request over ATT, little-endian fields. */
    private void lockAsks(int start, int size, int chunk) {
        otap.rxPacket = new byte[]{4, 1, 0, (byte) start, (byte) (start >> 8), 0, 0, (byte) size, (byte) (size >> 8), 0, 0,
                (byte) chunk, (byte) (chunk >> 8), 0, 0, 0};
        otap.processFrame();
    }

    private byte[] chunk(int sequence, int from, int to) {
        byte[] chunk = new byte[2 + to - from];
        chunk[0] = 5;
        chunk[1] = (byte) sequence;
        System.arraycopy(image, from, chunk, 2, to - from);
        return chunk;
    }

    @Test
    public void newerImageIsOfferedWhereTheMajorPartWeighsMost() {
        lockRuns(1, 0, 9);

        assertEquals(new ArrayList<Integer>(), statuses);
        assertArrayEquals(new byte[]{3, 1, 0, 1, 0, 2, 0x42, 0, 0, 1, 1}, Arrays.copyOf(control.getValue(), 11));
    }

    @Test
    public void imageNoNewerThanTheLocksIsRefused() {
        lockRuns(2, 0, 1);

        assertEquals(Arrays.asList(-1), statuses);
        assertNull(control.getValue());
    }

    @Test
    public void blockPastTheImageEndIsRefused() {
        lockAsks(900, 101, 180);

        assertEquals(Arrays.asList(-1), statuses);
        assertNull(data.getValue());
    }

    @Test
    public void blockGoesInChunksOfTheRequestedSizeThenTheRest() {
        // 250 bytes from 0 in 100-byte chunks: two whole chunks, then the block's last 50 bytes
        lockAsks(0, 250, 100);
        otap.runStateMachine((byte) 1);
        otap.runStateMachine((byte) 1);
        assertArrayEquals(chunk(2, 200, 250), data.getValue());
        // 750 bytes from 250 in 300-byte chunks: two whole chunks, then the last 150 bytes
        lockAsks(250, 750, 300);
        assertArrayEquals(chunk(0, 250, 550), data.getValue());
        otap.runStateMachine((byte) 1);
        assertArrayEquals(chunk(1, 550, 850), data.getValue());
        otap.runStateMachine((byte) 1);
        assertArrayEquals(chunk(2, 850, 1000), data.getValue());
    }
}
