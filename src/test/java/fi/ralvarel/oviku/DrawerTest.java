package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oviku.smartlock.R;
import stubs.LockServer;

/** Help links and the drawer: opening, its lists, closing, and back navigation. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Set by start; stopServer relies on every test having called it.
     */
    private LockServer server;
    private Driver driver;

    @After
    public void stopServer() {
        server.stop();
    }

    private Driver start() throws Exception {
        // Driver.launch points the app's client at server.baseUrl(), so this test does not need
        // AppStart's fixed port.
        server = LockServer.start(0, "--lock", AppStart.LOCK_ID + ":Front door:" + AppStart.LOCK_KEY);
        new LockDevice(AppStart.LOCK_ADDRESS, AppStart.LOCK_ID).install();
        return driver = Driver.launch(server);
    }

    /** The data of the activities started so far, oldest first. */
    private static List<String> started() {
        List<String> data = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Putting each intent at the front reverses the order the shadow hands them out,
            // giving oldest first.
            data.add(0, intent.getDataString());
        }
        return data;
    }

    private NavigationView drawer() {
        return (NavigationView) driver.activity.findViewById(R.id.left_drawer);
    }

    private boolean drawerShown() {
        return ((DrawerLayout) driver.activity.findViewById(R.id.drawer_layout)).isDrawerVisible(drawer());
    }

    // Help links

    @Test
    public void helpLinksOnTheEmptyScreenAndInTheDrawerStartTheirPages() throws Exception {
        // The install video and FAQ links are each opened twice, once from the empty screen's
        // buttons and once from the drawer.
        start().run("click:buttonInstallVideo;click:buttonUkk;home;menu:installation_video;home;menu:faq;home;menu:getstarted_video");
        assertEquals(Arrays.asList("vnd.youtube:VIDEO_ID_2", "https://lockmaker.example/ukk/",
                "vnd.youtube:VIDEO_ID_2", "https://lockmaker.example/ukk/", "https://youtu.be/VIDEO_ID_1"), started());
        // Driver slides the drawer after each step, so after the last menu item it has fully
        // closed.
        assertFalse(drawerShown());
    }

    @Test
    public void installVideoWithoutTheVideoAppOpensTheWebPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a browser for the web URL only; with checkActivities on, an intent that
        // nothing resolves fails to start, so the video-app intent cannot open.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=VIDEO_ID_2"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        start().run("click:buttonInstallVideo");
        // Only the web page was started, not the video-app link.
        assertEquals(Arrays.asList(web.getDataString()), started());
    }

    // The drawer

    @Test
    public void menuIconOpensTheDrawerWithTheLocksAndTheHeaderIconClosesIt() throws Exception {
        start().pair("000C7A", AppStart.LOCK_KEY).run("home");
        assertTrue(((DrawerLayout) driver.activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer()));
        Menu menu = drawer().getMenu();
        // The paired lock appears first, under its lock-server name and in the device group, with
        // the add-new item after it.
        assertEquals("Front door", menu.getItem(0).getTitle().toString());
        assertEquals(R.id.device_group, menu.getItem(0).getGroupId());
        assertEquals(R.id.add_new, menu.getItem(1).getItemId());
        assertFalse(driver.texts(driver.activity.getString(R.string.menu_getstarted_video)).isEmpty());
        driver.run("click:user_settings_icon");
        assertFalse(drawerShown());
    }

    @Test
    public void backFromTheEmptyScreenFinishes() throws Exception {
        start().run("back");
        assertTrue(driver.activity.isFinishing());
    }

    @Test
    public void comingBackToTheAppLeavesTheLockAsTheOnlyScreen() throws Exception {
        // The resume step pauses and resumes the activity, as leaving the app and coming back
        // does.
        start().pair("000C7A", AppStart.LOCK_KEY).run("home;menu:log_view;tap:Front door;wait:500;resume;wait:500");
        assertFalse(driver.texts("Front door").isEmpty());
        driver.run("back");
        assertTrue(driver.activity.isFinishing());
    }

    @Test
    public void backFromAnEventLogReconnectsTheDefaultLock() throws Exception {
        start().pair("000C7A", AppStart.LOCK_KEY).run("home;menu:log_view;tap:Front door;wait:500");
        // Kept so the test can show that back opens a new GATT client instead of reusing this one.
        BluetoothGatt before = ((App) driver.activity.getApplication()).bleManager.gatt;
        driver.run("back;wait:1500");
        BleWrapper ble = ((App) driver.activity.getApplication()).bleManager;
        assertNotSame(before, ble.gatt);
        assertEquals(BleWrapper.ConnectionState.READY, ble.state);
        assertFalse(driver.activity.isFinishing());
        // The activity stays open, showing the choose_log_lock text.
        assertFalse(driver.texts(driver.activity.getString(R.string.choose_log_lock)).isEmpty());
    }
}
