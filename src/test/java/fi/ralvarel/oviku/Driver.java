package fi.ralvarel.oviku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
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

/**
 * Drives the app's screens as a person would, from a line of steps separated by ';':
 * click:ID, long:ID, text:ID=VALUE, tap:TEXT (a view or list row showing TEXT), button:positive|negative|neutral
 * (of the top dialog), menu:ID (a drawer item), home, back, wait:MS, shot:NAME, scan:TEXT (the camera's answer
 * to the QR scan), result:CODE (answers the last activity started for a result), pick:ID=POSITION (a spinner).
 * Screens are saved as PNG files under target/screens.
 */
final class Driver {
    final Activity activity;
    private int shots;

    Driver(Activity activity) {
        this.activity = activity;
    }

    /** Launches DevicesActivity on a phone set up by PhoneHost, the app's client pointed at the server. */
    static Driver launch(LockServer server) {
        App app = (App) PhoneHost.setUp();
        app.apiClient.baseUrl = server.baseUrl();
        Driver driver = new Driver(Robolectric.setupActivity(DevicesActivity.class));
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
                case "pick": ((AdapterView<?>) view(arg.substring(0, arg.indexOf('=')))).setSelection(Integer.parseInt(arg.substring(arg.indexOf('=') + 1))); break;
                case "tap": tap(arg); break;
                case "button": button(arg); break;
                case "menu": ((NavigationView) activity.findViewById(id("left_drawer"))).getMenu().performIdentifierAction(id(arg), 0); break;
                case "home": shadowOf(activity).clickMenuItem(android.R.id.home); break;
                case "back": activity.onBackPressed(); break;
                case "wait": waitFor(Long.parseLong(arg)); break;
                case "shot": shot(arg); break;
                case "scan": answer(-1, new Intent().putExtra("SCAN_RESULT", arg)); break;
                case "result": answer(Integer.parseInt(arg), new Intent()); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            waitFor(0);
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
        View view = root().findViewById(id(name));
        if (view == null) {
            throw new AssertionError("no view " + name + " on screen");
        }
        return view;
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

    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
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
