package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import oviku.smartlock.R;
import stubs.LockServer;

/**
 * The jobs that talk to the lock: add, pair and configure, lock and open, time sync, firmware
 * update, demo mode and switching between two locks.
 * The first lock (00000C7C7A) is a three-button model, the second (00000C7C99) has the round button.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private LockServer server;
    private LockDevice lock;
    private LockDevice lock2;
    private Driver driver;
    private int commands;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Both locks are known to the server and in range; the app is launched on them. */
    private Driver start() throws Exception {
        server = LockServer.start(0, "--lock", AppStart.LOCK_ID + ":Front door:" + AppStart.LOCK_KEY,
                "--lock", AppStart.LOCK2_ID + ":Back door:" + AppStart.LOCK2_KEY);
        lock = new LockDevice(AppStart.LOCK_ADDRESS, AppStart.LOCK_ID).install();
        lock2 = new LockDevice(AppStart.LOCK2_ADDRESS, AppStart.LOCK2_ID).install();
        driver = Driver.launch(server);
        return driver;
    }

    private BleWrapper ble() {
        return ((DevicesActivity) driver.activity).bleWrapper;
    }

    /** The row as stored (read through a helper of its own: the app closes its helper's database). */
    private DeviceEntry row(String address) {
        List<DeviceEntry> rows = new LockDatabase(RuntimeEnvironment.getApplication()).getLocksByAddress(address);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String defaultLock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BellaPrefs", Context.MODE_PRIVATE).getString("default_lock", "");
    }

    private boolean shows(int text) {
        return !driver.texts(driver.activity.getString(text)).isEmpty();
    }

    private int color(String button) {
        return ((ColorDrawable) driver.view(button).getBackground()).getColor();
    }

    /** Lets the app, the lock and the server work until done holds on three looks in a row (at most about 8 s). */
    private void until(BooleanSupplier done) {
        for (int i = 0, held = 0; i < 160 && held < 3; i++) {
            driver.waitFor(50);
            held = done.getAsBoolean() ? held + 1 : 0;
        }
        assertTrue(driver.screenText() + ble().state + lock.getLockState(), done.getAsBoolean());
    }

    private boolean shown(String id) {
        View view = driver.root().findViewById(driver.id(id));
        return view != null && view.isShown();
    }

    /** Connected, the status and clock exchange over: the battery level is shown and nothing is queued. */
    private void ready() {
        until(() -> ble().state == BleWrapper.ConnectionState.READY && ble().isIdle() && shown("battery_state")
                && ((ImageView) driver.view("battery_state")).getDrawable() != null);
    }

    /** Chooses the lock in the scan list the step opens; its key is asked for. */
    private void keyDialog(String open, String shortAddress) {
        driver.run(open);
        until(() -> !driver.texts(shortAddress).isEmpty());
        driver.run("tap:" + shortAddress);
        until(() -> shows(R.string.enter_your_key));
    }

    /** Adds the lock with its typed key and waits for its status and clock. */
    private void pair(String open, String shortAddress, String key) {
        keyDialog(open, shortAddress);
        driver.run("text:key_entry=" + key + ";button:positive");
        ready();
    }

    /** Taps the button; the lock takes the new state, and its reply and the server's LOGINFO answer come. */
    private void command(String button, LockDevice device, String state) {
        assertTrue(shown(button));
        driver.run("click:" + button);
        commands++;
        until(() -> state.equals(device.getLockState()) && ble().isIdle() && server.hits("loginfo") == commands);
    }

    // Add a lock

    @Test
    public void addLockListsTheLockStoresItPendingAsDefaultAndConnects() throws Exception {
        start().run("click:buttonAddLock");
        until(() -> !driver.texts("000C7A").isEmpty());
        // Bluetooth switched off while the list shows, then the list left: no scanner to stop
        driver.run("bluetooth:off;back;bluetooth:on;click:buttonAddLock");
        until(() -> !driver.texts("000C7A").isEmpty());
        driver.run("tap:000C7A");
        assertEquals("pending", row(AppStart.LOCK_ADDRESS).confState);
        assertEquals(AppStart.LOCK_ADDRESS, defaultLock());
        // connected: the device id is read from the lock and asked about at the server
        until(() -> AppStart.LOCK_ID.equals(row(AppStart.LOCK_ADDRESS).deviceId) && server.hits("access") > 0);
    }

    @Test
    public void eachFailingCheckStopsAddLockAndPromptsOrTellsOnce() throws Exception {
        start();
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        driver.run("click:buttonAddLock;click:buttonAddLock");
        assertEquals(2, shadowOf(driver.activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(driver.activity).getNextStartedActivityForResult());
        // granted, but meanwhile the network went away: the add goes on to the network check
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectivityManager network = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        driver.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> shows(R.string.network_required));

        PhoneHost.setUp();
        LocationManager location = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        driver.run("click:buttonAddLock;wait:300");
        assertTrue(driver.texts("000C7A").isEmpty());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        BluetoothAdapter adapter = ((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        while (shadowOf(driver.activity).getNextStartedActivity() != null) {
            // drops the permission request, counted above
        }
        driver.run("click:buttonAddLock;click:buttonAddLock");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(driver.activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(driver.activity).getNextStartedActivity());
        driver.run("result:0");
        assertTrue(shows(R.string.bt_permission_denied));
        // back on screen with Bluetooth still off, the app asks again; turned on, the add goes on
        shadowOf(adapter).setEnabled(true);
        driver.run("result:-1");
        until(() -> !driver.texts("000C7A").isEmpty());
    }

    // Pair and configure; the clock set after the status reply

    @Test
    public void typedKeyConfiguresTheLockAndShowsItsStateBatteryAndSetsItsClock() throws Exception {
        start();
        lock.setBatteryLevel(15);
        lock.setLockState("secureLock");
        long before = System.currentTimeMillis() / 1000;
        pair("click:buttonAddLock", "000C7A", AppStart.LOCK_KEY);
        assertEquals(1, server.hits("apply_key"));
        JSONObject state = server.lockState(AppStart.LOCK_ID);
        JSONObject key = state.getJSONArray("keys").getJSONObject(0);
        DeviceEntry row = row(AppStart.LOCK_ADDRESS);
        assertEquals("done", row.confState);
        assertEquals(key.getString("clientId"), row.clientId);
        assertEquals(key.getString("clientKey"), row.clientKey);
        assertEquals(state.getInt("time"), lock.getConfStamp());
        assertEquals(lock.getConfStamp(), row.lockConfTime);
        ImageView battery = (ImageView) driver.view("battery_state");
        assertEquals(R.drawable.battery_low, shadowOf(battery.getDrawable()).getCreatedFromResId());
        until(() -> color("bella_secure") == driver.activity.getColor(R.color.colorOvikuRed));
        assertTrue(lock.getTime() >= before && lock.getTime() <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void wrongKeyDeletesTheDeviceThenAScannedQrKeyConfiguresIt() throws Exception {
        start();
        keyDialog("click:buttonAddLock", "000C7A");
        driver.run("text:key_entry=KEY-0000;button:positive");
        until(() -> shows(R.string.wrong_key_entered));
        assertNull(row(AppStart.LOCK_ADDRESS));
        assertTrue(driver.view("buttonAddLock").isShown());
        // added again, its key scanned: the camera's result pops the back stack the wrong key left
        keyDialog("click:buttonAddLock", "000C7A");
        driver.run("button:neutral;scan:" + AppStart.LOCK_KEY);
        ready();
        assertEquals("done", row(AppStart.LOCK_ADDRESS).confState);
    }

    // Lock and open: DeviceFragment.bellaModelIds picks the three buttons by device id

    @Test
    public void threeButtonModelOpensClosesAndSecures() throws Exception {
        start();
        pair("click:buttonAddLock", "000C7A", AppStart.LOCK_KEY);
        assertFalse(driver.view("lockButton").isShown());
        command("bella_open", lock, "open");
        assertEquals(driver.activity.getColor(R.color.colorOvikuGreen), color("bella_open"));
        command("bella_secure", lock, "secureLock");
        assertEquals(driver.activity.getColor(R.color.colorOvikuRed), color("bella_secure"));
        command("bella_close", lock, "lock");
        assertEquals(driver.activity.getColor(R.color.colorOvikuRed), color("bella_close"));
        assertEquals(3, server.lockState(AppStart.LOCK_ID).getInt("events")); // LOGINFO
    }

    @Test
    public void roundButtonTogglesAndATapWhenDisconnectedReconnectsAndSetsTheClockAgain() throws Exception {
        start();
        pair("click:buttonAddLock", "000C99", AppStart.LOCK2_KEY);
        assertFalse(driver.view("bella_buttons").isShown());
        command("lockButton", lock2, "open");
        command("lockButton", lock2, "lock");
        long synced = lock2.getTime();
        driver.run("drop;wait:1000");
        assertEquals(BleWrapper.ConnectionState.DISCONNECTED, ble().state);
        driver.run("click:lockButton");
        ready();
        assertTrue(lock2.getTime() > synced);
    }

    // Firmware update

    private void checkUpdates() {
        driver.run("click:context_menu;tap:" + driver.activity.getString(R.string.check_updates));
    }

    @Test
    public void firmwareUpdateSendsTheImageOverOtapAndShowsDone() throws Exception {
        start();
        pair("click:buttonAddLock", "000C7A", AppStart.LOCK_KEY);
        checkUpdates();
        driver.run("click:check_updates");
        until(() -> shows(R.string.fw_update_done));
        assertEquals(driver.activity.getString(R.string.firmware_version), lock.getFirmwareVersion());
    }

    @Test
    public void firmwareUpdateNeedsReadyLinkAndTellsLatestFailedAndStopped() throws Exception {
        start();
        pair("click:buttonAddLock", "000C99", AppStart.LOCK2_KEY);
        driver.run("drop");
        checkUpdates();
        assertTrue(shows(R.string.ble_conn_required));

        driver.run("click:lockButton");
        ready();
        lock2.setFirmwareVersion(driver.activity.getString(R.string.firmware_version));
        checkUpdates();
        driver.run("click:check_updates");
        until(() -> shows(R.string.already_latest_fw));

        driver.run("back;click:lockButton");
        ready();
        lock2.setFirmwareVersion("1.0.0");
        lock2.setImageStorage(1000);
        checkUpdates();
        driver.run("click:check_updates");
        until(() -> shows(R.string.fw_update_failed));

        driver.run("back;click:lockButton");
        ready();
        lock2.setImageStorage(300000);
        checkUpdates();
        driver.run("click:check_updates");
        ProgressBar progress = (ProgressBar) driver.view("progressBar");
        // the lock's answers come on Robolectric's clock: move it in small steps to stop mid-transfer
        for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(progress.getProgress() > 0);
        driver.view("cancel").performClick();
        assertTrue(shows(R.string.fw_update_stop));
        until(() -> shown("lockButton"));
        assertEquals("1.0.0", lock2.getFirmwareVersion());
    }

    // Demo mode: mcc999 selects values-mcc999/bools.xml (demoMode true)

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        driver.waitFor(300);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void demoCountsConfirmedOpensAndFailsAfterUnconfirmedRounds() throws Exception {
        start();
        pair("click:buttonAddLock", "000C7A", AppStart.LOCK_KEY);
        driver.run("click:context_menu;tap:" + driver.activity.getString(R.string.start_demo));
        TextView rounds = (TextView) driver.view("demoModeRounds");
        TextView status = (TextView) driver.view("demoModeStatus");
        assertEquals(driver.activity.getString(R.string.demo_ongoing), status.getText().toString());
        until(() -> "open".equals(lock.getLockState()) && ble().isIdle());
        advance(30);
        assertEquals("1 rounds", rounds.getText().toString());
        // the round's OPEN is confirmed, then the link drops: every later OPEN goes unconfirmed
        until(() -> server.lockState(AppStart.LOCK_ID).optInt("events") == 2 && ble().isIdle());
        driver.run("drop");
        advance(30);
        assertEquals("2 rounds", rounds.getText().toString());
        for (int i = 0; i < 4; i++) {
            advance(30);
        }
        assertEquals(driver.activity.getString(R.string.demo_ongoing), status.getText().toString());
        advance(30);
        assertEquals(driver.activity.getString(R.string.demo_failed) + ": Wrong lock state", status.getText().toString());
        assertEquals("2 rounds", rounds.getText().toString());
    }

    // Two locks: the drawer lists both and switches the default lock and the connection

    @Test
    public void drawerListsBothLocksAndChoosingOneSwitchesDefaultAndConnection() throws Exception {
        start();
        pair("click:buttonAddLock", "000C7A", AppStart.LOCK_KEY);
        pair("menu:add_new", "000C99", AppStart.LOCK2_KEY);
        assertEquals(AppStart.LOCK2_ADDRESS, defaultLock());
        driver.run("home");
        assertEquals(1, driver.texts("Front door").size());
        assertEquals(1, driver.texts("Back door").size());
        driver.run("tap:Front door");
        ready();
        assertEquals(AppStart.LOCK_ADDRESS, ble().deviceAddress);
        assertEquals(AppStart.LOCK_ADDRESS, defaultLock());
        assertEquals("Front door", ((TextView) driver.view("device_name")).getText().toString());
        command("bella_open", lock, "open");
        assertEquals("lock", lock2.getLockState());
    }
}
