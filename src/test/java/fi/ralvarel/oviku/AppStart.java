package fi.ralvarel.oviku;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.LockServer;
import stubs.LogServer;

/**
 * The README's start: starts the lock server and log server stand-ins on loopback (the ports that
 * R.string.lock_server_url and log_server_url name), puts the lock stand-in in Bluetooth range,
 * sets the phone up (PhoneHost), launches DevicesActivity and runs the steps given as
 * -Dsteps="..." (see Driver), then saves the screen under target/screens.
 * -Dlocks=2 puts a second lock (a round-button model) in range too; -Dfirmware=a.b.c sets the
 * firmware the first lock runs; -Dqualifiers=Q adds resource qualifiers (mcc999: demo mode);
 * -Dlockname=NAME names the first lock at the lock server (empty: unnamed); -Devents=N gives it N events there;
 * -Ddevices='[{"name":..,"address":..}]' is a device list saved by an older version (BellaPrefs "devices").
 * At the end it prints the screen's text and the activities the app started (intents).
 * Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    /** The lock the stand-ins know: device id, name and its printed key. */
    static final String LOCK_ID = "00000C7C7A";
    static final String LOCK_KEY = "KEY-1234";
    static final String LOCK_ADDRESS = "AA:BB:CC:00:0C:7A";
    /** A second lock, of a model with the round lock button ("000C99" in the scan). */
    static final String LOCK2_ID = "00000C7C99";
    static final String LOCK2_KEY = "KEY-5678";
    static final String LOCK2_ADDRESS = "AA:BB:CC:00:0C:99";

    @Test
    public void start() throws Exception {
        File[] earlier = new File("target/screens").listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) {
            earlier[i].delete();
        }
        LockServer server = LockServer.start(18080, "--lock", LOCK_ID + ":" + System.getProperty("lockname", "Front door") + ":" + LOCK_KEY,
                "--events", LOCK_ID + ":" + System.getProperty("events", "0"),
                "--lock", LOCK2_ID + ":Back door:" + LOCK2_KEY, "--version", System.getProperty("version", "2"));
        LogServer logs = LogServer.start(18081);
        try {
            LockDevice lock = new LockDevice(LOCK_ADDRESS, LOCK_ID).install();
            if (System.getProperty("firmware") != null) {
                lock.setFirmwareVersion(System.getProperty("firmware"));
            }
            if (System.getProperty("locks", "1").equals("2")) {
                new LockDevice(LOCK2_ADDRESS, LOCK2_ID).install();
            }
            if (!System.getProperty("qualifiers", "").isEmpty()) {
                RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
            }
            PhoneHost.setUp();
            if (System.getProperty("devices") != null) {
                RuntimeEnvironment.getApplication().getSharedPreferences("BellaPrefs", 0).edit()
                        .putString("devices", System.getProperty("devices")).commit();
            }
            Driver driver = new Driver(Robolectric.setupActivity(DevicesActivity.class));
            driver.server = server;
            driver.waitFor(1000);
            driver.shot("start");
            driver.run(System.getProperty("steps", ""));
            driver.waitFor(500);
            driver.shot("end");
            System.out.println("screen text:\n" + driver.screenText());
            List<String> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, intent.getAction() + " " + intent.getDataString() + " " + intent.getComponent());
            }
            System.out.println("started activities: " + started);
            System.out.println("lock server hits: version " + server.hits("version"));
            System.out.println("log server logs: " + logs.logs().size());
            System.out.println("lock " + LOCK_ID + ": state " + lock.getLockState() + ", firmware " + lock.getFirmwareVersion()
                    + ", conf stamp " + lock.getConfStamp() + ", clock " + lock.getTime() + " (phone " + System.currentTimeMillis() / 1000 + ")");
        } finally {
            server.stop();
            logs.stop();
        }
    }
}
