/*
 * Shows one lock and relays the user's actions to the host activity. On creation it reads the
 * default lock address from preferences, loads that lock's entry from LockDatabase, and shows its
 * name, the lock circle or the panel for a deleted permission. The host then reports connection
 * changes through onConnectionStateChanged and lock states through setLockState; these drive the
 * LockButton and, for the listed device ids, a three-button open/close/secure panel. Taps and menu
 * choices leave as command strings or calls on DeviceListener. In demo mode a Handler loop sends
 * OPEN every 30 s and counts a round each time an open report arrived in between.
 */
package fi.ralvarel.oviku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oviku.smartlock.R;

public final class DeviceFragment extends android.support.v4.app.Fragment implements View.OnClickListener, BottomDialog.OnMenuItemListener {

    /**
     * Device ids that get the open/close/secure panel instead of the lock circle;
     * updateBellaButtons compares them exactly against the first entry's deviceId.
     */
    private static final String[] bellaModelIds = new String[] { "00000C7C7A", "00000C7C85", "00000C7C7D"};
    /**
     * Confirmed demo rounds since the last start; demoFailed saves this count to preferences.
     */
    private int demoRounds = 0;
    /**
     * Demo ticks in a row without an open report; a confirmed round and a new demo start both
     * reset it to 0.
     */
    private int failedAttempts = 0;

    ImageView batteryIcon;

    private ImageView contextMenuButton;
    private Button removeDeviceButton;

    private TextView demoRoundsText;
    private TextView demoStatusText;

    private View bellaButtons;

    SharedPreferences prefs;
    /**
     * Starts empty so the size checks below work before anything is loaded; only element 0 is ever
     * shown.
     */
    private List<DeviceEntry> lockList = new ArrayList<>();
    private LockButton lockButton;

    private DeviceListener listener;
    private Context context;
    private LockDatabase database;
    /**
     * Last state passed to updateBellaButtons once the view existed; it is written only there.
     */
    private String buttonState;

    /**
     * Set by setLockState("open") and cleared by demoRunnable each time it counts a round.
     */
    private boolean demoOpened = false;

    public DeviceFragment(){}

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement DeviceListener; if it does not, this cast throws
        // ClassCastException at attach time.
        this.listener = (DeviceListener) context;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Drops a queued demo tick so none fires while the fragment is paused.
        handler.removeCallbacks(demoRunnable);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device, container, false);
        lockButton = (LockButton) root.findViewById(R.id.lockButton);
        lockButton.setLockCircleListener(this.lockCircleListener);

        root.findViewById(R.id.remove_device_btn).setOnClickListener(this);
        removeDeviceButton = (Button) root.findViewById(R.id.remove_device_btn);

        batteryIcon = (ImageView) root.findViewById(R.id.battery_state);
        // Same preferences file that the default lock address is read from further down.
        prefs = getActivity().getApplicationContext().getSharedPreferences("BellaPrefs", Context.MODE_PRIVATE);
        // Used for the first lookup by address; updateView creates a new helper each time it runs.
        database = new LockDatabase(getActivity().getApplicationContext());

        bellaButtons = root.findViewById(R.id.bella_buttons);
        root.findViewById(R.id.bella_open).setOnClickListener(this);
        root.findViewById(R.id.bella_close).setOnClickListener(this);
        root.findViewById(R.id.bella_secure).setOnClickListener(this);
        root.findViewById(R.id.arrow_left).setOnClickListener(this);
        root.findViewById(R.id.arrow_right).setOnClickListener(this);

        this.removeDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The tag is set only in updateView, for a lock whose confState is "deleted".
                DeviceEntry entry = (DeviceEntry) removeDeviceButton.getTag();
                listener.removeDevice(entry.deviceId);
                removeDeviceButton.getTag();
            }
        });

        this.contextMenuButton = (ImageView) root.findViewById(R.id.context_menu);
        this.contextMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                BottomDialog dialog = new BottomDialog();
                Bundle data = new Bundle();
                data.putString("type", "device_menu");
                // The tag is the lockList stored by updateView. Without it the dialog opens with
                // no "data" entry.
                if (contextMenuButton.getTag() != null) {
                    List<DeviceEntry> list = (List<DeviceEntry>) contextMenuButton.getTag();

                    if (list.size() > 0) {
                        DeviceEntry entry = list.get(0);
                        data.putString("data", entry.deviceId);
                    }
                }
                dialog.setArguments(data);
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });

        // The demo text views are bound only when the demoMode resource is true; otherwise they
        // stay null.
        if (getResources().getBoolean(R.bool.demoMode)) {
            root.findViewById(R.id.demoModeInfo).setVisibility(View.VISIBLE);
            demoRoundsText = (TextView) root.findViewById(R.id.demoModeRounds);
            demoStatusText = (TextView) root.findViewById(R.id.demoModeStatus);
        }
        // An empty string means no default lock: nothing is looked up and the layout keeps its
        // defaults.
        String lockId = "";

        if(this.prefs.contains("default_lock")) {
            lockId = prefs.getString("default_lock", "");
        }

        if(!lockId.equals("")) {
            // Looked up by address here; updateView then reloads the list by the first entry's
            // deviceId.
            lockList = this.database.getLocksByAddress(lockId);
        }

        if (lockList.size() > 0) {
            // Passes root because getView() still returns null while onCreateView is running.
            updateView(root, lockList.get(0).deviceId);
        }
        return root;
    }

    final void updateView(View container, String deviceId) {
        // getView() takes precedence over the passed container. With neither available nothing is updated.
        if (getView() != null) {
            container = getView();
        } else if (container == null) {
            return;
        }

        this.database = new LockDatabase(getActivity().getApplicationContext());
        getActivity().getApplicationContext().getSharedPreferences("BellaPrefs", Context.MODE_PRIVATE);

        // Loads only when the database resource flag is on and the database file opens read-only;
        // otherwise lockList and the view keep their current state.
        if(getResources().getBoolean(R.bool.database) && LockDatabase.isDatabaseAvailable(getActivity().getApplicationContext())) {
                this.lockList = this.database.getLocksByDeviceId(deviceId);

                if (this.lockList.size() > 0) {
                    DeviceEntry lockItem = this.lockList.get(0);
                    // A lock configured at least once (lockConfTime not 0) whose deviceAvailable
                    // is not 1 (the column defaults to 2) is shown as away before anything else
                    // happens.
                    if (lockItem.lockConfTime != 0 && lockItem.deviceAvailable != 1 ) {
                        onConnectionStateChanged(BleWrapper.ConnectionState.AWAY);
                    }

                    setDeviceName(lockItem.name, container);

                    // The context menu reads the device id from this list when it is tapped.
                    contextMenuButton.setTag(this.lockList);
                    // A deleted permission hides the lock circle, the panel and the menu, leaving
                    // only the remove panel; the entry becomes the remove button's tag for its
                    // click handler.
                    if (lockItem.confState.equals("deleted")) {
                        container.findViewById(R.id.deleted_permission_rl).setVisibility(View.VISIBLE);
                        container.findViewById(R.id.lockButton).setVisibility(View.GONE);
                        container.findViewById(R.id.bella_buttons).setVisibility(View.GONE);
                        container.findViewById(R.id.context_menu).setVisibility(View.GONE);

                        removeDeviceButton.setTag(lockItem);
                    } else {
                        // The three-button panel is not made visible here; updateBellaButtons
                        // decides that from the device id.
                        container.findViewById(R.id.lockButton).setVisibility(View.VISIBLE);
                        container.findViewById(R.id.context_menu).setVisibility(View.VISIBLE);
                        container.findViewById(R.id.deleted_permission_rl).setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    public final void onClick(View v) {
        // Each panel button recolours the panel before any reply arrives, then sends its command;
        // the arrow buttons share this listener but have no case here, so they do nothing.
        switch (v.getId()) {
            case R.id.bella_close:
                updateBellaButtons("lock");
                this.listener.sendCommand("LOCK");
                break;
            case R.id.bella_open:
                updateBellaButtons("open");
                this.listener.sendCommand("OPEN");
                break;
            case R.id.bella_secure:
                updateBellaButtons("secureLock");
                this.listener.sendCommand("SECLOCK");
                break;
        }
    }

    final void hideBatteryIcon() {
        batteryIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the battery icon for the lock's reported level, a percentage such as "85": over 60 is
     * full, over 20 half, otherwise low.
     */
    final void showBatteryIcon(String level) {
        // " 85 " trims to 85 and shows the full icon; "20" is not over 20 and shows the low icon.
        // A value that is not a number throws NumberFormatException.
        int percent = Integer.parseInt(level.trim());
        batteryIcon.setImageResource(percent > 60 ? R.drawable.battery_full : percent > 20 ? R.drawable.battery_half : R.drawable.battery_low);
        batteryIcon.setVisibility(View.VISIBLE);
    }

    private void setLoadingState(LockState state) {
        // Connection updates can arrive before onCreateView has bound the button; they are ignored
        // then.
        if(lockButton == null)return;
                // Maps each fragment state onto the LockButton state of the same name, except
                // READY, which becomes CONNECTED.
                switch (state) {
                    case CONNECTING:
                        lockButton.setConnectionState(LockButton.ConnectionState.CONNECTING);
                        break;
                    case BUSY:
                        lockButton.setConnectionState(LockButton.ConnectionState.BUSY);
                        break;
                    case READY:
                        lockButton.setConnectionState(LockButton.ConnectionState.CONNECTED);
                        break;
                    case DISCONNECTED:
                        lockButton.setConnectionState(LockButton.ConnectionState.DISCONNECTED);
                        break;
                    case AWAY:
                        lockButton.setConnectionState(LockButton.ConnectionState.AWAY);
                        break;
                    default:
                }
    }

    public final void setDeviceName(String name, View view) {
        if (view == null) {
            // Falls back to getView() when no view is passed.
            view = getView();
        }

        TextView deviceTitle = (TextView) view.findViewById(R.id.device_name);
        deviceTitle.setText(name);
    }

    public final void onConnectionStateChanged(final BleWrapper.ConnectionState state) {
                // INITIALIZING is shown as connecting. Other BleWrapper states change nothing
                // here; READY is reached only through setLockState.
                if (state == BleWrapper.ConnectionState.CONNECTING || state == BleWrapper.ConnectionState.INITIALIZING) {
                    setLoadingState(LockState.CONNECTING);
                } else if (state == BleWrapper.ConnectionState.BUSY) {
                    setLoadingState(LockState.BUSY);
                } else if (state == BleWrapper.ConnectionState.AWAY) {
                    setLoadingState(LockState.AWAY);
                } else if (state == BleWrapper.ConnectionState.DISCONNECTED) {
                    setLoadingState(LockState.DISCONNECTED);
                    // "none" hides the three-button panel and leaves the lock circle's open or
                    // closed image as it was.
                    setLockState("none");
                }
    }

    /**
     * "open" and "lock" set the circle's image, and "open" also confirms a demo round; any value
     * except "none" then marks the connection READY. lockButton is used unchecked here, so
     * onCreateView must have run before a lock state is reported.
     */
    final void setLockState(String state) {
        updateBellaButtons(state);
        if (state.equals("open")) {
            lockButton.setNewState(LockButton.LockState.STATE_OPEN);
            this.demoOpened = true;
        } else if(state.equals("lock")) {
            lockButton.setNewState(LockButton.LockState.STATE_CLOSED);
        } else if(!state.equals("none")){
            if (state.equals(" ")) {
                setLoadingState(LockState.DISCONNECTED);
            }
        }
        if (!state.equals("none")) {
            setLoadingState(LockState.READY);
        }
    }

    @Override
    public final void onMenuItemSelected(int itemId, Object data, String sharedKey) {
        // Item ids are string resource ids of the menu entries. data is read only for remove_lock,
        // where its string form is the device id.
        switch (itemId) {
            case R.string.remove_lock:
                listener.removeDevice(data.toString());
                return;
            case R.string.event_log:
                listener.showEventLog();
                return;
            case R.string.manage_keys:
                listener.manageKeys();
                return;
            case R.string.change_name:
                listener.changeName();
                return;
            case R.string.check_updates:
                listener.checkUpdates();
                return;
            case R.string.start_demo:
                // Restarts counting and drops a round still pending from an earlier run. The text
                // views exist only when demo mode bound them.
                demoRounds = 0;
                failedAttempts = 0;
                handler.removeCallbacks(demoRunnable);
                // Keeps the screen on for the demo; only demoFailed clears the flag again.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                demoRoundsText.setText(String.valueOf(demoRounds) + " rounds");
                demoStatusText.setTextColor(Color.GREEN);
                demoStatusText.setText(getResources().getString(R.string.demo_ongoing));
                // The first OPEN goes out now; the runnable checks 30 s later whether an open
                // report arrived.
                listener.sendCommand("OPEN");
                handler.postDelayed(demoRunnable, 30000);


                return;
            default:
        }
    }

    /**
     * Created in an instance initializer, so on the thread that builds the fragment; demo ticks
     * run on that thread's looper.
     */
    private final Handler handler;
    {
        this.handler = new Handler();
    }

    /**
     * Taps on the lock circle become OPEN or LOCK commands; a tap while disconnected is passed to
     * the host as onLockLongPress.
     */
    private final LockButton.LockCircleListener lockCircleListener = new LockButton.LockCircleListener() {

        @Override
        public void onLockToggled(boolean isOpenCommand) {
            DeviceFragment.this.listener.sendCommand(isOpenCommand ? "OPEN" : "LOCK");
        }

        @Override
        public void onDisconnectedTap(){
            DeviceFragment.this.listener.onLockLongPress();
        }
    };

    private void updateBellaButtons(String state) {
        boolean isBella = false;
        String modelId = null;

        // The model is taken from the first entry only; an empty deviceId counts as no model.
        if (this.lockList.size() > 0) {
            DeviceEntry entry = this.lockList.get(0);
            if (this.lockList.size() > 0 && !entry.deviceId.equals("")) {
                modelId = entry.deviceId;
            }
        }

        // "none" hides the panel even for a listed device.
        if (!state.equals("none") && modelId != null && Arrays.asList(bellaModelIds).contains(modelId)) {
            isBella = true;
        }

        // Without the views nothing is shown, and buttonState keeps its old value.
        if (this.bellaButtons == null || lockButton == null) {
            return;
        }

        this.bellaButtons.setVisibility(isBella ? View.VISIBLE : View.GONE);

        // The lock circle is hidden for listed devices but never shown again here; updateView
        // makes it visible for locks that are not deleted.
        if(isBella)
        lockButton.setVisibility(View.GONE);

        // Colouring needs the attached view; before that only the panel's visibility changes.
        if(getView() == null)
            return;


        Button btnOpen = (Button) getView().findViewById(R.id.bella_open);
        Button btnClose = (Button) getView().findViewById(R.id.bella_close);
        Button btnSecure = (Button) getView().findViewById(R.id.bella_secure);

        // Stores the last button state string and is reached only once the view exists.
        this.buttonState = state;

        // The button for the current state gets colour, green for open and red for either lock,
        // and the other two get the primary colour; any other state leaves all colours as they
        // were.
        if (state.equals("open")) {
            btnOpen.setBackgroundColor(getResources().getColor(R.color.colorOvikuGreen));
            btnClose.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnSecure.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else if (state.equals("lock")) {
            btnOpen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnClose.setBackgroundColor(getResources().getColor(R.color.colorOvikuRed));
            btnSecure.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else if (state.equals("secureLock")) {
            btnOpen.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnClose.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            btnSecure.setBackgroundColor(getResources().getColor(R.color.colorOvikuRed));
        }
    }

    // Demo loop: sends an open command every 30 s and gives up after repeated missing confirmations.
    private Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            // An open report arrived in the last 30 s, so the round counts, the failure count
            // resets and the next OPEN goes out.
            if (DeviceFragment.this.demoOpened) {
                DeviceFragment.this.failedAttempts = 0;
                DeviceFragment.this.demoOpened = false;
                demoRounds++;
                demoRoundsText.setText(String.valueOf(demoRounds) + " rounds");
                DeviceFragment.this.listener.sendCommand("OPEN");
                DeviceFragment.this.handler.postDelayed(demoRunnable, 30000);
                return;
            }

            // Checked before incrementing, so ticks with counts 0 to 3 retry and the tick with
            // count 4 stops the demo: the fifth unconfirmed tick in a row fails.
            if (failedAttempts > 3) {
                demoFailed("Wrong lock state");
                return;
            }

            // No confirmation: resends OPEN and waits another 30 s.
            failedAttempts++;
            DeviceFragment.this.listener.sendCommand("OPEN");
            DeviceFragment.this.handler.postDelayed(demoRunnable, 30000);
        }
    };

    private void demoFailed(String message) {
        
        // Saves the round count in the activity's own preferences, not in BellaPrefs; commit
        // writes it before the status text changes.
        SharedPreferences preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("DemoRounds", demoRounds);
        editor.commit();

        demoStatusText.setTextColor(Color.RED);
        String statusMsg = getResources().getString(R.string.demo_failed) + ": " + message;
        demoStatusText.setText(statusMsg);
        // Removes any queued tick so the loop stops here.
        handler.removeCallbacks(demoRunnable);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Connection states on the fragment side; setLoadingState turns each into a LockButton state.
     */
    public enum LockState {
        DISCONNECTED,
        BUSY,
        CONNECTING,
        READY,
        AWAY
    }

    /**
     * Implemented by the host activity; user actions leave the fragment through it. sendCommand
     * receives "OPEN", "LOCK" or "SECLOCK" from this class.
     */
    public interface DeviceListener {
        public void removeDevice(String deviceId);
        public void sendCommand(String command);
        public void showEventLog();
        public void changeName();
        public void checkUpdates();
        public void onLockLongPress();
        public void manageKeys();
    }
}
