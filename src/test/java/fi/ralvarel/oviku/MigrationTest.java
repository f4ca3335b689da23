/*
 * Saves a device list, in the JSON format an older version wrote, under "devices" in BellaPrefs.
 * It then launches the app and reads the tbl_lock rows back through a new LockDatabase. The first
 * test checks every copied field, that the first entry becomes default_lock, and that a row
 * deleted afterwards is not copied back on the next start. The second test shows that a value that
 * does not parse as a list copies nothing and leaves the empty screen with its add button.
 */
package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LockServer;

/** A device list saved by an older version is copied once into tbl_lock, the first one default. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    /** As an older version saved it; the second entry has only a name and an address. */
    static final String DEVICES = "[{\"name\":\"Front door\",\"address\":\"AA:BB:CC:00:0C:7A\",\"confState\":\"ready\","
            + "\"deviceId\":\"00000C7C7A\",\"clientId\":\"client-1\",\"clientKey\":\"00112233\",\"lockConfTime\":5,"
            + "\"serverConfTime\":6,\"isAdmin\":true},{\"name\":\"Back door\",\"address\":\"AA:BB:CC:00:0C:99\"}]";

    private LockServer server;

    @Before
    public void startServer() throws Exception {
        server = LockServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BellaPrefs", 0);
    }

    private static List<DeviceEntry> rows() {
        // Opens a new LockDatabase on each call, so the rows are read as tbl_lock holds them.
        return new LockDatabase(RuntimeEnvironment.getApplication()).getAllLocks();
    }

    @Test
    public void oldDeviceListIsCopiedOnceWithTheFirstAsDefault() {
        // commit writes synchronously, so the old list is stored before the app starts and reads
        // it.
        prefs().edit().putString("devices", DEVICES).commit();
        Driver driver = Driver.launch(server);
        List<DeviceEntry> rows = rows();
        assertEquals(2, rows.size());
        DeviceEntry first = rows.get(0);
        // Joining the fields with "|" lets one assertion cover all ten. The JSON isAdmin true is
        // stored as 1, and deviceAvailable, which is absent from the JSON, comes back as 0.
        assertEquals("Front door|AA:BB:CC:00:0C:7A|ready|00000C7C7A|client-1|00112233|5|6|1|0", first.name + "|"
                + first.address + "|" + first.confState + "|" + first.deviceId + "|" + first.clientId + "|" + first.clientKey
                + "|" + first.lockConfTime + "|" + first.serverConfTime + "|" + first.isAdmin + "|" + first.deviceAvailable);
        DeviceEntry second = rows.get(1);
        // The second entry had only a name and an address. Its missing text fields come back empty
        // and its numbers come back as 0, which gives "Back door||||0|0|0".
        assertEquals("Back door||||0|0|0", second.name + "|" + second.confState + "|" + second.deviceId + "|"
                + second.clientId + "|" + second.lockConfTime + "|" + second.isAdmin + "|" + second.deviceAvailable);
        assertEquals("AA:BB:CC:00:0C:7A", prefs().getString("default_lock", ""));
        assertFalse(driver.texts("Front door").isEmpty());
        // The back door is removed; the next start does not bring it back.
        new LockDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .delete("tbl_lock", "address = ?", new String[]{"AA:BB:CC:00:0C:99"});
        // This is a second start with "devices" still set in the preferences. Only one row remains
        // afterwards, which shows the copy is not repeated.
        Robolectric.setupActivity(DevicesActivity.class);
        assertEquals(1, rows().size());
    }

    @Test
    public void unreadableDeviceListCopiesNothing() {
        prefs().edit().putString("devices", "{not a list").commit();
        Driver driver = Driver.launch(server);
        assertTrue(rows().isEmpty());
        assertTrue(driver.view("buttonAddLock").isShown());
    }
}
