package fi.ralvarel.oviku;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The rules BleWrapper rests on, with the lock stand-in as the peer: requests split into
 * 0x01/0x02 frames, answers reassembled from 0x03/0x04 frames, relay and encrypted requests,
 * 16-byte blocks and failed writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleWrapperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String CLIENT = "k4f8q2m7ta";
    private static final byte[] KEY = BleWrapper.hexToBytes("8c1f0e3a5b7d92e46a0c3f1b2d4e6a80");
    /** The configuration frame of the lock server, as DA relays it: ten '0' and 144 bytes. */
    private static final byte[] CONFIGURATION = BleWrapper.concat("0000000000".getBytes(UTF_8), Arrays.copyOf(
            ("{\"command\":\"CONF_SET\",\"lockId\":\"00000C7C7A\",\"clientId\":\"k4f8q2m7ta\","
                    + "\"clientKey\":\"8c1f0e3a5b7d92e46a0c3f1b2d4e6a80\",\"confStamp\":1718000000}").getBytes(UTF_8), 144));
    /**
     * The expected relay answer: the ten-byte prefix, then the reply JSON zero-padded to 80 bytes,
     * 90 bytes in all.
     */
    private static final byte[] CONFIGURATION_ANSWER = BleWrapper.concat("0000000000".getBytes(UTF_8), Arrays.copyOf(
            "{\"command\":\"CONF_SET_RESP\",\"clientId\":\"k4f8q2m7ta\",\"confStamp\":1718000000}".getBytes(UTF_8), 80));

    private BleWrapper ble;
    /**
     * One entry per onData call, so an answer reassembled wrongly or delivered twice shows up as a
     * wrong count.
     */
    private final List<byte[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = PhoneHost.setUp();
        new LockDevice(ADDRESS, "00000C7C7A").install();
        ble = new BleWrapper(app);
        ble.listener = new BleListener.NoOpBleListener() {
            @Override
            public void onData(String address, byte[] data) {
                answers.add(data);
            }
        };
        ble.connect(ADDRESS);
        // 200 ms is twenty 10 ms steps, enough for the connection to reach READY before any test
        // sends.
        run(200);
        assertEquals(BleWrapper.ConnectionState.READY, ble.state);
    }

    /** Moves the clock on in 10 ms steps, running the main looper and letting the BLE thread catch up. */
    private void run(int millis) {
        // The loop rounds up to whole 10 ms steps: run(15) runs t = 0 and 10, so 20 ms pass.
        for (int t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            // Runs the BLE thread's tasks that are due, so its callbacks and posts land before the
            // main looper's next step.
            shadowOf(ble.workerHandler.getLooper()).idle();
        }
    }

    @Test
    public void relayRequestGoesOutInFramesAndItsAnswerComesBackWhole() {
        // 154 bytes go as nine frames; the 90-byte answer comes back as five
        ble.sendValue(CONFIGURATION);
        run(1000);

        assertEquals(1, answers.size());
        assertArrayEquals(CONFIGURATION_ANSWER, answers.get(0));
    }

    @Test
    public void encryptedRequestIsAnsweredUnderTheClientKey() throws Exception {
        ble.sendValue(CONFIGURATION);
        run(1000);
        // Sent only after the configuration answer, and the status check below expects the
        // confStamp that the configuration set.
        ble.sendValue(BleWrapper.encryptWithKey(CLIENT, KEY, "{\"command\":\"STAT_REQ\",\"idCode\":\"k4f8q2m7ta\"}"));
        run(1000);

        // Index 0 holds the configuration answer, so the status answer is the second one.
        byte[] answer = answers.get(1);
        // The first ten bytes stay plain (the client id); only the rest is ciphertext.
        assertEquals(CLIENT, new String(answer, 0, 10, UTF_8));
        byte[] plain = BleWrapper.aes128CbcDecrypt(Arrays.copyOfRange(answer, 10, answer.length), KEY);
        // trim drops the zero bytes that pad the plaintext to whole blocks, since String.trim
        // removes characters up to and including space.
        JSONObject status = new JSONObject(new String(plain, UTF_8).trim());
        assertEquals("STAT_REQ_RESP", status.getString("command"));
        assertEquals(1718000000, status.getInt("confStamp"));
    }

    @Test
    public void encryptedBodyIsZeroPaddedToWholeBlocks() {
        // Sixteen characters fill exactly one block: 10 + 16 = 26 bytes.
        assertEquals(10 + 16, BleWrapper.encryptWithKey(CLIENT, KEY, "sixteen chars ok").length);
        // Seventeen characters need a second block: 10 + 32 = 42 bytes, and decrypting gives the
        // text followed by 15 zero bytes.
        byte[] sent = BleWrapper.encryptWithKey(CLIENT, KEY, "seventeen chars!!");

        assertEquals(10 + 32, sent.length);
        assertArrayEquals(Arrays.copyOf("seventeen chars!!".getBytes(UTF_8), 32),
                BleWrapper.aes128CbcDecrypt(Arrays.copyOfRange(sent, 10, 42), KEY));
    }

    @Test
    public void requestWhoseWritesFailForAWhileStillArrivesWhole() {
        // The shadow lets the test set the result of later characteristic writes.
        ShadowBluetoothGatt gatt = Shadow.extract(ble.gatt);
        ble.sendValue(CONFIGURATION);
        run(560);
        // Three frames are out; the next ones fail past the five quick retries
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        run(400);
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // After writes succeed again the request completes and the answer arrives exactly once.
        run(1000);

        assertEquals(1, answers.size());
        assertArrayEquals(CONFIGURATION_ANSWER, answers.get(0));
    }

    @Test
    public void writesThatKeepFailingEndTheConnection() {
        ShadowBluetoothGatt gatt = Shadow.extract(ble.gatt);
        // Set before sending, so no frame ever gets written.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ble.sendValue(CONFIGURATION);
        run(2000);

        assertEquals(BleWrapper.ConnectionState.DISCONNECTED, ble.state);
        // A dropped connection leaves no queued request behind.
        assertTrue(ble.requestQueue.isEmpty());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aLinkDroppedWithStatus133IsRetriedOnANewClientAndTheOldOneClosed() {
        BluetoothGatt dropped = ble.gatt;
        // Calls the client's own callback directly, as the stack would report a drop with status
        // 133.
        shadowOf(dropped).getGattCallback().onConnectionStateChange(dropped, 133, BluetoothProfile.STATE_DISCONNECTED);
        run(200);

        assertTrue(shadowOf(dropped).isClosed());
        assertNotSame(dropped, ble.gatt);
    }
}
