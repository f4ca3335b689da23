/*
 * Runs the main screen of a Bluetooth smart-lock app. It keeps the locks in the local table
 * tbl_lock through LockDatabase, remembers the active lock's address in shared preferences under
 * "default_lock", and connects to that lock through the app-wide BleWrapper. BLE events arrive in
 * connectionCallbacks: on READY it sends an encrypted STAT_REQ, a STAT_REQ_RESP is followed by a
 * TIME_SET, and frames that start with ten '0' characters are relayed as hex between the lock and
 * the server. Server replies from SmartLockClient come back through handleMessage, which passes
 * them by request type to handleServerCommand, updateConfInfo and the key and name dialogs.
 * Screens are fragments swapped into frameContent; back-stack changes, pause and most screen
 * switches drop the BLE link, and checkBluetoothAndLocation gates every connect or scan.
 */
package fi.ralvarel.oviku;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

/**
 * Implements the callback interfaces of its fragments, the drawer, the back stack and the server
 * client, so each screen reports user actions here and this class decides what goes over BLE and
 * what goes to the server.
 */
public class DevicesActivity extends AppCompatActivity
        implements Handler.Callback, NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener,
        UpdateFragment.CancelListener, View.OnClickListener,
        DeviceFragment.DeviceListener, EventListFragment.EventListHost, KeyEditFragment.KeyEditListener,
        DeviceScanFragment.OnDeviceSelectedListener,
        NoDevicesFragment.OnNoDevicesActionListener {

    /**
     * Whole seconds of connection time written by timerTask: busySeconds while the BLE state is
     * BUSY, readySeconds in any other state; in the shown code they are only read for log output.
     */
    int readySeconds;
    int busySeconds;
    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private int selectedIndex = -1;

    private boolean keyRequested = false; // Set when a key is sent, reset once the access response arrives
    private FragmentManager fragmentStack;

    /**
     * The "own_key" object from the last non-empty LOGINFO reply; only its "allowEdit" flag is
     * read, and it is copied into allowEdit.
     */
    private JSONObject ownKey;

    /**
     * Configurations received with an update_confs command, and a counter that starts at the array
     * length, so length minus pendingCount picks the entry to send; with 3 entries the first pick
     * is index 3 - 3 = 0.
     */
    private JSONArray pendingConfs;
    private int pendingCount = 0;

    /**
     * The single key-entry dialog; showKeyEntryDialog builds no second one while this one is
     * showing, and update_confs or conf_ready dismiss it once the server accepts the lock
     * configuration.
     */
    private AlertDialog keyDialog = null;

    /**
     * Set while the system Bluetooth-enable screen is open; together with
     * locationPermissionRequested it makes checkBluetoothAndLocation return false at once, so only
     * one prompt is open at a time. Cleared in onActivityResult for request code 1.
     */
    private boolean bluetoothEnableRequested = false;
    /**
     * Set by onAddLockClicked before the checks run; if a prompt opens instead, the Bluetooth
     * result or the permission grant sees this flag and runs onAddLockClicked again after 50 ms.
     * Cleared once the scan screen is shown.
     */
    private boolean pendingConnect = false;
    private boolean locationPermissionRequested = false;
    /**
     * Set when a key_required command arrives for the connected lock while BLE or the server queue
     * is busy; the key dialog is then shown at the end of a later onData or handleServerCommand
     * call once both are idle.
     */
    private boolean waitingForKey = false;

    /**
     * Whether the connected lock still needs a name; updateConfInfo sets it from the lock's admin
     * flag, and saving a name from a dialog clears it.
     */
    boolean lockNamePending = false;

    /**
     * The one device-view fragment, reused every time the main screen is shown, so its cached
     * state lasts across screen switches.
     */
    DeviceFragment lockControlFragment;
    private NoDevicesFragment emptyFragment;
    private UpdateFragment firmwareFragment;
    private KeyListFragment keyManagementFragment;
    private DeviceScanFragment deviceListFragment;
    private ConnectedDeviceFragment connectedDevicesFragment;
    /**
     * Compared as a string with the payload of each VERSION reply; any other value shows the
     * new-version dialog.
     */
    private String versionCode = "2";


    /**
     * True from the moment a QR scan result arrives until 4 seconds after its APPLY_KEY reply;
     * while set, that reply does not request ACCESS.
     */
    private boolean keyScanned = false;
    /**
     * Set from the allowEdit field of a LOGINFO reply and never set back to false here; changeName
     * shows the rename dialog only when it is true.
     */
    private boolean allowEdit = false;
    private String currentAddress;
    /**
     * Device id of the lock in use: set from its row in connectCurrentDevice and from
     * onDeviceIdRead, cleared on each drawer selection. The key dialog is only shown when lockId
     * equals it.
     */
    private String currentDeviceId;

    /**
     * Set while a naming dialog opened by updateConfInfo is pending, so repeated configuration
     * replies do not stack dialogs; cleared when the name is saved.
     */
    boolean lockNameDialogShown = false;
    private String statusText = null;

    private FirebaseAnalytics analytics;

    /**
     * Timer state for timerTask: connectionTime is baseElapsed plus the milliseconds of uptime
     * since connectStartTime.
     */
    private boolean timerRunning = false;
    long connectionElapsed;
    long connectStartTime;
    long baseElapsed;
    long connectionTime = 0;

    // Cache the lock state
    private String lockState;

    // Set once the lock has answered a status request
    private boolean connected = false;

    /**
     * Lock id from the last key_required command; sendEnteredKey also puts it in front of the key
     * it sends to the server.
     */
    String lockId;

    /**
     * Fired after a new device was selected
     */
    @Override
    public final void onDeviceSelected(String address) {
        // Runs when the user picks a lock on the scan screen: the back stack is cleared first so
        // the device view becomes the only screen, then the address becomes the default lock, a
        // table row is created if needed, the drawer is rebuilt and a connection is started.
        clearFragmentStack();
        // Attach device main view
        FragmentTransaction transaction = fragmentStack.beginTransaction();
        transaction.replace(R.id.frameContent, lockControlFragment);
        transaction.commit();
        // updateConfInfo later sets this again from the lock's admin flag, so this value holds
        // only until the next configuration reply.
        lockNamePending = true;
        // Remember the selected address
        currentAddress = address;
        statusText = getString(R.string.first_connection);
        connected = false;

        // Save default lock to shared preferences
        SharedPreferences.Editor editor = prefs.edit();
        // Every command, time and status path compares the BLE address with "default_lock", so
        // storing it here makes this lock the target of those paths.
        editor.putString("default_lock", currentAddress);
        editor.apply();
        List<DeviceEntry> list = lockDatabase.getAllLocks();

        // Check that lock doesnt already exist, if not insert it
        if (!lockDatabase.hasLock(address)) {
            // The name counts the locks read before the insert; with two stored locks the new one
            // is named with the localized word for lock followed by 3.
            String name = getString(R.string.lock) + " " + (list.size() + 1);
            SQLiteDatabase database = lockDatabase.getWritableDatabase();
            database.beginTransaction();
            // A new row starts as 'pending' with empty strings elsewhere; updateConfInfo does not
            // mark pending rows deleted when the server does not list them, and onDeviceIdRead
            // later fills in deviceId.
            database.execSQL("insert into tbl_lock (name, address, confState, deviceId, clientId, clientKey, lockConfTime, serverConfTime, isAdmin, deviceAvailable) values(?, ?, 'pending', '', '', '', '', '', '', '');",
                    new Object[]{name, address});
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
        }

        refreshDeviceMenu();
        // When a Bluetooth, permission or location prompt opens instead, no connection is started
        // from this method.
        if (checkBluetoothAndLocation()) { // Bluetooth and location might need to be enabled
            bleWrapper.connect(address);
        }
    }


    /**
     * BLE listener installed on the shared BleWrapper in onCreate; it overrides only the events
     * this screen uses, and every UI change inside it is posted through runOnUiThread.
     */
    private final BleListener connectionCallbacks = new BleListener.NoOpBleListener() {
        /**
         * A device was found while scanning; list it if it has no device id yet.
         */
        @Override
        public final void onDeviceFound(final BluetoothDevice device, String name) {
            // Any active link is dropped each time a device is found, so scanning for a new lock
            // never runs beside an open connection.
            if (DevicesActivity.this.bleWrapper.gatt != null) { // Remove all old connections on start
                disconnectActive();
            }
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Only addresses with no stored device id are listed, and only while the scan
                    // screen is attached, so locks that are already configured do not appear as
                    // new devices.
                    if (getDeviceIdForAddress(device.getAddress()) == null && deviceListFragment.isAdded()) {
                        String deviceName = null;
                        List<DeviceEntry> locks = lockDatabase.getAllLocks();
                        for (int i = 0; i < locks.size(); i++) {
                            DeviceEntry deviceEntry = locks.get(i);
                            if (deviceEntry.address.equals(device.getAddress())) {
                                if (!deviceEntry.deviceId.equals("")) {
                                    deviceName = deviceEntry.name;
                                    break;
                                }
                            }
                        }
                        if (deviceName == null) {
                            deviceListFragment.addDevice(device.getAddress());
                        } else {
                            deviceListFragment.addDevice(device.getAddress() + "(" + deviceName + ")");
                        }
                    }
                }
            });
        }

        /**
         * Connection lost; reconnect to the default lock while the app is in the foreground
         */
        @Override
        public final void onDisconnected() {
            // The reconnect below runs only when the app is in the foreground and the device view
            // exists.
            super.onDisconnected();

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                        boolean inForeground = false;
                        // On API levels above KITKAT_WATCH the app counts as foreground when any
                        // foreground process lists this package; on older levels the top activity
                        // of the first running task must belong to this package.
                        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                                if (runningAppProcessInfo.importance ==
                                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    for (String activeProcess : runningAppProcessInfo.pkgList) {
                                        if (activeProcess.equals(getPackageName())) {
                                            inForeground = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Deprecated
                            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                            // Only the first running task is checked.
                            ActivityManager.RunningTaskInfo currentTask = tasks.get(0); // Just take the first task
                            if (currentTask.topActivity.getPackageName().equals(getPackageName())) {
                                inForeground = true;
                            }
                        }
                        // Check that we can reconnect from background
                        if (inForeground) {
                            // The address to reconnect comes from the default lock's stored row,
                            // and becomes currentAddress before the connect.
                            BleWrapper ble = bleWrapper;
                            List<DeviceEntry> locks = lockDatabase.getAllLocks();
                            String reconnectAddress = "";
                            // Without a "default_lock" entry the address is empty and the lookup
                            // below finds no row.
                            if (prefs.contains("default_lock")) {
                                reconnectAddress = prefs.getString("default_lock", "");
                            }
                            // The default lock's first row supplies the address; without a row
                            // (the lock was removed) there is nothing to reconnect.
                            List<DeviceEntry> specificLock = lockDatabase.getLocksByAddress(reconnectAddress);
                            if (specificLock.isEmpty()) {
                                return;
                            }
                            DeviceEntry reconnectEntry = specificLock.get(0);
                            String address = reconnectEntry.address;
                            currentAddress = address;
                            // A reconnect starts only from a fully DISCONNECTED state, so a
                            // connection already in progress is not started twice; the timer
                            // starts and connected is reset before the connect.
                            if (ble.state == BleWrapper.ConnectionState.DISCONNECTED) {
                                startConnectionTimer();
                                connected = false;
                                if (checkBluetoothAndLocation()) {
                                    ble.connect(address);
                                }
                            }
                        }
                    }

                }
            });
        }

        /**
         * Update the current deviceId code to be used for client id generation
         */
        @Override
        public final void onDeviceIdRead(String address, String code) {

            // Stored so that onRefreshView, connection events and the key checks refer to this device.
            currentDeviceId = code;
            // The device id is written into the row whose address matches the BLE address; the
            // first row returned is checked against the address before the update.
            if (LockDatabase.isDatabaseAvailable(getApplicationContext())) {
                List<DeviceEntry> locks = lockDatabase.getLocksByAddress(bleWrapper.deviceAddress);
                if (locks.get(0).address.equals(bleWrapper.deviceAddress)) {
                    String deviceAddress = bleWrapper.deviceAddress;
                    SQLiteDatabase database = lockDatabase.getWritableDatabase();
                    database.beginTransaction();
                    database.execSQL("update tbl_lock set deviceId = ?  Where address=?", new Object[]{code, deviceAddress});
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();
                }
            }
            Bugfender.d("DevicesActivity", "client id in updateDeviceIdCode" + code);
            // The ACCESS reply is handled in handleMessage, which passes it to
            // handleServerCommand; it may carry data for the lock, a key request or the client
            // credentials.
            serverRequester.enqueueRequest(SmartLockClient.RequestType.ACCESS, code, DevicesActivity.this); // Get new data from the server
        }

        /**
         * Now we have connection so update the name of the device
         */
        @Override
        public final void onRefreshView() {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Refreshes the device view with the device id that onDeviceIdRead or
                    // connectCurrentDevice stored.
                    if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                        lockControlFragment.updateView(null, currentDeviceId);
                    }
                }
            });
        }

        @Override
        public final void onConnectionEvent(final BleWrapper.ConnectionState state) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Bugfender.d("Connection state changed", String.valueOf(bleWrapper.state));
                    // connected is reset in both branches, so it only becomes true again when a
                    // STAT_REQ_RESP arrives; the screen is kept on for every state except
                    // DISCONNECTED.
                    if (state == BleWrapper.ConnectionState.DISCONNECTED) {
                        connected = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        connected = false;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // stateMonitor was given bleWrapper as its observer in setupFragments, so each
                    // new state string is passed back to the BLE layer.
                    stateMonitor.notifyChange(state.toString());
                    if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                        DeviceFragment fragment = lockControlFragment;
                        fragment.onConnectionStateChanged(state); // Cache the state
                        fragment.updateView(null, currentDeviceId); // Update text view based on selected device
                        // On READY the lock is asked for its status, but only when client
                        // credentials exist and the lock's configuration is not older than the
                        // server's.
                        if (state == BleWrapper.ConnectionState.READY) {
                            String clientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
                            // Without a stored client id no encrypted request can be built, so
                            // ACCESS is requested from the server instead and the status request
                            // is skipped.
                            if (clientId.equals("")) {
                                handleMissingClientId();
                                return;
                            }
                            // Cleared when the server holds a newer configuration; the status
                            // request then waits until the new configuration has reached the lock.
                            boolean allowConnection = true; // Block device status call if wrong times were found
                            List<DeviceEntry> locks = lockDatabase.getLocksByAddress(bleWrapper.deviceAddress);
                            DeviceEntry current = locks.get(0);
                            // A newer configuration on the server must be fetched first
                            if (current != null && current.serverConfTime != 0) {
                                // For example serverConfTime 120 and lockConfTime 100 request
                                // ACCESS and skip STAT_REQ; equal times, or a serverConfTime of 0,
                                // send STAT_REQ at once. The variable named address holds the
                                // device id.
                                int lockTime = current.lockConfTime;
                                int serverTime = current.serverConfTime;
                                if (serverTime > lockTime) {
                                    String address = current.deviceId;
                                    if (address != null) {
                                        serverRequester.enqueueRequest(SmartLockClient.RequestType.ACCESS, address, DevicesActivity.this); // Get new data from the server
                                    }
                                    allowConnection = false;
                                }
                            }
                            if (allowConnection) {
                                // The STAT_REQ JSON is encrypted with encryptWithKey using the
                                // stored client id and key bytes for the connected address; the
                                // answer comes back in onData as STAT_REQ_RESP.
                                String request = buildStatRequest(clientId);
                                byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);
                                byte[] aesEncryptedRequest = BleWrapper.encryptWithKey(clientId, clientKeyBytes, request);
                                bleWrapper.sendValue(aesEncryptedRequest); // Request the lock status
                            }
                        }
                    }
                }
            });
        }

        /**
         * Incoming BLE data: prefixed frames are forwarded to the server, others are decrypted and handled here
         */
        @Override
        public final void onData(String address, byte[] encryptedData) {
            try {
                // A frame needs at least 10 bytes, because its first 10 characters decide whether
                // it is relayed to the server or decrypted here.
                if (encryptedData == null || encryptedData.length < 10) {
                    return;
                }
                String respData;
                try {
                    respData = new String(encryptedData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                if (respData.length() < 10) {
                    return;
                }
                // Ten '0' characters mark a frame meant for the server: the bytes after them must
                // be whole 16-byte blocks, are written as lowercase hex and sent as a CMD request
                // with the device id in front.
                String firstBytes = respData.substring(0, 10);
                if (firstBytes.equals("0000000000")) {
                    // Without a stored device id for the address the frame is dropped, since the
                    // server request needs that id as its prefix.
                    String deviceId = getDeviceIdForAddress(address);
                    if (deviceId != null) {
                        byte[] actualData = Arrays.copyOfRange(encryptedData, 10, encryptedData.length);
                        // For example a 42-byte frame leaves 32 bytes, two blocks, which become 64
                        // hex characters; a 40-byte frame leaves 30 bytes and is dropped.
                        if (actualData.length % 16 != 0) {
                            return;
                        }

                        int len = actualData.length;
                        String dataString = "";
                        // Each byte becomes exactly two hex digits, so the server receives twice
                        // as many characters as payload bytes.
                        for (int i = 0; i < len; i++) {
                            dataString = dataString + String.format("%02x", actualData[i]);
                        }
                        String commandString = deviceId + dataString;
                        serverRequester.enqueueRequest(SmartLockClient.RequestType.CMD, commandString, DevicesActivity.this);
                    }
                    return;
                }
                // Any other frame is a reply meant for the app; it is split the same way and must
                // also be whole 16-byte blocks before it is decrypted.
                byte[] actualData = Arrays.copyOfRange(encryptedData, 10, encryptedData.length);
                if (actualData.length % 16 != 0) {
                    return;
                }

                int len2 = actualData.length;
                String dataString = "";
                for (int i = 0; i < len2; i++) {
                    dataString = dataString + String.format("%02x ", actualData[i]);
                }

                try {
                    new String(actualData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                byte[] decryptedResp;
                // The payload is decrypted with aes128CbcDecrypt and the client key stored for the
                // connected address.
                byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);
                decryptedResp = BleWrapper.aes128CbcDecrypt(actualData, clientKeyBytes);
                String respDataDecrypted;
                try {
                    respDataDecrypted = new String(decryptedResp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                // The decrypted text must be JSON with a "command" field; otherwise a
                // JSONException ends the handling and is caught at the end of this method.
                JSONObject respJson = new JSONObject(respDataDecrypted);
                String command = respJson.getString("command");
                switch (command) {
                    // The time has been set; the cached lockState from the last status reply is
                    // shown again, but only when the connected lock is the default lock.
                    case "TIME_SET_RESP":
                        Bugfender.d("DevicesActivity", "enter in TIME_SET_RESP ");
                        String defaultLock;
                        if (prefs.contains("default_lock")) {
                            defaultLock = prefs.getString("default_lock", "");
                        } else {
                            defaultLock = "";
                        }
                        // An absent "default_lock" gives an empty string, so no real address
                        // matches it.
                        if (bleWrapper.deviceAddress.equals(defaultLock)) {
                            updateLockState(lockState);
                        }
                        Bugfender.d("DevicesActivity", "Database get clientId calling from TIME_SET_RESP");
                        break;

                    // Answer to a LOCK_SET sent by sendCommand; the new lockState from the lock is
                    // shown when the connected lock is the default.
                    case "LOCK_SET_RESP":
                        String defaultAddress;
                        if (prefs.contains("default_lock")) {
                            defaultAddress = prefs.getString("default_lock", "");
                        } else {
                            defaultAddress = "";
                        }
                        if (bleWrapper.deviceAddress.equals(defaultAddress)) {
                            updateLockState(respJson.getString("lockState"));
                        }
                        break;
                    // Status reply: marks the lock as connected, shows the battery level, caches
                    // lockState, stores confStamp as lockConfTime for the next READY comparison,
                    // marks the lock as available and then sends the time.
                    case "STAT_REQ_RESP":
                        Bugfender.d("DevicesActivity", "total second on connection is" + busySeconds);
                        Bugfender.d("DevicesActivity", "total second on connection" + readySeconds);
                        connected = true;
                        Bugfender.d("DevicesActivity", "handleStatReqResp response" + respJson);
                        try {
                            // The battery icon is only shown when the reply contains
                            // "batteryLevel".
                            if (respJson.has("batteryLevel")) {
                                final String batteryLevel = respJson.getString("batteryLevel");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                                            lockControlFragment.showBatteryIcon(batteryLevel);
                                        }
                                    }
                                });
                            }
                            // A JSONException in this block, for example a missing lockState,
                            // skips the rest of it, but the time request after it is still sent.
                            bleWrapper.mtuChanged = false;
                            lockState = respJson.getString("lockState");
                            List<DeviceEntry> locks = lockDatabase.getLocksByAddress(bleWrapper.deviceAddress);
                            DeviceEntry lock = locks.get(0);
                            // The database is only written when the first row for the BLE address
                            // really has that address.
                            if (lock.address.equals(bleWrapper.deviceAddress)) {
                                if (lock != null) {
                                    // confStamp is stored as lockConfTime; onConnectionEvent
                                    // compares it with serverConfTime to decide whether the server
                                    // must send a newer configuration first.
                                    if (respJson.has("confStamp")) {
                                        String deviceAddress = bleWrapper.deviceAddress;
                                        int confStamp = respJson.getInt("confStamp");
                                        SQLiteDatabase database = lockDatabase.getWritableDatabase();
                                        database.beginTransaction();
                                        database.execSQL("update tbl_lock set lockConfTime = ?  Where address=?",
                                                new Object[]{String.valueOf(confStamp), deviceAddress});
                                        database.setTransactionSuccessful();
                                        database.endTransaction();
                                        database.close();
                                    }
                                }
                                // deviceAvailable 1 marks a lock that answered in range; onAway
                                // sets 2, and connectCurrentDevice scans for locks marked 2
                                // instead of connecting to them directly.
                                lockDatabase.setDeviceAvailable(bleWrapper.deviceAddress, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // sendTimeRequest only sends while the link is READY and the connected
                        // lock is the default lock.
                        sendTimeRequest();
                        break;
                    default:
                        break;
                }
                // A key dialog put off by handleServerCommand is shown here once both the BLE and
                // the server queues are idle, and only if the key is still wanted for the current
                // device.
                if (waitingForKey && bleWrapper.isIdle() && serverRequester.isIdle()) {
                    if (lockId.equals(currentDeviceId)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showKeyEntryDialog(lockId);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onAway() {
            super.onAway();
            List<DeviceEntry> locks = lockDatabase.getAllLocks();
            if (LockDatabase.isDatabaseAvailable(getApplicationContext())) {
                // deviceAvailable 2 makes the next connect or drawer selection scan for this
                // address instead of connecting to it directly.
                lockDatabase.setDeviceAvailable(bleWrapper.deviceAddress, 2);
            }
        }

        /**
         * Firmware upload progress
         */
        @Override
        public final void onFirmwareProgress(final double chunkTotal) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (firmwareFragment != null && firmwareFragment.isAdded()) {
                        // Percent done, computed before the counter is incremented. For example,
                        // progress 10 with chunkTotal 50 shows 20.
                        firmwareFragment.updateProgress((int) ((firmwareFragment.progress / chunkTotal) * 100.0));
                        firmwareFragment.progress++;
                    }
                }
            });
        }

        /**
         * Firmware update status
         */
        @Override
        public final void onFirmwareStatus(final int status) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (firmwareFragment != null && firmwareFragment.isAdded()) {
                        final UpdateFragment updateFragment = firmwareFragment;
                        // Status -1 means the lock already runs the newest firmware; the progress
                        // bar is hidden and nothing else changes.
                        if (status == -1) {
                            updateFragment.statusText.setText(updateFragment.getResources().getString(R.string.already_latest_fw));
                            updateFragment.progressBar.setVisibility(View.GONE);
                            return;
                        }
                        // Status 0 means the update finished.
                        if (status == 0) {
                            updateFragment.statusText.setText(updateFragment.getResources().getString(R.string.fw_update_done));
                            updateFragment.progressBar.setVisibility(View.GONE);
                            return;
                        }
                        // Status -2 comes from onCancelClicked: the stop message is shown, the
                        // progress bar and the check button are hidden, and BackPressRunnable is
                        // posted for the fragment one second later.
                        if (status == -2) {
                            updateFragment.statusText.setText(updateFragment.getResources().getString(R.string.fw_update_stop));
                            updateFragment.progressBar.setVisibility(View.GONE);
                            updateFragment.checkUpdatesButton.setVisibility(View.GONE);
                            new Handler().postDelayed(new BackPressRunnable(updateFragment), 1000L);
                            return;
                        }
                        // Any other status is treated as a failed update; the progress bar stays
                        // visible.
                        updateFragment.statusText.setText(updateFragment.getResources().getString(R.string.fw_update_failed));
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the database and preferences must exist before migrateDevices
        // runs, and migrateDevices always ends by calling setupFragments.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        analytics = FirebaseAnalytics.getInstance(this);
        // Built on the application context, so the database helper does not hold this activity.
        lockDatabase = new LockDatabase(getApplicationContext());
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordLayout);
        myToolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // BleWrapper and SmartLockClient belong to the App object and outlive this activity;
        // setting the listener sends every BLE event from now on to this activity's callbacks.
        bleWrapper = ((App) getApplicationContext()).bleManager;
        bleWrapper.listener = connectionCallbacks;
        serverRequester = ((App) getApplicationContext()).apiClient;

        // Every lock-related preference used here (default_lock, client_id, secret, devices,
        // database_save) is kept in this one preference file.
        prefs = getApplicationContext().getSharedPreferences("BellaPrefs", MODE_PRIVATE);

        // Created on the main thread, so the connection timer and the delayed add-lock retries run
        // on the UI thread.
        handler = new Handler();
        Bugfender.d("DevicesActivity", "database status is" + getResources().getBoolean(R.bool.database));
        migrateDevices();
    }


    private void migrateDevices() {
        // One-time move of locks stored as JSON under "devices" in the preferences into tbl_lock;
        // "database_save" marks that the move was done.
        if (!prefs.contains("database_save")) {
            JSONArray devices = loadDevicesJson();
            List<DeviceEntry> locks = lockDatabase.getAllLocks();
            // database_save is only written when there was at least one device, so with an empty
            // list the move is tried again on every create.
            if (devices.length() > 0) {
                try {
                    // The first migrated device becomes the default lock.
                    String address = devices.getJSONObject(0).getString("address");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("default_lock", address);
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject entry = devices.getJSONObject(i);
                        // A missing field becomes an empty string, 0 or false, so older entries
                        // with fewer fields can still be inserted.
                        String name = entry.has("name") ? entry.getString("name") : "";
                        String address = entry.has("address") ? entry.getString("address") : "";
                        String state = entry.has("confState") ? entry.getString("confState") : "";
                        String deviceId = entry.has("deviceId") ? entry.getString("deviceId") : "";
                        String clientId = entry.has("clientId") ? entry.getString("clientId") : "";
                        String clientKey = entry.has("clientKey") ? entry.getString("clientKey") : "";

                        int lockTime = entry.has("lockConfTime") ? entry.getInt("lockConfTime") : 0;
                        int serverTime = entry.has("serverConfTime") ? entry.getInt("serverConfTime") : 0;
                        boolean isAdmin = entry.has("isAdmin") ? entry.getBoolean("isAdmin") : false;
                        int availability = entry.has("deviceAvaialble") ? entry.getInt("deviceAvaialble") : 0;
                        // Addresses already in the table are skipped, so running the move again
                        // creates no duplicate rows.
                        if (!lockDatabase.hasLock(address)) {
                            int adminFlag = isAdmin ? 1 : 0;
                            SQLiteDatabase database = lockDatabase.getWritableDatabase();
                            database.beginTransaction();
                            // Numbers and flags are stored as strings, with isAdmin written as 1
                            // or 0.
                            database.execSQL("insert into tbl_lock (name, address, confState, deviceId, clientId, clientKey, lockConfTime, serverConfTime, isAdmin, deviceAvailable) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                                    new Object[]{name, address, state, deviceId, clientId, clientKey,
                                            String.valueOf(lockTime), String.valueOf(serverTime),
                                            String.valueOf(adminFlag), String.valueOf(availability)});
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            database.close();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("database_save", true);
                editor.apply();
            }
            // Both branches end here, so the drawer, the fragments and the state notifier are set
            // up on every create.
            setupFragments();
        } else {
            setupFragments();
        }
    }

    private void setupFragments() {
        // The drawer menu lists the stored locks; the settings icon in the drawer header uses this
        // activity's onClick.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView drawer = (NavigationView) findViewById(R.id.left_drawer);
        drawer.setNavigationItemSelectedListener(this);

        // Attach listener to custom header view
        View headerView = drawer.getHeaderView(0);
        headerView.findViewById(R.id.user_settings_icon).setOnClickListener(this);

        // Each fragment is created once here and reused, except the screens that log_view,
        // manageKeys, showEventLog and checkUpdates build new each time.
        deviceListFragment = new DeviceScanFragment();
        lockControlFragment = new DeviceFragment();
        emptyFragment = new NoDevicesFragment();
        connectedDevicesFragment = new ConnectedDeviceFragment();
        fragmentStack = getSupportFragmentManager();
        // onBackStackChanged drops the BLE link whenever the back stack changes, except while the
        // firmware screen is on top.
        fragmentStack.addOnBackStackChangedListener(this);

        refreshDeviceMenu();

        // The notifier forwards connection state strings from onConnectionEvent to bleWrapper.
        stateMonitor = new ChangeNotifier();
        stateMonitor.addObserver(bleWrapper);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the checks first, so a needed Bluetooth, permission or location prompt appears as
        // the screen comes back.
        checkBluetoothAndLocation();
        // Configuration info can only be fetched once client credentials exist
        if (hasClientCredentials()) {
            serverRequester.enqueueRequest(SmartLockClient.RequestType.CONF_INFO, "", this);
        }
        // The app version is checked with the server on every resume; a different version shows
        // the update dialog in handleMessage.
        serverRequester.enqueueRequest(SmartLockClient.RequestType.VERSION, "", this);
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        // Shows the device view when any lock is stored, otherwise the empty screen, as the only
        // screen: the back stack of the screen left behind would re-add it on back.
        clearFragmentStack();
        // The CONF_INFO reply, when sent, connects to the default lock once locks exist, so this
        // only chooses the screen.
        if (locks.size() > 0) {
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            transaction.replace(R.id.frameContent, lockControlFragment);
            transaction.commit();
        } else {
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            transaction.replace(R.id.frameContent, emptyFragment);
            transaction.commit();
        }
    }

    private boolean hasClientCredentials() {
        // Also runs the Bluetooth and location checks, which can open a prompt; the result depends
        // only on whether both "client_id" and "secret" are stored.
        checkBluetoothAndLocation();
        return prefs.contains("client_id") && prefs.contains("secret");
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragmentList;
        // The link is dropped first; then the fragment at the end of the list decides: the empty
        // screen finishes the activity, and the device, key or log screen reconnects to the
        // default lock, or finishes when no lock is stored.
        fragmentList = fragmentStack.getFragments();
        disconnectActive();
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        if (fragmentList.size() > 0) {
            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment fragment = fragmentList.get(fragmentList.size() - 1);
                if (fragment != null && fragment instanceof NoDevicesFragment) {
                    finish();
                } else if (fragment != null && (fragment instanceof DeviceFragment || fragment instanceof KeyListFragment || fragment instanceof EventListFragment)) {
                    if (locks.size() > 0) {
                        connectCurrentDevice();
                    } else {
                        clearFragmentStack();
                        finish();
                    }
                }
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        // Leaving the screen always drops an active link.
        disconnectActive();
        super.onPause();
    }

    final void refreshDeviceMenu() {
        NavigationView drawer = (NavigationView) findViewById(R.id.left_drawer);
        Menu menu = drawer.getMenu();
        // The lock group is rebuilt from scratch; each item's id is its index in getAllLocks,
        // which onNavigationItemSelected uses to find the row again, so the list order must match
        // between building and clicking.
        menu.removeGroup(R.id.device_group);
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        for (int i = 0; i < locks.size(); i++) {
            menu.add(R.id.device_group, i, 0, locks.get(i).name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Open the navigation drawer
            drawerLayout.openDrawer(Gravity.START);
        }
        // Returns true for every item, so no other handler gets the menu item.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the Bluetooth-enable screen started by checkBluetoothAndLocation; its
        // flag is cleared so the next check can run.
        if (requestCode == 1) { // Did the bluetooth activation succeed
            bluetoothEnableRequested = false;
            if (resultCode == RESULT_CANCELED) {
                Snackbar.make(coordinatorLayout, getString(R.string.bt_permission_denied), Snackbar.LENGTH_LONG).show();
                return;
            }
            // Set by onAddLockClicked when Bluetooth was off at the time; the add-lock flow
            // resumes once Bluetooth is on.
            if (pendingConnect) {
                // Continue adding a lock once onResume, which comes after this result, has
                // shown its screen
                handler.postDelayed(this::onAddLockClicked, 50);
            }
            return;
        }
        // This checks the result code, not the request code, so any result of 10 continues with
        // adding a lock after 50 ms.
        if (resultCode == 10) {
            // Result code 10 continues with adding a lock
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAddLockClicked();
                }
            }, 50);
            return;
        }
        // ZXing parses the result; it returns null for results that are not its own scan, and a
        // scan with content sends the key.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null) { // A key was scanned
            keyScanned = true;
            // Send the scanned key
            sendEnteredKey(result.getContents());
        }

        // Every back stack entry is popped for any result that reaches this point, whether or not
        // it was a scan.
        int count = fragmentStack.getBackStackEntryCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                fragmentStack.popBackStack();
            }
        }

    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // Lock id, device id and lock state are cleared before handling any drawer item, so a key
        // dialog put off for the previous lock is not shown for the new one.
        lockId = currentDeviceId = "";
        lockState = "";

        int id = menuItem.getItemId();
        // For a lock item the id is an index into getAllLocks; the address is saved as the default
        // before connectCurrentDevice reads it below.
        if (menuItem.getGroupId() == R.id.device_group) { // A device was selected
            List<DeviceEntry> locks = lockDatabase.getAllLocks();
            DeviceEntry entry = locks.get(id);
            Bugfender.d("default lock address on navigation", entry.address);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("default_lock", entry.address);
            editor.apply();
        }

        // The drawer closes before any action, including the Bluetooth prompt.
        drawerLayout.closeDrawers();
        // Every drawer selection asks the server for configuration again; the reply only runs
        // updateConfInfo, without connecting.
        serverRequester.enqueueRequest(SmartLockClient.RequestType.CONF_INFO_SECONDARY, "", DevicesActivity.this);
        // The link is dropped before the add-lock flow starts scanning.
        if (id == R.id.add_new) {
            disconnectActive();
            onAddLockClicked();
            return false;
        }

        // Each stored row is turned into a JSON object, then into its string form; the fragment
        // receives the list as one string, for example "[{...}, {...}]", under "connected_device".
        if (id == R.id.log_view) {
            List<DeviceEntry> locks = lockDatabase.getAllLocks();
            List<String> data = new ArrayList<>();
            JSONArray deviceData = new JSONArray();
            for (int i = 0; i < locks.size(); i++) {
                JSONObject entry = new JSONObject();
                DeviceEntry lock = locks.get(i);
                try {
                    entry.put("name", lock.name);
                    entry.put("address", lock.address);
                    entry.put("confState", lock.confState);
                    entry.put("deviceId", lock.deviceId);
                    entry.put("clientId", lock.clientId);
                    entry.put("clientKey", lock.clientKey);
                    entry.put("lockConfTime", lock.lockConfTime);
                    entry.put("serverConfTime", lock.serverConfTime);
                    entry.put("isAdmin", lock.isAdmin);
                    entry.put("deviceAvailable", lock.deviceAvailable);
                    deviceData.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < deviceData.length(); i++) {
                try {
                    data.add(deviceData.getString(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FragmentTransaction transaction = fragmentStack.beginTransaction();
            connectedDevicesFragment = new ConnectedDeviceFragment();
            Bundle b = new Bundle();
            b.putString("connected_device", String.valueOf(data));
            connectedDevicesFragment.setArguments(b);
            transaction.replace(R.id.frameContent, connectedDevicesFragment);
            transaction.addToBackStack(null); // Add to backstack
            transaction.commit(); // Commits the changes
            return false;
        }

        // Help and video items only open other screens or apps and return after the checks below,
        // which apply only to lock items.
        if (id == R.id.installation_guide) {
            onInstallGuideClicked();
        } else if (id == R.id.installation_video) {
            startInstallVideo();
        } else if (id == R.id.faq) {
            openUkk();
        } else if (id == R.id.getstarted_video) {
            openUrl(videoUrl);
        }

        // The BleWrapper's queued requests and frame state are reset so a reply from the previous
        // lock cannot be read as one from the newly selected lock.
        if (menuItem.getGroupId() == R.id.device_group) { // A device was selected
            BleWrapper ble = bleWrapper;
            ble.requestQueue.clear(); // Abort all processing, so previous states dont affect this
            ble.frameOngoing = false;
            ble.waitingFrameCount = 0;
            ble.lastResponse = null;
            statusText = getString(R.string.menu_connection);
            List<DeviceEntry> locks = lockDatabase.getAllLocks();
            DeviceEntry entry = locks.get(id);
            if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                lockControlFragment.hideBatteryIcon();
            }
            // A lock marked 2 by onAway is reached by scanning for its address, not by a
            // direct connect.
            if (entry.deviceAvailable == 2) {
                // The lock is out of range: the link is dropped, the view shows the stored lock
                // and a scan for its address starts instead of a direct connect.
                disconnectActive();
                if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                    lockControlFragment.updateView(null, entry.deviceId);
                }
                if (checkBluetoothAndLocation()) { // Bluetooth and location must be enabled
                    ble.startScanForAddress(entry.address);
                }
            } else if (entry.confState.equals("deleted")) {
                disconnectActive();
                currentAddress = "";
                if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                    lockControlFragment.updateView(null, entry.deviceId);
                }
            } else {
                // When already READY on the same address nothing changes; in every other case the
                // link is dropped, the target address cleared and connectCurrentDevice starts a
                // new connection.
                if (ble.state == BleWrapper.ConnectionState.READY) {
                    if (!entry.address.equals(currentAddress)) { // Nothing to do if already connected to it
                        disconnectActive();
                        ble.deviceAddress = "";
                        connectCurrentDevice();
                    }
                } else {
                    disconnectActive();
                    ble.deviceAddress = "";
                    connectCurrentDevice();
                }
            }
        }
        // Returning false means the drawer does not show the item as selected.
        return false;
    }

    private void disconnectActive() {
        BleWrapper ble = bleWrapper;
        // The link is dropped only in CONNECTING, AWAY, BUSY, INITIALIZING or READY and only when
        // a gatt exists; other states are left untouched.
        if (ble.state == BleWrapper.ConnectionState.CONNECTING ||
                ble.state == BleWrapper.ConnectionState.AWAY ||
                ble.state == BleWrapper.ConnectionState.BUSY ||
                ble.state == BleWrapper.ConnectionState.INITIALIZING ||
                ble.state == BleWrapper.ConnectionState.READY) {
            // Disconnect on exit
            if (ble.gatt != null) {
                ble.disconnect(ble.gatt);
            }
        }
    }

    private void clearFragmentStack() {
        // popBackStackImmediate with a null name and the inclusive flag removes every back stack
        // entry at once; the transaction around it is empty.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Clear the back stack
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission
        if (requestCode == 2) {
            locationPermissionRequested = false;
            // A cancelled request returns an empty results array, which is treated as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(coordinatorLayout, getString(R.string.location_access_denied), Snackbar.LENGTH_LONG).show();
            } else {
                if (pendingConnect) {
                    // Continue adding a lock once onResume, which comes after this result, has
                    // shown its screen
                    handler.postDelayed(this::onAddLockClicked, 50);
                }
            }
        }
        if (requestCode == 3) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // Cancellation results on empty array
                Snackbar.make(coordinatorLayout, "Access denied", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void sendTimeRequest() {
        // The time is sent only with stored credentials, only to the default lock and only while
        // READY.
        String clientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
        byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);
        if (clientId != "" && clientKeyBytes != null) {
            String defaultLock;
            if (prefs.contains("default_lock")) {
                defaultLock = prefs.getString("default_lock", "");
            } else {
                defaultLock = "";
            }

            if (bleWrapper.deviceAddress.equals(defaultLock)) {
                if (bleWrapper.state == BleWrapper.ConnectionState.READY) {
                    // The value is epoch seconds from the current time, for example 12345678 ms
                    // gives 12345; the answer arrives in onData as TIME_SET_RESP.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long time = cal.getTimeInMillis() / 1000L;
                    String request = buildTimeSetRequest(time);
                    byte[] aesEncryptedRequest = BleWrapper.encryptWithKey(clientId, clientKeyBytes, request);
                    bleWrapper.sendValue(aesEncryptedRequest);
                }
            }
        }
    }

    public final boolean checkBluetoothAndLocation() {
        // Returns true only when Bluetooth is on, coarse location is granted, a network is
        // connected and, on API 23 and up, the GPS provider is enabled. While an earlier Bluetooth
        // or permission prompt is open it returns false at once.
        if (!bluetoothEnableRequested && !locationPermissionRequested) { // Only one check at a time
            BluetoothManager bluetoothManager = (BluetoothManager) bleWrapper.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            boolean bluetoothOn = adapter != null && adapter.isEnabled();
            // A missing adapter is treated like Bluetooth being off; the enable screen opens with
            // request code 1 and its result goes to onActivityResult.
            if (!bluetoothOn) { // Activate bluetooth
                drawerLayout.closeDrawers(); // Close navigation bar
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                bluetoothEnableRequested = true;
                startActivityForResult(enableBtIntent, 1);
                return false;
            }

            // If bluetooth is on, then request location permission
            int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The permission request uses code 2; its answer goes to onRequestPermissionsResult.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                locationPermissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                return false;
            }

            // After location, the network access should be checked
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Without a network only a message is shown; no flag is set, so the next call checks
            // again.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (!isConnected) {
                Snackbar.make(coordinatorLayout, R.string.network_required, Snackbar.LENGTH_LONG).show();
                return false;
            }

            // Location services are only required from API 23 (M) on; older versions skip this
            // check.
            boolean useLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            // Location services must be enabled as well
            if (useLocation && !((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // A Google Play services client is built only for the settings check below.
                GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);

                Api<Api.ApiOptions.NoOptions> locationServicesApi = LocationServices.API;

                apiClientBuilder.addApi(locationServicesApi);

                GoogleApiClient apiClient = apiClientBuilder.build();
                apiClient.connect();
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Interval 10 s, fastest 5 s and maximum wait 30 s describe the request used for
                // the settings check; no location updates are requested here.
                long interval = 10000;
                locationRequest.setInterval(interval);
                long fastestInterval = 5000;
                locationRequest.setFastestInterval(fastestInterval);
                long maxWaitTime = 30000;
                locationRequest.setMaxWaitTime(maxWaitTime);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                // setAlwaysShow makes the settings dialog show whenever a change is needed.
                builder.setAlwaysShow(true);

                LocationSettingsRequest locationSettingsRequest = builder.build();

                final Activity activity = this;
                LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest).setResultCallback(result -> {
                    // The client is needed only for this one check.
                    apiClient.disconnect();
                    // When the settings can be changed, the system dialog opens with request code
                    // 4; when they cannot, only a log line is written.
                    final Status status = result.getStatus();
                    if (status.getStatusCode() != LocationSettingsStatusCodes.SUCCESS) {
                        if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                if (status.hasResolution()) {
                                    status.startResolutionForResult(activity, 4);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                        } else if (status.getStatusCode() == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                            Log.i("DevicesActivity", "Location settings are inadequate, and cannot be " +
                                    "fixed here. Dialog not created.");
                        }
                    }
                });

                // The check runs in the background, so this call reports false; a later call sees
                // the result once location is on.
                return false;
            }
            // If location permission is already active then we can start scanning
            return true;
        }
        return false;
    }

    @Override
    public final void onAddLockClicked() {
        // Set before the checks so that, if a prompt opens, its result handler can run this method
        // again after 50 ms.
        pendingConnect = true;
        if (checkBluetoothAndLocation()) { // Bluetooth and location must be enabled
            // When no client id is stored, GENERATE_ID is queued with no callback; the scan does
            // not wait for it.
            if (!hasClientCredentials()) {
                // Check if client id is already available
                if (!prefs.contains("client_id")) {
                    serverRequester.enqueueRequest(SmartLockClient.RequestType.GENERATE_ID, "", null);
                }
            }
            // Found devices arrive in onDeviceFound, which adds them to the scan screen.
            bleWrapper.startScan();
            pendingConnect = false;
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            transaction.replace(R.id.frameContent, deviceListFragment);
            // The scan screen goes on the back stack, so back returns to the previous screen and
            // onBackStackChanged runs.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public final void sendCommand(String command) {
        // An absent "default_lock" leaves the target empty, so no BLE address matches and nothing
        // is sent.
        String defaultLock = "";
        if (prefs.contains("default_lock")) {
            defaultLock = prefs.getString("default_lock", "");
        }
        JSONObject data = new JSONObject();
        String clientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
        byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);
        Bugfender.d("DevicesActivity", "Database get  clientid and clientkey from lockStateChanged" + clientId + clientKeyBytes);
        boolean action = command == "OPEN";
        try {
            data.put("own_key", clientId);
            data.put("action", action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A command needs the checks to pass, a non-empty client id and stored key bytes.
        if (checkBluetoothAndLocation() && !clientId.isEmpty() && clientKeyBytes != null) {
            // Commands go only to the default lock.
            if (bleWrapper.deviceAddress.equals(defaultLock)) {
                // While a BLE request is queued or in flight the command is not sent and the link
                // is dropped instead.
                if (bleWrapper.requestQueue.size() > 0 || bleWrapper.currentRequest != null) {
                    // A request is still pending, drop the connection
                    disconnectActive();
                } else {
                    BleWrapper ble = bleWrapper;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("clientId", clientId);
                        // The LOCK_SET JSON carries the requested state as "lockState" and is
                        // encrypted the same way as the status request; the lock answers with
                        // LOCK_SET_RESP in onData.
                        json.put("command", "LOCK_SET");
                        json.put("lockState", command);
                        String request = json.toString();
                        byte[] aesEncryptedRequest = BleWrapper.encryptWithKey(clientId, clientKeyBytes, request);
                        ble.sendValue(aesEncryptedRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The command is also logged with the server; the LOGINFO reply sets allowEdit
                    // in handleMessage.
                    serverRequester.enqueueRequest(SmartLockClient.RequestType.LOGINFO, data.toString(), DevicesActivity.this);
                }
            }
        }
    }

    @Override
    public final void onLockLongPress() {
        // A long press reconnects to the default lock.
        connectCurrentDevice();
    }

    /**
     * Change name button click
     */
    @Override
    public final void changeName() {
        // Renaming needs a status reply from the lock (connected) and, for the dialog, edit rights
        // from a LOGINFO reply; without rights a message is shown instead.
        if (connected) {
            if (allowEdit) {
                AlertDialog.Builder scanBuilder = new AlertDialog.Builder(this);
                View scanForm = getLayoutInflater().inflate(R.layout.key_entry_dialog, null);
                scanBuilder.setView(scanForm);
                final EditText keyInput = (EditText) scanForm.findViewById(R.id.key_entry);
                keyInput.setText(lockDatabase.getName(bleWrapper.deviceAddress));
                scanBuilder.setTitle(getString(R.string.lock_name));
                scanBuilder.setMessage(getString(R.string.lock_name_desc));
                scanBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The name is sent to the server and then saved locally; the SET_LOCK_NAME
                        // reply runs updateConfInfo, which writes the server's name back into the
                        // table.
                        sendLockName(keyInput.getText().toString());
                        saveLockName(keyInput.getText().toString());
                        lockNamePending = false;
                        lockNameDialogShown = false;
                    }
                });
                scanBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = scanBuilder.create();
                alert.show();
            } else {
                AlertDialog.Builder enterKeyBuilder = new AlertDialog.Builder(this);
                enterKeyBuilder.setTitle("");
                enterKeyBuilder.setMessage(getString(R.string.lock_restriction));
                enterKeyBuilder.setCancelable(true);
                AlertDialog restrictionAlert = enterKeyBuilder.create();
                restrictionAlert.show();
            }
        }

    }

    @Override
    public final void showEventLog() {
        String defaultLock;
        if (prefs.contains("default_lock")) {
            defaultLock = prefs.getString("default_lock", "");
        } else {
            defaultLock = "";
        }
        // The log uses the default lock's client id; without one only a message is shown.
        String clientId = lockDatabase.getClientId(defaultLock);
        if (clientId.isEmpty()) {
            Snackbar.make(coordinatorLayout, "Please configure device to see logs", Snackbar.LENGTH_LONG).show();
        } else {
            // The link is dropped before the log screen opens; the screen goes on the back stack.
            disconnectActive();
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            EventListFragment eventListFrag = new EventListFragment();
            Bundle b = new Bundle();
            b.putString("own_key", clientId);
            b.putString("log_type", "serverlog");
            eventListFrag.setArguments(b);
            transaction.replace(R.id.frameContent, eventListFrag);
            transaction.addToBackStack(null); // Add to backstack
            transaction.commit(); // Commits the changes
        }
    }

    @Override
    public final void manageKeys() {
        String defaultLock = "";
        if (prefs.contains("default_lock")) {
            defaultLock = prefs.getString("default_lock", "");
        }
        String clientId = lockDatabase.getClientId(defaultLock);
        String lockName = lockDatabase.getName(defaultLock);
        String address = "";
        SQLiteDatabase database = lockDatabase.getWritableDatabase();
        // The address is read from column index 2 of the last row matching the default lock; with
        // no row it stays empty.
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_lock WHERE address = ?", new String[]{defaultLock});
        if (cursor.moveToFirst()) {
            do {
                address = cursor.getString(2);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        // The lock id is the address without colons from its seventh character on; for example
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then "DDEEFF".
        String id = address.replaceAll(":", "");
        id = id.substring(6);
        // The key screen opens only when the default lock has a client id, after the link is
        // dropped.
        if (!clientId.isEmpty()) {
            disconnectActive();
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            keyManagementFragment = new KeyListFragment();
            Bundle b = new Bundle();
            b.putString("lock_name", lockName);
            b.putString("lock_id", id);
            b.putString("own_key", clientId);
            keyManagementFragment.setArguments(b);
            transaction.replace(R.id.frameContent, keyManagementFragment);
            transaction.addToBackStack(null); // Add to backstack
            transaction.commit(); // Commits the changes
        }
    }


    @Override
    public final void checkUpdates() {
        String clientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
        // A firmware update needs a READY link; onBackStackChanged keeps that link while the
        // update screen is on top.
        if (bleWrapper.state != BleWrapper.ConnectionState.READY) {
            Snackbar.make(coordinatorLayout, R.string.ble_conn_required, Snackbar.LENGTH_LONG).show();
        } else {
            if (!clientId.isEmpty()) {
                FragmentTransaction transaction = fragmentStack.beginTransaction();
                firmwareFragment = new UpdateFragment();
                transaction.replace(R.id.frameContent, firmwareFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Devices stored in the preferences by older versions
     */
    private JSONArray loadDevicesJson() {
        JSONArray deviceList = new JSONArray();
        try {
            // A missing "devices" entry reads as an empty array, and text that does not parse also
            // gives an empty array.
            deviceList = new JSONArray(prefs.getString("devices", "[]"));
        } catch (JSONException e) {
            // Ignore
        }
        return deviceList;
    }

    final void deleteDevice(String deviceId) {
        // Removes a lock row by device id, tells the server when the lock was not already removed
        // there, and then makes the first remaining lock the default or shows the empty screen.
        boolean isDeleted = false;
        Bugfender.d("DevicesActivity", "Enter in delete" + bleWrapper.gatt);
        String currentDevice = "";
        if (prefs.contains("default_lock")) {
            currentDevice = prefs.getString("default_lock", "");
        }
        List<DeviceEntry> list = lockDatabase.getLocksByDeviceId(deviceId);
        // An unknown device id changes nothing.
        if (list.size() == 0) {
            return;
        }

        // Any link is dropped before the row goes away, even when another lock is connected.
        if (bleWrapper.gatt != null) {
            bleWrapper.disconnect(bleWrapper.gatt);
        }
        DeviceEntry found = list.get(0);
        Bugfender.d("deleted device address and name", currentDevice + found.name);
        if (found != null) {
            // Rows that updateConfInfo marked 'deleted' are already gone from the server, so no
            // DELETE_KEY is sent for them.
            if (found.confState.equals("deleted")) {
                isDeleted = true;
            }
        }
        String foundAddress = found.address;
        SQLiteDatabase database = lockDatabase.getWritableDatabase();
        database.beginTransaction();
        database.execSQL("delete from tbl_lock where address= ?", new Object[]{foundAddress});
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        if (!isDeleted) {
            String clientId = found.clientId;
            // Only a lock that received credentials has a key to delete on the server; DELETE_KEY
            // is queued with this activity as callback.
            if (!clientId.equals("")) {
                Bugfender.d("client id is", clientId);
                serverRequester.enqueueRequest(SmartLockClient.RequestType.DELETE_KEY, clientId + clientId, this);
            }
        }
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        // The first remaining row becomes the default lock and is connected; with none left the
        // empty screen is shown on the back stack.
        if (locks.size() > 0) {
            DeviceEntry defaultLock = locks.get(0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("default_lock", defaultLock.address);
            editor.apply();
            connectCurrentDevice();
        } else {
            FragmentTransaction transaction = fragmentStack.beginTransaction();
            transaction.replace(R.id.frameContent, emptyFragment);
            transaction.addToBackStack(null); // Add to backstack
            transaction.commit(); // Commits the changes
        }
        refreshDeviceMenu();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Server replies arrive as Messages whose obj is the finished SmartLockClient.Request; its
        // type chooses the branch.
        SmartLockClient.Request req = (SmartLockClient.Request) msg.obj;
        int type = req.type;
        // A failed request returns false and is not handled.
        if (req.state == SmartLockClient.RequestStatus.ERROR) { // Stop processing incomplete
            return false;
        }
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        switch (type) {
            // A CMD reply can carry data for the lock; handleServerCommand sends it on with the
            // prefix of ten '0' characters.
            case SmartLockClient.RequestType.CMD:
                try {
                    handleServerCommand(req.payload);
                    break;
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    break;
                }
            // An empty payload changes nothing; a payload that does not parse is logged and
            // allowEdit stays as it was.
            case SmartLockClient.RequestType.LOGINFO:
                if (req.payload.length() > 0) {
                    try {
                        ownKey = new JSONObject(req.payload).getJSONObject("own_key");
                        boolean canEditName = ownKey.getBoolean("allowEdit");
                        if (canEditName) {
                            allowEdit = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The configuration reply refreshes the table, and connects to the default lock
            // whenever any lock is stored.
            case SmartLockClient.RequestType.CONF_INFO:
                updateConfInfo(req.payload);
                // If we have existing devices then connect
                if (locks.size() > 0) {
                    connectCurrentDevice();
                }
                break;
            case SmartLockClient.RequestType.CONF_INFO_SECONDARY:
                updateConfInfo(req.payload);
                break;
            // keyRequested is cleared after every ACCESS reply, whether it parsed or not, so a
            // later key_required is no longer read as a rejected key.
            case SmartLockClient.RequestType.ACCESS:
                try {
                    Bugfender.d("DevicesActivity", "Request access response" + req.payload);
                    handleServerCommand(req.payload);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                keyRequested = false; // Reset key requested once access responded from server
                break;
            // The reply to an entered key is only acted on while keyRequested is set by
            // sendEnteredKey.
            case SmartLockClient.RequestType.APPLY_KEY:
                if (keyRequested) {
                    // Configuration is fetched again so names and times of the newly opened lock
                    // reach the table.
                    serverRequester.enqueueRequest(SmartLockClient.RequestType.CONF_INFO_SECONDARY, "", DevicesActivity.this);
                    String deviceId = lockDatabase.getDeviceId(bleWrapper.deviceAddress);
                    Bugfender.d("Connection state when enter key or scan key", String.valueOf(bleWrapper.state));
                    // keyScanned is set only for a scanned QR key. Then no ACCESS request is made
                    // here, and the flag clears 4 seconds later. A typed key requests ACCESS
                    // straight away.
                    if (keyScanned) {
                        // The 4-second reset is scheduled only when the connected address has a
                        // device id.
                        if (deviceId != null) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    keyScanned = false; // Reset keyScanned after a delay
                                }
                            }, 4000);
                        }
                        break;
                    }
                    // For a typed key, ACCESS is requested with the device id; its reply brings
                    // the configuration or the credentials.
                    if (deviceId != null) {
                        serverRequester.enqueueRequest(SmartLockClient.RequestType.ACCESS, deviceId, DevicesActivity.this); // Get new data from the server for the new key
                        break;
                    }
                }
                break;
            // The reply to a new name is configuration data, so it is applied to the table and the
            // view is refreshed.
            case SmartLockClient.RequestType.SET_LOCK_NAME:
                updateConfInfo(req.payload);
                if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                    lockControlFragment.updateView(null, currentDeviceId); // Change device name
                }
                break;
            // When no lock is left, every preference in the file is cleared with commit, which
            // writes at once, and a new client id is requested; this also clears default_lock and
            // database_save.
            case SmartLockClient.RequestType.DELETE_KEY:
                if (locks.size() <= 0) {
                    // Clear preferences and generate new Id
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BellaPrefs", MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    if (!prefs.contains("client_id")) {
                        serverRequester.enqueueRequest(SmartLockClient.RequestType.GENERATE_ID, "", null);
                    }
                }
                break;
            case SmartLockClient.RequestType.SPARE:
                break;
            // Any reply other than versionCode shows a dialog that cannot be dismissed by back; OK
            // opens the app's store page.
            case SmartLockClient.RequestType.VERSION:
                String version = req.payload;
                if (version.equals(versionCode)) {
                } else {
                    AlertDialog.Builder versionBuilder = new AlertDialog.Builder(this);
                    versionBuilder.setTitle(R.string.new_version_alert);
                    versionBuilder.setMessage(R.string.new_version_message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent marketintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(marketintent);
                                }
                            });
                    versionBuilder.setCancelable(false);
                    AlertDialog alert = versionBuilder.create();
                    alert.show();
                    // Three seconds after the dialog opens, a READY or INITIALIZING link is
                    // dropped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 3 seconds after the dialog is shown, drops a READY or INITIALIZING
                            // link.
                            if ((bleWrapper.state == BleWrapper.ConnectionState.READY || bleWrapper.state == BleWrapper.ConnectionState.INITIALIZING)) {
                                // Disconnect on exit
                                if (bleWrapper.gatt != null) {
                                    bleWrapper.disconnect(bleWrapper.gatt);
                                }
                            }
                        }
                    }, 3000);
                }
                break;
            // The server supplies the time as decimal seconds; it is sent as TIME_SET under the
            // same default-lock and READY rules as sendTimeRequest. A payload that is not a number
            // throws NumberFormatException, which this method does not catch.
            case SmartLockClient.RequestType.TIME:
                String clientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
                byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);
                if (clientId != "" && clientKeyBytes != null) {
                    String defaultLock;
                    if (prefs.contains("default_lock")) {
                        defaultLock = prefs.getString("default_lock", "");
                    } else {
                        defaultLock = "";
                    }

                    if (bleWrapper.deviceAddress.equals(defaultLock)) {
                        if (bleWrapper.state == BleWrapper.ConnectionState.READY) {
                            long time = Long.parseLong(req.payload);
                            String request = buildTimeSetRequest(time);
                            byte[] aesEncryptedRequest = BleWrapper.encryptWithKey(clientId, clientKeyBytes, request);
                            bleWrapper.sendValue(aesEncryptedRequest);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every handled type, including ones with no branch, returns true.
        return true;
    }

    private void updateConfInfo(String payload) {
        // The payload is a JSON object keyed by device id, each entry with "time" and "lockName";
        // every stored lock is matched against it.
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        try {
            JSONObject data = new JSONObject(payload);
            for (int i = 0; i < locks.size(); i++) {
                DeviceEntry lock = locks.get(i);
                String entryId = lock.deviceId;
                // A listed lock gets the server's time as serverConfTime; onConnectionEvent later
                // compares it with lockConfTime.
                if (data.has(entryId)) {
                    JSONObject entry = data.getJSONObject(entryId);
                    int receivedConfTime = entry.getInt("time");
                    SQLiteDatabase database = lockDatabase.getWritableDatabase();
                    database.beginTransaction();
                    database.execSQL("update tbl_lock set serverConfTime = ?  Where deviceId=?",
                            new Object[]{String.valueOf(receivedConfTime), entryId});
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.close();

                    // A lockName of "null", which getString also returns for a JSON null, keeps
                    // the local name and sets the admin flag 1; any other name replaces the local
                    // name and sets 0.
                    if (entry.getString("lockName").equals("null")) {
                        lockDatabase.setAdmin(entryId, 1);
                    } else {
                        String lockName = entry.getString("lockName");
                        SQLiteDatabase nameDatabase = lockDatabase.getWritableDatabase();
                        nameDatabase.beginTransaction();
                        nameDatabase.execSQL("update tbl_lock set name = ?  Where deviceId=?", new Object[]{lockName, entryId});
                        nameDatabase.setTransactionSuccessful();
                        nameDatabase.endTransaction();
                        nameDatabase.close();
                        lockDatabase.setAdmin(entryId, 0);
                    }
                } else {
                    // If not found then mark it deleted
                    if (!lock.confState.equals("pending")) {
                        SQLiteDatabase database = lockDatabase.getWritableDatabase();
                        database.beginTransaction();
                        database.execSQL("update tbl_lock set confState = 'deleted'  Where deviceId=?", new Object[]{entryId});
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        database.close();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshDeviceMenu(); // We may have new devices
        // An admin flag of 1 on the connected lock means it still needs a name; the dialog opens
        // only when no naming dialog is pending and no key exchange is in progress.
        lockNamePending = lockDatabase.isAdmin(bleWrapper.deviceAddress);
        if (!lockNameDialogShown && !keyRequested && lockNamePending) {
            // Ask for a name for the lock
            lockNameDialogShown = true;
            // The dialog is built on the UI thread; saving sends the name to the server, stores it
            // and clears both flags, while cancel keeps lockNameDialogShown set.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AlertDialog.Builder scanBuilder = new AlertDialog.Builder(DevicesActivity.this);
                    View scanForm = getLayoutInflater().inflate(R.layout.key_entry_dialog, null);
                    scanBuilder.setView(scanForm);
                    final EditText keyInput = (EditText) scanForm.findViewById(R.id.key_entry);
                    keyInput.setText(lockDatabase.getName(bleWrapper.deviceAddress));
                    scanBuilder.setTitle(getString(R.string.lock_name));
                    scanBuilder.setMessage(getString(R.string.lock_name_desc));
                    scanBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendLockName(keyInput.getText().toString());
                            saveLockName(keyInput.getText().toString());
                            lockNamePending = false;
                            lockNameDialogShown = false;
                        }
                    });
                    scanBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = scanBuilder.create();
                    alert.show();
                }
            });
        }
    }

    private void sendEnteredKey(String key) {
        // keyRequested stays set until the ACCESS reply; the APPLY_KEY payload is lockId directly
        // followed by the key, for example "A1" and "1234567890" give "A11234567890".
        keyRequested = true; // A key was entered
        serverRequester.enqueueRequest(SmartLockClient.RequestType.APPLY_KEY, lockId + key, DevicesActivity.this); // Send the entered key to the server
    }


    private void handleServerCommand(String payload) throws UnsupportedEncodingException, JSONException {
        // Handles a server payload that may carry data for the lock, a request for a key, the lock
        // configurations or the final client credentials.
        if (payload.length() == 0) {
            // Ignore empty data
            return;
        }
        JSONObject commandObject = new JSONObject(payload);
        // dataToLock is hex; its bytes are sent after ten '0' characters, and the lock's reply
        // with the same prefix comes back through onData as a CMD request.
        if (commandObject.has("dataToLock")) {
            String dataToLock = commandObject.getString("dataToLock");
            byte[] txString = "0000000000".getBytes("UTF-8");
            byte[] data = BleWrapper.hexToBytes(dataToLock);
            bleWrapper.sendValue(BleWrapper.concat(txString, data));
        } else if (commandObject.has("command")) {
            String command = commandObject.getString("command");
            // The server needs a key for this lock; lockId is stored for the dialog and for the
            // APPLY_KEY payload.
            if (command.equals("key_required")) {
                lockId = commandObject.getString("lockId");
                // keyRequested is still set from sendEnteredKey while the server answers. A
                // key_required at that point means the entered key was rejected, and the device
                // row is removed.
                if (keyRequested) {
                    // The entered key was rejected: a message is shown and the lock's row is
                    // removed.
                    Bugfender.d("response when key already enter", String.valueOf(commandObject));
                    Snackbar.make(coordinatorLayout, getString(R.string.wrong_key_entered), Snackbar.LENGTH_LONG).show();
                    deleteDevice(lockId);
                } else {
                    // The dialog is only for the lock in use; while BLE or the server is busy it
                    // is put off through waitingForKey.
                    if (lockId.equals(currentDeviceId)) {
                        if (!bleWrapper.isIdle() || !serverRequester.isIdle()) {
                            waitingForKey = true;
                            return;
                        }
                        showKeyEntryDialog(lockId);
                    }

                }


            } else if (command.equals("update_confs")) { // Handle confs
                // Configurations arrived, so any pending key dialog is no longer needed.
                waitingForKey = false;
                if (keyDialog != null && keyDialog.isShowing()) {
                    keyDialog.dismiss();
                }
                pendingConfs = commandObject.getJSONArray("data");
                pendingCount = pendingConfs.length();
                try {
                    // The first configuration is sent to the lock with the ten-character prefix;
                    // with an empty array getString fails, the JSONException is caught here and
                    // nothing is sent.
                    String firstConf = pendingConfs.getString(pendingConfs.length() - pendingCount);
                    byte[] encryptedPendingConfs = BleWrapper.hexToBytes(firstConf);
                    byte[] b = "0000000000".getBytes("UTF-8");
                    bleWrapper.sendValue(BleWrapper.concat(b, encryptedPendingConfs)); // Send the first conf to the lock
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (command.equals("conf_ready")) {
                // conf_ready ends the key exchange, so the pending dialog is cleared as with
                // update_confs.
                waitingForKey = false;
                if (keyDialog != null && keyDialog.isShowing()) {
                    keyDialog.dismiss();
                }
                // Save client info in database and then send stat request
                String clientId = commandObject.getString("clientId");
                // A missing "clientId" or "clientKey" throws JSONException before the check below,
                // and the caller catches it.
                String clientKey = commandObject.getString("clientKey");
                if (clientId != null && clientKey != null) {
                    // updateClientIdCode stores the credentials only when the row has no client id
                    // yet, and marks it 'done'.
                    updateClientIdCode(clientId, clientKey);
                    String request = buildStatRequest(clientId);
                    byte[] clientKeyBytes = lockDatabase.getClientKeyBytes(bleWrapper.deviceAddress);

                    // The id and key are read back from the table, so a row that already had
                    // credentials keeps using its stored ones; the status reply then arrives in
                    // onData.
                    String storedClientId = lockDatabase.getClientId(bleWrapper.deviceAddress);
                    if (!storedClientId.equals("")) {
                        byte[] aesEncryptedRequest = BleWrapper.encryptWithKey(storedClientId, clientKeyBytes, request);
                        bleWrapper.sendValue(aesEncryptedRequest); // Request to read out current status
                    }
                } else {
                    deleteDevice(currentDeviceId);
                }
            }
        }
        // Runs after every command, so a dialog put off earlier can appear once both queues are
        // idle.
        if (waitingForKey && bleWrapper.isIdle() && serverRequester.isIdle()) {
            if (lockId.equals(currentDeviceId)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showKeyEntryDialog(lockId);
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread because the callers run on BLE or server callbacks.
     */
    private void updateLockState(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                    lockControlFragment.setLockState(status);
                }
            }
        });
    }

    /**
     * Builds for example {"command":"STAT_REQ","idCode":"abc"} before encryption.
     */
    private static String buildStatRequest(String idCode) {
        JSONObject request = new JSONObject();
        try {
            request.put("command", "STAT_REQ");
            request.put("idCode", idCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    /**
     * Builds for example {"command":"TIME_SET","time":12345}, with time in seconds.
     */
    private static String buildTimeSetRequest(long time) {
        JSONObject request = new JSONObject();
        try {
            request.put("command", "TIME_SET");
            request.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    @Override
    public void onClick(View view) {
        // The settings icon in the drawer header only closes the drawer.
        if (view.getId() == R.id.user_settings_icon) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public final void onSave(JSONObject user) {
        // Only acts while the key screen is attached; an empty "user" shows a message, otherwise
        // the fragment's own key is added and EDIT_KEY is sent with the fragment as callback. A
        // missing "user" field throws JSONException, which is caught.
        if (keyManagementFragment != null && keyManagementFragment.isAdded()) {
            KeyListFragment keyList = keyManagementFragment;
            try {
                if (user.getString("user").equals("")) {
                    Snackbar.make(keyList.getView(), R.string.key_required, Snackbar.LENGTH_LONG).show();
                    return;
                }
                user.put("own_key", keyList.ownKey);
                keyList.showLoading(true);
                keyList.requester.enqueueRequest(SmartLockClient.RequestType.EDIT_KEY, user.toString(), keyList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public final void onDelete(final JSONObject user) {
        // Asks for confirmation; RetryClickListener receives the fragment and the key's data and
        // runs when the user confirms.
        if (keyManagementFragment != null && keyManagementFragment.isAdded()) {
            final KeyListFragment keyList = keyManagementFragment;
            new AlertDialog.Builder(keyList.getActivity())
                    .setTitle(keyList.getString(R.string.delete_key))
                    .setMessage(keyList.getString(R.string.delete_key_confirm))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.remove, new RetryClickListener(keyList, user))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    @Override
    public final void onBackStackChanged() {
        // An empty back stack returns at once, so popping back to the root screen does not drop
        // the link here.
        int count = fragmentStack.getBackStackEntryCount();
        statusText = getString(R.string.screen_switch_connection);
        if (count == 0) {
            return;
        }
        Fragment fragment = null;
        List<Fragment> fragmentList;
        fragmentList = fragmentStack.getFragments();
        if (fragmentList.size() > 0) {
            fragment = fragmentList.get(fragmentList.size() - 1);
            // The firmware screen keeps its link; any other top screen drops a CONNECTING,
            // INITIALIZING or READY link, while AWAY and BUSY links are kept.
            if (fragment != null && fragment instanceof UpdateFragment) { // Keep the connection during firmware update
                return;
            }
            BleWrapper ble = bleWrapper;
            // We disconnect here, since we enter the same fragment again we should open a new connection
            if ((ble.state == BleWrapper.ConnectionState.CONNECTING ||
                    ble.state == BleWrapper.ConnectionState.INITIALIZING ||
                    ble.state == BleWrapper.ConnectionState.READY)) {
                // Disconnect on exit
                if (ble.gatt != null) {
                    ble.disconnect(ble.gatt);
                }
            }
        }
    }

    /**
     * Stops the firmware transfer: sends Stop Image Transfer, reports status -2 and disconnects
     */
    @Override
    public final void onCancelClicked() {
        // The stop command bytes come from the current OTAP header's image id.
        OtapServer otapServer = bleWrapper.frameProcessor;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stop command is the byte 8 followed by the image id.
        out.write(8);
        // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the catch below
        // is required.
        try {
            out.write(otapServer.header.imageId);
        } catch (IOException e) {
            e.printStackTrace();
            // If the image id cannot be copied, the link is dropped and nothing is written.
            bleWrapper.disconnect(bleWrapper.gatt);
            return;
        }
        byte[] data = out.toByteArray();

        int len = data.length;
        String hex = "";
        for (int i = 0; i < len; i++) {
            hex = hex + String.format("%02x ", data[i]);
        }

        // The command is sent before the status is reported, and the link is dropped last.
        otapServer.bleWrapper.writeOtapCmd(data);
        // Status -2 makes onFirmwareStatus show the stop message and leave the update screen after one
        // second.
        otapServer.bleWrapper.reportFirmwareStatus(-2);
        bleWrapper.disconnect(bleWrapper.gatt);
    }

    final void showKeyEntryDialog(final String deviceId) {
        // Built for the given lock id; the Done, Scan QR and Cancel buttons are its only ways out,
        // since the dialog cannot be cancelled.
        AlertDialog.Builder userDialog = new AlertDialog.Builder(this);
        View scanForm = getLayoutInflater().inflate(R.layout.key_entry_dialog, null);
        userDialog.setView(scanForm); // Adds the user interface to the dialog
        final EditText keyInput = (EditText) scanForm.findViewById(R.id.key_entry);
        // Keys are limited to 10 characters as typed.
        keyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        userDialog.setTitle(getString(R.string.your_key));
        userDialog.setMessage(getString(R.string.enter_your_key));
        userDialog.setCancelable(false);
        userDialog.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The typed key goes to the server as APPLY_KEY; its reply is handled in
                // handleMessage.
                sendEnteredKey(keyInput.getText().toString());
            }
        });
        userDialog.setNeutralButton(getString(R.string.scan_qr), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // BLE is dropped before scanning. The scan result comes back through
                // onActivityResult, which sets keyScanned and sends the key.
                BleWrapper ble = bleWrapper;
                // Scan QR instead
                if (ble.gatt != null) {
                    // The link is dropped before the scanner opens.
                    ble.disconnect(ble.gatt);
                }
                // The scanner only looks for QR codes, with a locked orientation and no beep.
                IntentIntegrator integrator = new IntentIntegrator(DevicesActivity.this);
                String msg = getString(R.string.scan_qr);
                if (msg != null) {
                    integrator.setPrompt(msg);
                }
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });


        userDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling removes the lock's row, since a lock without a key cannot be used.
                deleteDevice(deviceId);
            }
        });
        // The check comes after building, so a second call while a dialog is showing discards its
        // builder.
        if (keyDialog != null && keyDialog.isShowing()) {
            return;
        }
        keyDialog = userDialog.create();
        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) {
            keyDialog.show();
        }
    }


    /**
     * Opened by the getstarted_video drawer item through openUrl.
     */
    private final static String videoUrl = "https://youtu.be/VIDEO_ID_1";

    private void openUrl(String url) {
        // Any app that can view the address opens it.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(webIntent);
    }

    @Override
    public void openUkk() {
        // Opened by the faq drawer item.
        String ukkUrl = "https://lockmaker.example/ukk/";
        openUrl(ukkUrl);
    }

    @Override
    public final void onInstallGuideClicked() {
        // Started with request code 10; a result code of 10 from it continues the add-lock flow in
        // onActivityResult.
        Intent intent = new Intent(this, InstallGuideActivity.class);
        startActivityForResult(intent, 10);
    }

    @Override
    public final void removeDevice(final String deviceId) {
        // Asks before removing; the dialog cannot be dismissed by back, and confirming calls
        // deleteDevice, which also drops the link.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_lock))
                .setMessage(getString(R.string.delete_lock_confirm))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false) // So we cannot avoid the action
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<DeviceEntry> locks = lockDatabase.getAllLocks();
                        if (locks.size() > 0) {
                            if (locks.get(0).deviceAvailable == 2) {
                                disconnectActive();
                            }
                        }
                        deleteDevice(deviceId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void startInstallVideo() {
        String id = "VIDEO_ID_2";
        // Tries the YouTube app scheme first and falls back to the web page when no app handles
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent intentContinue = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(intentContinue);
        }
    }

    /**
     * Shared state: the notifier from setupFragments, the main-thread handler, the lock table, and
     * the app-wide BLE and server clients, all set in onCreate or setupFragments before use.
     */
    ChangeNotifier stateMonitor;
    Handler handler;
    LockDatabase lockDatabase;
    BleWrapper bleWrapper;
    SmartLockClient serverRequester;
    private SharedPreferences prefs;

    /**
     * Reposts itself every second while timerRunning is set. For example, started at uptime 5000
     * ms and run at 17500 ms with baseElapsed 0, connectionTime is 12500 and the count becomes 12
     * seconds.
     */
    public Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // The task reposts itself every second while timerRunning is set.
            if (timerRunning) {

                // A connection has been established
                connectionElapsed = SystemClock.uptimeMillis() - connectStartTime;
                // Add the threads running time to the base time
                connectionTime = baseElapsed + connectionElapsed;

                // Check if we are busy or connected for our timers
                if (bleWrapper.state == BleWrapper.ConnectionState.BUSY) {
                    busySeconds = (int) (connectionTime / 1000);
                } else {
                    readySeconds = (int) (connectionTime / 1000);
                }

                // Set the time again
                handler.postDelayed(this, 1000);
            }
        }

    };

    private void startConnectionTimer() {
        // The first run is posted at once; later runs repost themselves.
        timerRunning = true;
        connectStartTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerTask, 0);
    }

    /**
     * Connects to the lock stored as default lock
     */
    private void connectCurrentDevice() {
        // Connects to the lock stored as "default_lock": returns when no lock is stored, only
        // shows a lock the server removed, and otherwise updates the view and starts a scan or
        // connection.
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        String defaultLock = prefs.contains("default_lock") ? prefs.getString("default_lock", "") : "";
        List<DeviceEntry> defaultLocks = lockDatabase.getLocksByAddress(defaultLock);
        // This checks all locks, not the default lock's rows; the first row found for the default
        // address is used below.
        if (locks.size() == 0) {
            return;
        }
        DeviceEntry entry = defaultLocks.get(0);
        String address = entry.address;
        currentDeviceId = entry.deviceId;
        // Any current link is dropped before a new one starts.
        disconnectActive();
        if (entry.confState.equals("deleted")) {
            if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
                lockControlFragment.updateView(null, entry.deviceId);
            }
            return;
        }
        if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
            lockControlFragment.hideBatteryIcon();
        }
        if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
            lockControlFragment.updateView(null, entry.deviceId);
        }
        currentAddress = address;
        // A new connection starts only from DISCONNECTED or BUSY.
        if (bleWrapper.state == BleWrapper.ConnectionState.DISCONNECTED || bleWrapper.state == BleWrapper.ConnectionState.BUSY) {
            startConnectionTimer();
            // readPending is set exactly when the row has no device id yet.
            if (currentDeviceId.equals("")) {
                bleWrapper.readPending = true;
            } else {
                bleWrapper.readPending = false;
            }
            Bugfender.d("DevicesActivity", "connection address on currentDeviceChanged" + address);
            connected = false;
            String clientId = lockDatabase.getClientId(address);
            // The connect log is queued only when a client id is stored; it has no server
            // endpoint, so SPARE sends nothing.
            if (!clientId.isEmpty()) {
                // Queued only for a lock with credentials.
                serverRequester.enqueueRequest(SmartLockClient.RequestType.SPARE, clientId, this);
            }
            // deviceAvailable 2, set by onAway, leads to a scan for the address; any other
            // value connects directly.
            if (entry.deviceAvailable == 2) {
                // Both paths need the checks to pass; otherwise the prompt result decides what
                // happens next.
                if (checkBluetoothAndLocation()) {
                    bleWrapper.startScanForAddress(address);
                }
            } else if (checkBluetoothAndLocation()) {
                bleWrapper.connect(address);
            }
        }
    }

    /**
     * Returns the device id of the first row with this address and a non-empty id, or null when
     * none has one.
     */
    private String getDeviceIdForAddress(String address) {
        List<DeviceEntry> locks = lockDatabase.getAllLocks();
        for (int i = 0; i < locks.size(); i++) {
            DeviceEntry deviceEntry = locks.get(i);
            if (deviceEntry.address.equals(address)) {
                if (!deviceEntry.deviceId.equals("")) {
                    return deviceEntry.deviceId;
                }
            }
        }
        return null;
    }

    private void updateClientIdCode(String clientId, String clientKey) {
        // The credentials are written only when the database exists, a row matches the BLE address
        // and that row has no client id; the row is then marked 'done'.
        if (LockDatabase.isDatabaseAvailable(getApplicationContext())) {
            List<DeviceEntry> locks = lockDatabase.getLocksByAddress(bleWrapper.deviceAddress);
            if (locks.size() > 0) {
                DeviceEntry lock = locks.get(0);
                if (lock.address.equals(bleWrapper.deviceAddress)) {
                    if (lock.clientId.equals("")) {
                        String address = bleWrapper.deviceAddress;
                        SQLiteDatabase database = lockDatabase.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("clientId", clientId);
                        values.put("clientKey", clientKey);
                        values.put("confState", "done");
                        database.update("tbl_lock", values, "address = ?", new String[]{address});
                    }
                }
            }
        }
    }

    private void handleMissingClientId() {
        // Request access from the server again
        Bugfender.d("DevicesActivity", "Request access when handleMissingClientId");
        // An empty device id sends nothing, so the lock stays without credentials until its id is
        // read.
        String deviceId = lockDatabase.getDeviceId(bleWrapper.deviceAddress);
        Bugfender.d("DevicesActivity", "client id in handleMissingClientId" + deviceId);
        if (!deviceId.equals("")) {
            serverRequester.enqueueRequest(SmartLockClient.RequestType.ACCESS, deviceId, this);
        }
    }

    private void sendLockName(String name) {
        // The payload is the device id directly followed by the new name; the reply runs
        // updateConfInfo.
        String deviceId = lockDatabase.getDeviceId(bleWrapper.deviceAddress);
        serverRequester.enqueueRequest(SmartLockClient.RequestType.SET_LOCK_NAME, deviceId + name, this);
    }

    private void saveLockName(String name) {
        // The row is only written when the first row for the BLE address has that address; the
        // view and the drawer are updated in every case.
        if (LockDatabase.isDatabaseAvailable(getApplicationContext())
                && lockDatabase.getLocksByAddress(bleWrapper.deviceAddress).get(0).address.equals(bleWrapper.deviceAddress)) {
            String address = bleWrapper.deviceAddress;
            SQLiteDatabase database = lockDatabase.getWritableDatabase();
            database.beginTransaction();
            database.execSQL("update tbl_lock set name = ?  Where address=?", new Object[]{name, address});
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
        }
        if (lockControlFragment != null && lockControlFragment instanceof DeviceFragment) {
            lockControlFragment.setDeviceName(name, null);
        }
        refreshDeviceMenu();
    }

}
