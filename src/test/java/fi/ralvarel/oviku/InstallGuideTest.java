/*
 * Checks the install guide that opens from the empty screen's buttonInstallGuide button. Before
 * each test a lock server is started on port 0, one LockDevice is installed and the app is
 * launched through Driver; the server is stopped after each test. The tests page the guide and
 * pick lock models with Driver's script steps. They then check the alert dialog's message and how
 * many pictures it shows. Finally they leave with back and check that DevicesActivity is shown,
 * whether the lock was added, and the lock model saved in the "installGuide" preferences.
 */
package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oviku.smartlock.R;
import stubs.LockServer;

/** The install guide pages through its slides, keeps the lock model and goes on to adding a lock. */
@RunWith(RobolectricTestRunner.class)
public class InstallGuideTest {
    private LockServer server;
    private Driver driver;

    /** The guide opened from the empty screen's button. */
    @Before
    public void openGuide() throws Exception {
        server = LockServer.start(0);
        new LockDevice(AppStart.LOCK_ADDRESS, AppStart.LOCK_ID).install();
        driver = Driver.launch(server).run("click:buttonInstallGuide;open");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Counts visible ImageViews by walking the view tree recursively. A view adds 1 only if it is
     * an ImageView that is shown. The loop runs only for a ViewGroup, so a leaf adds just its own
     * count. For example, a dialog decor view with one shown ImageView nested inside layouts
     * returns 1.
     */
    private static int pictures(View view) {
        int count = view instanceof ImageView && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += pictures(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * True when Driver finds at least one view showing the string resource's text.
     */
    private boolean shows(int text) {
        return !driver.texts(driver.activity.getString(text)).isEmpty();
    }

    @Test
    public void guideKeepsTheModelAndItsLastPageGoesOnToAddingALock() {
        assertTrue(driver.activity instanceof InstallGuideActivity);
        driver.run("pick:pager=2;pick:spinner=11");
        // "Abloy 4190": the adapter note with its picture
        assertEquals(driver.activity.getString(R.string.installguideAlertmsg), message(driver.dialog()));
        // The listed model's note carries exactly one shown picture; the unlisted model's note
        // below carries none.
        assertEquals(1, pictures(driver.dialog().getWindow().getDecorView()));
        driver.run("button:positive;pick:pager=19");
        assertTrue(shows(R.string.guide_last));
        driver.run("back;wait:300");
        assertTrue(driver.activity instanceof DevicesActivity);
        // After back, the lock's short address 000C7A appears in the list, so the guide's last
        // page went on to adding the lock.
        assertFalse(driver.texts("000C7A").isEmpty());
        assertEquals("Abloy 4190", RuntimeEnvironment.getApplication()
                .getSharedPreferences("installGuide", 0).getString("lockModel", null));
    }

    @Test
    public void unlistedModelIsToldWithoutPicture() {
        driver.run("pick:pager=2;pick:spinner=14");
        assertEquals(driver.activity.getString(R.string.installguideAlertmsg2), message(driver.dialog()));
        assertEquals(0, pictures(driver.dialog().getWindow().getDecorView()));
        driver.run("button:positive");
        // Driver returns no dialog once the positive button has closed it.
        assertNull(driver.dialog());
    }

    @Test
    public void leavingBeforeTheLastPageAddsNoLock() {
        // Page 5 is before the guide's last page, so going back returns to DevicesActivity without
        // adding a lock, and the add button stays shown.
        driver.run("pick:pager=5;back;wait:300");
        assertTrue(driver.activity instanceof DevicesActivity);
        assertTrue(driver.view("buttonAddLock").isShown());
    }
}
