package com.bugfender.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bugfender.sdk.internal.core.common.exceptions.RecoverableException;
import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.keyvalue.KeyValueStore;
import com.bugfender.sdk.internal.core.model.DeviceInfo;
import com.bugfender.sdk.internal.core.model.KeyValue;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.RemoteLogStore;
import com.bugfender.sdk.internal.core.network.serialization.json.JsonSerializers;
import com.bugfender.sdk.internal.core.storage.CacheManager;
import com.bugfender.sdk.internal.core.tasks.jobs.TaskResult;
import com.bugfender.sdk.internal.core.tasks.jobs.helpers.KeyValueSender;
import com.bugfender.sdk.internal.tasks.keyvalue.KeyValueSaveTask;
import com.bugfender.sdk.internal.tasks.keyvalue.TypedValueTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogCountTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogSaveTask;
import com.bugfender.sdk.internal.tasks.oldsession.LogSendTask;
import com.bugfender.sdk.internal.tasks.oldsession.OldSessionsTask;
import com.bugfender.sdk.internal.tasks.session.SessionLoadTask;
import com.bugfender.sdk.internal.tasks.session.SessionSaveTask;
import com.bugfender.sdk.internal.tasks.session.SessionSendTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import stubs.LogServer;

/**
 * The SDK's jobs (logs, sessions, key-values) against the log server stand-in, then
 * the rules its tasks rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BugfenderTest {
    private LogServer server;
    private RemoteLogStore remote;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = LogServer.start(0);
        remote = new RemoteLogStore("http://127.0.0.1:" + server.port() + "/");
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-sessions");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsAreStoredSanitizedCountedAndSent() throws Exception {
        Bugfender.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port() + "/");
        Bugfender.d("Door", "opened\u0007");
        for (int i = 0; i < 100 && server.logs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("opened\uFFFD", server.logs().get(0).getString("text"));
        assertEquals("Door", server.logs().get(0).getString("tag"));

        CacheManager cache = new CacheManager(folder);
        new LogSendTask(cache, log("one\u0000")).call();
        new LogSendTask(cache, log("two")).call();
        assertEquals(2, new LogCountTask(cache).call());
        assertEquals("one\uFFFD", cache.getLogStore().readAll().items.get(0).text);
        assertTrue(result(new LogSaveTask(cache, remote)).success);
        assertEquals(0, new LogCountTask(cache).call());
        assertEquals("two", server.logs().get(2).getString("text"));
        assertEquals(cache.getCurrentSession().serverId, server.logs().get(2).getLong("sessionId"));
    }

    @Test
    public void typedMessagesAndOldSessionsAreSent() throws Exception {
        CacheManager earlier = new CacheManager(folder);
        new LogSendTask(earlier, log("left over")).call();
        new SessionSendTask(earlier, message("earlier issue")).call();
        earlier.getSessionKeyValueStore(earlier.getCurrentSession()).add(
                JsonSerializers.KeyValueSerializer.INSTANCE.serialize("dev", "app", new KeyValue<>("model", "3")));

        CacheManager cache = new CacheManager(folder);
        new SessionSendTask(cache, message("bell\u0001")).call();
        assertEquals(1, new SessionLoadTask(cache).call());
        assertEquals("bell\uFFFD", cache.getTypedMessageStore().readAll().items.get(0).text);
        assertTrue(result(new SessionSaveTask(cache, remote, "app-key")).success);
        assertEquals(0, new SessionLoadTask(cache).call());
        JSONObject sent = server.messages().get(0);
        assertEquals("bell\uFFFD", sent.getString("text"));
        assertEquals("app-key", sent.getString("origin"));
        assertEquals(cache.getCurrentSession().serverId, sent.getLong("sessionId"));

        assertTrue(result(new OldSessionsTask(remote, cache, "app-key", new KeyValueSender(remote))).success);
        assertEquals(2, server.sessions().size());
        assertEquals("earlier issue", server.messages().get(1).getString("text"));
        assertEquals("left over", server.logs().get(0).getString("text"));
        assertEquals("model", server.keyValues().get(0).getString("key"));
        assertTrue(cache.getOldSessions().isEmpty());
    }

    @Test
    public void keyValuesAreStoredAndUploaded() throws Exception {
        KeyValueStore<String> store = new KeyValueStore<>(
                RuntimeEnvironment.getApplication().getSharedPreferences("kv", Context.MODE_PRIVATE));
        assertEquals(true, new TypedValueTask<>(store, new KeyValue<>("battery", 80)).call());
        // A type without a put method is not stored.
        assertEquals(false, new TypedValueTask<>(store, new KeyValue<>("uptime", 5L)).call());
        assertEquals(Collections.singletonMap("battery", 80), store.getAll());

        assertTrue(result(new KeyValueSaveTask(remote, store, new DeviceInfo("dev", "app"))).success);
        JSONObject sent = server.keyValues().get(0);
        assertEquals("dev", sent.getString("deviceId"));
        assertEquals("app", sent.getString("appId"));
        assertEquals(80, sent.getInt("value"));
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void failedSendKeepsWhatWasNotSent() throws Exception {
        CacheManager cache = new CacheManager(folder);
        new LogSendTask(cache, log("first")).call();
        assertTrue(result(new LogSaveTask(cache, remote)).success);
        server.failWith(503);
        new LogSendTask(cache, log("second")).call();
        new SessionSendTask(cache, message("issue")).call();
        KeyValueStore<String> store = new KeyValueStore<>(
                RuntimeEnvironment.getApplication().getSharedPreferences("kv", Context.MODE_PRIVATE));
        store.putString("lock", "front");

        assertFalse(result(new LogSaveTask(cache, remote)).success);
        assertFalse(result(new SessionSaveTask(cache, remote, "app-key")).success);
        assertFalse(result(new KeyValueSaveTask(remote, store, new DeviceInfo("dev", "app"))).success);
        assertEquals(1, new LogCountTask(cache).call());
        assertEquals(1, new SessionLoadTask(cache).call());
        assertEquals(1, store.getAll().size());

        server.failWith(0);
        assertTrue(result(new LogSaveTask(cache, remote)).success);
        assertEquals("second", server.logs().get(1).getString("text"));
    }

    @Test
    public void recoverableFailuresKeepOldSessionsAndOthersDropThem() throws Exception {
        CacheManager earlier = new CacheManager(folder);
        new LogSendTask(earlier, log("left over")).call();
        CacheManager cache = new CacheManager(folder);
        OldSessionsTask task = new OldSessionsTask(remote, cache, "app-key", new KeyValueSender(remote));

        server.failWith(503);
        task.call();
        assertEquals(1, cache.getOldSessions().size());
        assertTrue(result(new LogSaveTask(cache, remote)).error instanceof RecoverableException);

        server.failWith(400);
        task.call();
        assertTrue(cache.getOldSessions().isEmpty());
        Throwable error = result(new LogSaveTask(cache, remote)).error;
        assertTrue(error instanceof SdkException && !(error instanceof RecoverableException));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RemoteLogStore unreachable = new RemoteLogStore("http://127.0.0.1:" + closedPort + "/");
        assertTrue(result(new LogSaveTask(cache, unreachable)).error instanceof RecoverableException);
        assertTrue(server.logs().isEmpty());
    }

    @Test
    public void tooOldOrEmptySessionsAreDroppedUnsent() throws Exception {
        new CacheManager(folder);
        CacheManager old = new CacheManager(folder);
        new LogSendTask(old, log("stale")).call();
        old.getCurrentSession().startDate = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
        old.updateCurrentSessionId(0);
        CacheManager cache = new CacheManager(folder);

        assertFalse(result(new OldSessionsTask(remote, cache, "app-key", new KeyValueSender(remote))).success);
        assertTrue(cache.getOldSessions().isEmpty());
        assertTrue(server.sessions().isEmpty());
    }

    private static TaskResult<?> result(java.util.concurrent.Callable<?> task) throws Exception {
        return (TaskResult<?>) task.call();
    }

    private static LogEntry log(String text) {
        LogEntry.Builder builder = new LogEntry.Builder();
        builder.text = text;
        builder.tag = "Test";
        return builder.build();
    }

    private static TypedMessage message(String text) {
        TypedMessage.Builder builder = TypedMessage.builder();
        builder.text = text;
        builder.type = "issue";
        return builder.build();
    }
}
