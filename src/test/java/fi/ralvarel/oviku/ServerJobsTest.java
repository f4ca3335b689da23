package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oviku.smartlock.R;
import stubs.LockServer;

/** The jobs that talk to the lock server, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String LOCK = "00000C7C7A";
    private static final String ADDRESS = "AA:BB:CC:00:0C:7A";
    private static final String SECOND = "00000C7C85";
    private static final String SECOND_ADDRESS = "AA:BB:CC:00:0C:85";
    private LockServer server;
    private Driver driver;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the lock server with the seed, then adds and pairs the lock stand-in with its key. */
    private void paired(String... seed) throws Exception {
        new LockDevice(ADDRESS, LOCK).install();
        server = LockServer.start(0, seed);
        driver = Driver.launch(server).pair("000C7A", "KEY-1234");
    }

    private DeviceEntry row(String address) {
        return new LockDatabase(driver.activity).getLocksByAddress(address).get(0);
    }

    private JSONObject key(String lock, int index) throws Exception {
        return server.lockState(lock).getJSONArray("keys").getJSONObject(index);
    }

    private String dialogMessage() {
        return ((TextView) driver.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private boolean shows(int text) {
        return !driver.texts(driver.activity.getString(text)).isEmpty();
    }

    /** The client id comes from the server (GENERATE_ID, then REGISTER with a secret), once. */
    @Test
    public void addingALockRegistersAClientIdOnce() throws Exception {
        paired("--lock", LOCK + ":Front door:KEY-1234");
        SharedPreferences prefs = driver.activity.getSharedPreferences("BellaPrefs", 0);
        assertEquals(10, prefs.getString("client_id", "").length());
        assertEquals(10, prefs.getString("secret", "").length());
        assertEquals(1, server.hits("generated-client-id"));
        assertEquals(1, server.hits("register"));
        // The key was applied under that client id and secret.
        assertTrue(key(LOCK, 0).getBoolean("inUse"));
        driver.run("home;menu:add_new;wait:500");
        assertEquals(1, server.hits("generated-client-id"));
    }

    /** Conf info on resume and on drawer use (and removing through the remove panel). */
    @Test
    public void confInfoStoresTimesAsksForANameAndMarksALockTheServerDropped() throws Exception {
        paired("--lock", LOCK + "::KEY-1234");
        driver.run("resume;wait:1000");
        assertEquals(server.lockState(LOCK).getInt("time"), row(ADDRESS).serverConfTime);
        assertEquals(1, row(ADDRESS).isAdmin);
        // The prompt is for the connected lock: after pairing (unless a key was still being
        // applied), else on drawer use; on resume the link is still down when the reply comes.
        driver.run("home;menu:Lock 1;wait:1000");
        assertEquals(driver.activity.getString(R.string.lock_name_desc), dialogMessage());
        driver.run("text:key_entry=Garage;button:positive;wait:500");
        assertEquals("Garage", server.lockState(LOCK).getString("name"));

        driver.run("revoke:" + LOCK + ";home;menu:Garage;wait:1000");
        assertEquals("deleted", row(ADDRESS).confState);
        driver.run("resume;wait:1000");
        assertTrue(driver.view("deleted_permission_rl").isShown());
        assertFalse(driver.view("bella_buttons").isShown());
        // The remove panel's button removes the lock without asking the server to drop a key.
        driver.run("click:remove_device_btn;button:positive;wait:500");
        assertEquals(0, server.hits("delete_key"));
        assertTrue(driver.view("buttonAddLock").isShown());
    }

    /** The lock's name from the context menu, told to the server, shown in the drawer. */
    @Test
    public void changingTheNameNeedsAnAdminReplyThenReachesServerAndDrawer() throws Exception {
        paired("--lock", LOCK + ":Front door:KEY-1234");
        driver.run("click:context_menu;click:change_name");
        assertEquals(driver.activity.getString(R.string.lock_restriction), dialogMessage());
        // A LOGINFO reply (after a lock button) grants edits to an admin key.
        driver.run("back;click:bella_open;wait:1000;click:context_menu;click:change_name;text:key_entry=Garage;button:positive;wait:500");
        assertEquals("Garage", server.lockState(LOCK).getString("name"));
        assertEquals("Garage", row(ADDRESS).name);
        NavigationView drawer = (NavigationView) driver.view("left_drawer");
        assertEquals("Garage", drawer.getMenu().findItem(0).getTitle().toString());
    }

    /** Removing from the context menu gives the key back (DELETE_KEY); the next lock or the empty screen. */
    @Test
    public void removingLocksGivesKeysBackAndMovesTheDefault() throws Exception {
        new LockDevice(SECOND_ADDRESS, SECOND).install();
        paired("--lock", LOCK + ":Front door:KEY-1234", "--lock", SECOND + ":Back door:KEY-5678");
        driver.run("home;menu:add_new;wait:1500;tap:000C85;wait:1500;text:key_entry=KEY-5678;button:positive;wait:3000");
        assertTrue(key(SECOND, 0).getBoolean("inUse"));
        driver.run("click:context_menu;click:remove_lock;button:positive;wait:1000");
        assertFalse(key(SECOND, 0).getBoolean("inUse"));
        SharedPreferences prefs = driver.activity.getSharedPreferences("BellaPrefs", 0);
        assertEquals(ADDRESS, prefs.getString("default_lock", ""));
        assertEquals(1, new LockDatabase(driver.activity).getAllLocks().size());
        assertEquals("Front door", ((TextView) driver.view("device_name")).getText().toString());

        // The last lock gone: the empty screen, and a new client id for the next lock. The link's
        // end (status 22, ended here) finds no lock to reconnect.
        driver.run("click:context_menu;click:remove_lock;button:positive;wait:1000;drop:22;wait:500");
        assertFalse(key(LOCK, 0).getBoolean("inUse"));
        assertTrue(driver.view("buttonAddLock").isShown());
        assertEquals(2, server.hits("generated-client-id"));
    }

    /** GET_LOGINFO pages with date, action and user; the next page on scrolling. */
    @Test
    public void eventLogShowsPagesOfTenAndTheNextOnScrolling() throws Exception {
        paired("--lock", LOCK + ":Front door:KEY-1234", "--events", LOCK + ":12");
        driver.run("click:context_menu;click:event_log;wait:500");
        assertNull(driver.dialog());
        RecyclerView list = (RecyclerView) driver.view("eventList");
        assertEquals(10, list.getAdapter().getItemCount());
        // Newest first: the last seeded event locked, by the phone's own key.
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.id)).getText().toString();
        assertTrue(first, first.matches("\\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2}:\\d{2} " + driver.activity.getString(R.string.event_lock)));
        assertEquals("you", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        driver.run("scroll:eventList;wait:500");
        assertEquals(12, list.getAdapter().getItemCount());
        // The next page is added below: the list stays where it was scrolled to.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals(2, server.hits("getloginfo"));
    }

    /** The drawer's log view; a pending lock says to configure it; "no events". */
    @Test
    public void logViewListsLocksAndOpensTheLogOfAConfiguredOne() throws Exception {
        // A lock the server does not know stays pending.
        new LockDevice(SECOND_ADDRESS, SECOND).install();
        paired("--lock", LOCK + ":Front door:KEY-1234");
        driver.run("home;menu:add_new;wait:1500;tap:000C85;wait:1500;home;menu:log_view;wait:300");
        assertEquals(1, driver.texts("000C7A").size());
        driver.run("tap:Lock 2;wait:300");
        assertEquals(1, driver.texts("Please configure device to see logs").size());
        assertEquals(0, server.hits("getloginfo"));
        driver.run("tap:Front door;wait:500");
        assertEquals(1, server.hits("getloginfo"));
        assertEquals(driver.activity.getString(R.string.no_events), ((TextView) driver.view("status_text")).getText().toString());
        // Conf info leaves a pending row as it is (not deleted although the server does not list it).
        driver.run("resume;wait:500");
        assertEquals("pending", row(SECOND_ADDRESS).confState);
    }

    /** Keys from KEYS; add (an empty name refused), edit and delete, saved at the server. */
    @Test
    public void manageKeysNamesAddsEditsAndDeletesKeysAtTheServer() throws Exception {
        paired("--lock", LOCK + ":Front door:KEY-1234");
        // An admin's own key without a name opens for naming first.
        driver.run("click:context_menu;click:manage_keys;wait:1000;text:user=Anna;click:save_key;wait:500");
        assertEquals("Anna", key(LOCK, 0).getString("user"));
        assertEquals(1, driver.texts("Anna (" + driver.activity.getString(R.string.your_key) + ")").size());

        // Refused without a name (the role without limits drops them), then saved once named.
        driver.run("click:add_new_key;pick:role_spinner=1;click:save_key");
        assertTrue(shows(R.string.key_required));
        assertEquals(1, server.hits("edit_key"));
        driver.run("text:user=Bob;click:save_key;wait:500");
        assertEquals("Bob", key(LOCK, 1).getString("user"));
        assertEquals(1, driver.texts("Bob (" + driver.activity.getString(R.string.not_activated) + ")").size());

        driver.run("tap:Bob;pick:role_spinner=2;pick:weekday_from=1;click:validFromTime");
        ((TimePickerDialog) driver.dialog()).updateTime(7, 30);
        driver.run("button:positive;click:save_key;wait:500");
        JSONObject bob = key(LOCK, 1);
        assertFalse(bob.getBoolean("allowEdit"));
        assertEquals(1, bob.getInt("startWd"));
        assertEquals(7 * 60 + 30, bob.getInt("startTime"));

        driver.run("tap:Bob;click:delete_key;button:positive;wait:500");
        assertEquals(1, server.lockState(LOCK).getJSONArray("keys").length());
        assertTrue(driver.texts("Bob").isEmpty());

        // Keys taken back at the server, and the list left before its answer: the error has no list to update.
        driver.run("back;revoke:" + LOCK);
        synchronized (server) {
            driver.run("click:context_menu;click:manage_keys;back");
        }
        driver.run("wait:1000");
        assertTrue(driver.view("bella_buttons").isShown());
    }

    /** A key not yet in use shared as a QR code and through the share intent. */
    @Test
    public void aKeyIsSharedAsQrCodeAndAsText() throws Exception {
        paired("--lock", LOCK + ":Front door:KEY-1234");
        driver.run("click:context_menu;click:manage_keys;wait:1000;back;click:add_new_key;text:user=Bob;click:save_key;wait:500");
        String code = key(LOCK, 1).getString("key");
        driver.run("click:share_key_icon;click:share_key_qr");
        assertEquals("000C7A", ((TextView) driver.view("lockId")).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) driver.view("qr_image")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        driver.run("back;click:share_key_icon;click:send_key");
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(code + "\n"));
    }
}
