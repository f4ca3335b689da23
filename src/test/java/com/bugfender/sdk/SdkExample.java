/*
 * Drives one pass through the three stages inside a try whose finally stops the server even when a
 * step throws, printing each task's result as it goes. The items, typed and print helpers parse
 * the system properties and format TaskResult outcomes. The first CacheManager's current session
 * is the one that Bugfender.init later treats as old, and the second stage polls that session's
 * folder until it disappears.
 */
package com.bugfender.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.internal.core.keyvalue.KeyValueStore;
import com.bugfender.sdk.internal.core.model.DeviceInfo;
import com.bugfender.sdk.internal.core.model.KeyValue;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;
import com.bugfender.sdk.internal.tasks.keyvalue.KeyValueSaveTask;
import com.bugfender.sdk.internal.tasks.keyvalue.TypedValueTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogCountTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogSendTask;
import com.bugfender.sdk.internal.tasks.session.SessionLoadTask;
import com.bugfender.sdk.internal.tasks.session.SessionSaveTask;
import com.bugfender.sdk.internal.tasks.session.SessionSendTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LogServer;

/**
 * The logging SDK's example, the start of its public tasks. It starts the log server stand-in on
 * loopback and joins the SDK's classes as Bugfender.init does (the cache folder "bugfender"),
 * with a KeyValueStore over the app's preferences. An earlier run stores logs (left unsent),
 * stores and sends typed messages, stores and uploads key-values; then Bugfender.init, the next
 * run, sends what that session left; last, what the log server holds is read back from it.
 * Input: -Dlogs="text;text", -Dmessages="type|title|text;...", -Dvalues="key=value;..." (a whole
 * number is an Integer, a number with a dot a Float, true/false a Boolean, else a String; a key
 * without "=" has a null value).
 * Run: mvn -B -ntp test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false [-Dlogs=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; the URL is then built from the port it
        // actually got.
        LogServer server = LogServer.start(0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        try {
            File folder = new File(context.getCacheDir(), "bugfender");
            CacheManager cache = new CacheManager(folder);
            RemoteLogStore remote = new RemoteLogStore(url);
            KeyValueStore<String> values = new KeyValueStore<>(context.getSharedPreferences("bugfender", Context.MODE_PRIVATE));
            DeviceInfo device = new DeviceInfo("example-device", context.getPackageName());

            System.out.println("1. An earlier run, session " + cache.getCurrentSession().id);
            for (String text : items("logs", "Door opened;Battery low")) {
                LogEntry.Builder builder = new LogEntry.Builder();
                builder.text = text;
                builder.tag = "Example";
                builder.level = Log.DEBUG;
                builder.absoluteTime = builder.date.getTime();
                // Stores the log locally only; no LogSaveTask follows, so these logs remain for
                // the next run to send.
                System.out.println("LogSendTask \"" + text + "\": " + new LogSendTask(cache, builder.build()).call());
            }
            System.out.println("LogCountTask: " + new LogCountTask(cache).call());
            for (String item : items("messages", "issue|Lock jammed|The bolt did not move;feedback|Pairing|Took one try")) {
                // The limit of 3 keeps any further "|" inside the text, and copyOf pads missing
                // parts with null: "issue|Jam" gives title "Jam" and text null.
                String[] parts = Arrays.copyOf(item.split("\\|", 3), 3);
                TypedMessage.Builder builder = TypedMessage.builder();
                builder.type = parts[0];
                builder.title = parts[1];
                builder.text = parts[2];
                System.out.println("SessionSendTask \"" + item + "\": " + new SessionSendTask(cache, builder.build()).call());
            }
            System.out.println("SessionLoadTask: " + new SessionLoadTask(cache).call());
            // Sends the stored typed messages, with the package name as origin.
            print("SessionSaveTask", new SessionSaveTask(cache, remote, context.getPackageName()).call());
            for (String item : items("values", "battery=80;temperature=21.5;locked=true;owner=Anna;firmware")) {
                int equals = item.indexOf('=');
                // indexOf finds the first "=", so "a=b=c" gives the key "a" and the value "b=c".
                Object value = equals < 0 ? null : typed(item.substring(equals + 1));
                KeyValue<Object> keyValue = new KeyValue<>(equals < 0 ? item : item.substring(0, equals), value);
                System.out.println("TypedValueTask " + keyValue.key + "=" + value + " ("
                        + (value == null ? "null" : value.getClass().getSimpleName()) + "): "
                        + new TypedValueTask<>(values, keyValue).call());
            }
            // Uploads the cached values; the next print shows what stayed in the store.
            print("KeyValueSaveTask", new KeyValueSaveTask(remote, values, device).call());
            System.out.println("key-value cache now: " + values.getAll());

            System.out.println("2. The next run: Bugfender.init, whose OldSessionsTask sends session " + cache.getCurrentSession().id);
            Bugfender.init(context, url);
            // The earlier session's folder is named by its id, and its removal shows that init's
            // send of it has finished.
            File earlier = new File(folder, String.valueOf(cache.getCurrentSession().id));
            // At most 100 polls of 100 ms, about 10 seconds; the loop ends as soon as the folder
            // is gone.
            for (int i = 0; i < 100 && earlier.exists(); i++) {
                Thread.sleep(100);
            }
            // true here means the wait ran out before the session was sent.
            System.out.println("session " + cache.getCurrentSession().id + " still in the cache: " + earlier.exists());

            System.out.println("3. The log server holds:");
            for (String path : new String[]{"sessions", "logs", "messages", "keyvalues"}) {
                // Each path answers with a JSON array of what the server received of that kind.
                try (InputStream in = new URL(url + path).openStream()) {
                    JSONArray kept = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    System.out.println(path + ": " + kept.length());
                    for (int i = 0; i < kept.length(); i++) {
                        System.out.println("  " + kept.get(i));
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The ";"-separated items of an option, or of its default when it is not given. */
    private static List<String> items(String option, String defaults) {
        List<String> items = new ArrayList<>();
        // An unset property falls back to the defaults; an option set to "" or ";;" gives no
        // items, since empty pieces are skipped.
        for (String item : System.getProperty(option, defaults).split(";")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    private static Object typed(String text) {
        // Whole numbers become Integer, but digits beyond the int range, such as "3000000000",
        // stay a String.
        if (text.matches("-?\\d+")) {
            try {
                return Integer.valueOf(text);
            } catch (NumberFormatException tooLarge) {
                return text;
            }
        }
        // Matches digits after a dot ("21.5", ".5", "-0.5") or a trailing dot ("7."); exponents
        // such as "1e3" stay a String.
        if (text.matches("-?\\d*\\.\\d+|-?\\d+\\.")) {
            return Float.valueOf(text);
        }
        // The match is case-sensitive: "True" stays a String.
        return text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text) : text;
    }

    private static void print(String task, Object result) {
        // The save tasks' results are cast to TaskResult; a result of another type throws
        // ClassCastException here.
        TaskResult<?> taskResult = (TaskResult<?>) result;
        System.out.println(task + ": " + (taskResult.success ? "sent" : "failed: " + taskResult.error));
    }
}
