package fi.ralvarel.oviku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.LockServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens as a person would, from a line of steps separated by ';':
 * click:ID, long:ID, text:ID=VALUE, tap:TEXT (a view or list row showing TEXT), button:positive|negative|neutral
 * (of the top dialog), menu:ID (a drawer item; a stored lock by its name), home, back, wait:MS, shot:NAME, scan:TEXT (the camera's answer
 * to the QR scan), result:CODE (answers the last activity started for a result), pick:ID=POSITION (a spinner, or a pager's page),
 * open (drives the activity last started for a result until it finishes, then hands its result back),
 * drop (the lock's radio link drops, as when it goes out of range; drop:STATUS with that GATT status),
 * bluetooth:on|off (the phone's Bluetooth is switched), resume (the app is left and comes back:
 * pause, resume), scroll:ID (a list scrolled down by its height), revoke:DEVICEID (the lock's owner takes back,
 * at the lock server, the keys phones hold for that lock).
 * Screens are saved as PNG files under target/screens.
 */
final class Driver {
    Activity activity;
    /** The lock server stand-in the app talks to (for revoke). */
    LockServer server;
    private int shots;
    /** While {@code open} drives a started activity: the one that started it, and its request. */
    private Activity parent;
    private ShadowActivity.IntentForResult opened;

    Driver(Activity activity) {
        this.activity = activity;
    }

    /** Launches DevicesActivity on a phone set up by PhoneHost, the app's client pointed at the server. */
    static Driver launch(LockServer server) {
        App app = (App) PhoneHost.setUp();
        app.apiClient.baseUrl = server.baseUrl();
        Driver driver = new Driver(Robolectric.setupActivity(DevicesActivity.class));
        driver.server = server;
        driver.waitFor(300);
        return driver;
    }

    /** Adds the lock stand-in from the empty screen and pairs it with its printed key. */
    Driver pair(String shortAddress, String key) {
        return run("click:buttonAddLock;wait:1500;tap:" + shortAddress + ";wait:1500;text:key_entry=" + key
                + ";button:positive;wait:3000");
    }

    Driver run(String steps) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            System.out.println("step " + step);
            switch (verb) {
                case "click": view(arg).performClick(); break;
                case "long": view(arg).performLongClick(); break;
                case "text": ((TextView) view(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
                case "pick": pick(view(arg.substring(0, arg.indexOf('='))), Integer.parseInt(arg.substring(arg.indexOf('=') + 1))); break;
                case "tap": tap(arg); break;
                case "button": button(arg); break;
                case "menu": menu(arg); break;
                case "home": shadowOf(activity).clickMenuItem(android.R.id.home); slide(); break;
                case "back": if (dialog() != null) dialog().onBackPressed(); else activity.onBackPressed(); break;
                case "wait": waitFor(Long.parseLong(arg)); break;
                case "shot": shot(arg); break;
                case "scan": answer(-1, new Intent().putExtra("SCAN_RESULT", arg)); break;
                case "result": answer(Integer.parseInt(arg), new Intent()); break;
                case "drop": drop(arg.isEmpty() ? 8 : Integer.parseInt(arg)); break;
                case "bluetooth": bluetooth(arg.equals("on")); break;
                case "open": open(); break;
                case "resume": ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
                    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                            ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "resume"));
                    break;
                case "scroll": view(arg).scrollBy(0, view(arg).getHeight()); break;
                case "revoke": server.takeBackKeys(arg); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            waitFor(0);
            if (drawerShown()) {
                slide();
            }
            if (parent != null && activity.isFinishing()) {
                close();
            }
        }
        return this;
    }

    /** Lets real threads (HTTP, BLE) work and runs the main looper's due and delayed tasks. */
    void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(millis == 0 ? 0 : 50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", "oviku.smartlock");
        return id != 0 ? id : activity.getResources().getIdentifier(name, "string", "oviku.smartlock");
    }

    /** The dialog on top, or null when the activity is on top. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    View view(String name) {
        View view = shown(root(), id(name));
        view = view != null ? view : root().findViewById(id(name));
        if (view == null) {
            throw new AssertionError("no view " + name + " on screen");
        }
        return view;
    }

    /** The shown view with this id (a pager holds the pages beside the shown one too). */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every TextView on top whose text contains the given text. */
    List<TextView> texts(String text) {
        List<TextView> found = new ArrayList<>();
        collect(root(), text, found);
        return found;
    }

    private void collect(View view, String text, List<TextView> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    String screenText() {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts("")) {
            all.append(view.getText()).append('\n');
        }
        return all.toString();
    }

    /** Chooses a spinner's or list's entry, or swipes a pager to the page. */
    private void pick(View view, int position) {
        if (view instanceof ViewPager) {
            ((ViewPager) view).setCurrentItem(position, false);
            return;
        }
        // Heard once, after layout, as a person's choice is (Robolectric's spinner would also tell it at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((AdapterView<?>) view).setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Chooses a drawer item by its id name or, for a stored lock, by its title. */
    private void menu(String name) {
        Menu menu = ((NavigationView) activity.findViewById(id("left_drawer"))).getMenu();
        int item = id(name);
        for (int i = 0; item == 0 && i < menu.size(); i++) {
            item = menu.getItem(i).getTitle().toString().equals(name) ? menu.getItem(i).getItemId() : 0;
        }
        menu.performIdentifierAction(item, 0);
    }

    private void tap(String text) {
        List<TextView> found = texts(text);
        if (found.isEmpty()) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screenText());
        }
        View view = found.get(0);
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.isClickable()) {
                view.performClick();
                return;
            }
            view = parent;
        }
        found.get(0).performClick();
    }

    private void button(String which) {
        Dialog dialog = dialog();
        int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        Button view = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        view.performClick();
    }

    /** The started activity covered this one: it pauses, takes the result, then resumes. */
    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "result"));
    }

    /** Draws frames until the drawer stops: a drawer slides only while drawn (DrawerLayout.computeScroll). */
    private void slide() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View drawer = activity.findViewById(id("left_drawer"));
        for (int i = 0, still = 0; i < 60 && still < 2; i++) {
            int left = drawer.getLeft();
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
            still = drawer.getLeft() == left ? still + 1 : 0;
        }
    }

    /** Whether the drawer shows, open or on its way (then it has to be drawn to move). */
    private boolean drawerShown() {
        View drawer = activity.findViewById(id("left_drawer"));
        return drawer != null && ((DrawerLayout) drawer.getParent()).isDrawerVisible(drawer);
    }

    /** Drives the activity last started for a result, which covers this one. */
    private void open() {
        opened = shadowOf(activity).getNextStartedActivityForResult();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        parent = activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(opened.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), opened.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The driven activity finished: its result goes back to the one that started it, which resumes. */
    private void close() {
        shadowOf(parent).receiveResult(opened.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, parent, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "result"));
        activity = parent;
        parent = null;
        waitFor(0);
    }

    /** The phone's Bluetooth switched, on a phone that does not scan for BLE while it is off. */
    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The GATT reports a disconnection: status 8 by default (the link's supervision timeout). */
    private void drop(int status) {
        BluetoothGatt gatt = ((App) activity.getApplication()).bleManager.gatt;
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Saves the activity and, when one is open, the top dialog as PNG files. */
    void shot(String name) {
        shots++;
        save(activity.getWindow().getDecorView(), String.format("%02d-%s", shots, name));
        Dialog dialog = dialog();
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), String.format("%02d-%s-dialog", shots, name));
        }
    }

    private void save(View view, String name) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("saved " + file.getPath());
    }
}
