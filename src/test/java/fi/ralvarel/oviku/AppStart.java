package fi.ralvarel.oviku;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.LockServer;
import stubs.LogServer;

/**
 * The README's start: starts the lock server and log server stand-ins on loopback (the ports that
 * R.string.lock_server_url and log_server_url name), puts the lock stand-in in Bluetooth range,
 * sets the phone up (PhoneHost), launches DevicesActivity and runs the steps given as
 * -Dsteps="..." (see Driver), then saves the screen under target/screens.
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

    @Test
    public void start() throws Exception {
        LockServer server = LockServer.start(18080, "--lock", LOCK_ID + ":Front door:" + LOCK_KEY,
                "--version", System.getProperty("version", "2"));
        LogServer logs = LogServer.start(18081);
        try {
            new LockDevice(LOCK_ADDRESS, LOCK_ID).install();
            PhoneHost.setUp();
            Driver driver = new Driver(Robolectric.setupActivity(DevicesActivity.class));
            driver.waitFor(1000);
            driver.shot("start");
            driver.run(System.getProperty("steps", ""));
            driver.waitFor(500);
            driver.shot("end");
            System.out.println("screen text:\n" + driver.screenText());
            System.out.println("lock server hits: version " + server.hits("version"));
            System.out.println("log server logs: " + logs.logs().size());
        } finally {
            server.stop();
            logs.stop();
        }
    }
}
