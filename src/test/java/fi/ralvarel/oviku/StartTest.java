/*
 * Launches the app through Driver against a LockServer that announces a given version, then checks
 * the first screen and whether an update dialog appears. A fresh server per test, stopped
 * afterwards, lets hit counts show how often the app asked for the version.
 */
package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oviku.smartlock.R;
import stubs.LockServer;

/** The start opens the empty screen and checks the app's version with the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private LockServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private Driver start(String version) throws Exception {
        server = LockServer.start(0, "--version", version);
        return Driver.launch(server);
    }

    @Test
    public void startShowsEmptyScreenAndCurrentVersionAsksNothing() throws Exception {
        Driver driver = start("2");
        assertTrue(driver.view("buttonAddLock").isShown());
        assertTrue(driver.view("buttonInstallGuide").isShown());
        // Exactly one version check on launch; with version 2 no dialog follows.
        assertEquals(1, server.hits("version"));
        assertNull(driver.dialog());
    }

    @Test
    public void otherServerVersionShowsUpdateDialog() throws Exception {
        Driver driver = start("3");
        AlertDialog dialog = (AlertDialog) driver.dialog();
        assertNotNull(dialog);
        assertEquals(driver.activity.getString(R.string.new_version_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Checked again on resume: the dialog shows again, and the screen is not held up meanwhile.
        long before = System.currentTimeMillis();
        // A different dialog instance afterwards shows that the check really ran again. The 2.5 s
        // bound covers the 500 ms wait plus the check.
        driver.run("resume;wait:500");
        assertEquals(2, server.hits("version"));
        assertNotSame(dialog, driver.dialog());
        assertTrue(System.currentTimeMillis() - before < 2500);
    }
}
