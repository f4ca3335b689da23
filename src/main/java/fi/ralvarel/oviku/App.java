package fi.ralvarel.oviku;

import android.app.Application;
import android.content.Context;

import com.bugfender.sdk.Bugfender;

import oviku.smartlock.R;

/**
 * The application: holds the one BleWrapper and the one SmartLockClient that every screen shares.
 */
public final class App extends Application {
    private static Context appContext;
    BleWrapper bleManager;
    SmartLockClient apiClient;

    /**
     * The application context. Set first in onCreate, so field initialisers that read it (such as
     * SlidePagerAdapter's) run after it.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Created here on the main thread: BleWrapper's own Handlers need its Looper.
        bleManager = new BleWrapper(this);
        apiClient = new SmartLockClient(this);
        // The lock server's base address, ending in "/".
        apiClient.baseUrl = getString(R.string.lock_server_url);
        Bugfender.init(this, getString(R.string.log_server_url));
    }
}
