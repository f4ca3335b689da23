/*
 * Drives SmartLockClient's request queue against a LockServer and checks what reaches the server,
 * the Handler callback and the observers. Each test enqueues requests, then pumps Robolectric's
 * main looper until the client reports idle, because answers and failed attempts are delivered
 * there. Replies handed to the callback are collected in replies, and every observer argument in
 * notices. This lets a test assert the exact sequence: 1 when work starts, then 0 once the queue
 * empties with answers, or -1 when it ends without one. Some tests stop, restart or replace the
 * server to force failed attempts.
 */
package fi.ralvarel.oviku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LockServer;

/**
 * The queue rules SmartLockClient rests on, against the lock server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartLockClientTest {
    private Application app;
    private LockServer server;
    private SmartLockClient client;
    private final List<Object> notices = new ArrayList<>();
    private final List<SmartLockClient.Request> replies = new ArrayList<>();
    /**
     * Collects each Request the client hands back as msg.obj, in arrival order; tests read its
     * state and payload.
     */
    private final Handler.Callback callback = msg -> replies.add((SmartLockClient.Request) msg.obj);

    @Before
    public void setUp() throws Exception {
        app = PhoneHost.setUp();
        // Port 0 lets the server take a free port, and baseUrl below reads it back, so tests never
        // clash on a fixed port.
        server = LockServer.start(0, "--lock", "00000C7C7A:Front door:KEY-1234");
        client = new SmartLockClient(app);
        client.baseUrl = server.baseUrl();
        // Records every observer argument in order; tests compare the whole list, so an extra or
        // missing notice fails them.
        client.addObserver((observable, arg) -> notices.add(arg));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets each answer (or failed attempt) reach onPostExecute until the queue is empty. */
    private void drain() throws InterruptedException {
        // Bounded at 1000 rounds of 10 ms, about ten seconds, so a stuck queue fails the assertion
        // below instead of hanging. The sleep gives the network work time to finish before idling
        // runs whatever it posted.
        for (int i = 0; i < 1000 && !client.isIdle(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("queue still busy", client.isIdle());
    }

    @Test
    public void aRequestEqualToAPendingOneIsDropped() throws Exception {
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        client.enqueueRequest(SmartLockClient.RequestType.TIME, "", callback);
        // The duplicate VERSION was rejected on enqueue rather than sent twice, leaving one
        // VERSION and one TIME.
        assertEquals(2, client.requests.size());
        drain();
        assertEquals(1, server.hits("version"));
        assertEquals(1, server.hits("time"));
        assertEquals(2, replies.size());
        assertEquals(Arrays.asList(1, 0), notices);
    }

    @Test
    public void anUnansweredRequestIsRetriedUntilTheServerAnswers() throws Exception {
        int port = server.port();
        server.stop();
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        SmartLockClient.Request request = client.requests.get(0);
        // Waits until the first failed attempt has posted to the main looper, then runs it, so the
        // server comes back only after at least one attempt failed.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Same port, because the client's baseUrl still points there; version 3 identifies this
        // answer.
        server = LockServer.start(port, "--version", "3");
        drain();
        // Fewer than 5 retries left proves at least one retry was spent before the answer came.
        assertTrue(request.retriesLeft < 5);
        assertEquals(1, replies.size());
        assertEquals("3", replies.get(0).payload);
        assertEquals(Arrays.asList(1, 0), notices);
    }

    @Test
    public void afterSixUnansweredAttemptsTheRequestIsDroppedWithMinusOne() throws Exception {
        server.stop();
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        SmartLockClient.Request request = client.requests.get(0);
        drain();
        // No retries left, no reply and -1 to observers: the request was given up, not answered.
        assertEquals(0, request.retriesLeft);
        assertTrue(replies.isEmpty());
        assertEquals(Arrays.asList(1, -1), notices);
    }

    @Test
    public void offlineNothingIsSentAndObserversGetMinusOne() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        // Idle straight after enqueue: with no active network the request is never queued.
        assertTrue(client.isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.hits("version"));
        assertTrue(replies.isEmpty());
        assertEquals(Arrays.asList(-1), notices);
    }

    @Test
    public void errorRepliesAreHandedBackMarked() throws Exception {
        // A client id the server never gave out: registration fails, then so does a call.
        SharedPreferences prefs = app.getSharedPreferences("BellaPrefs", 0);
        prefs.edit().putString("client_id", "zzzzzzzzzz").apply();
        client.enqueueRequest(SmartLockClient.RequestType.REGISTER, "", callback);
        // The secret is stored as soon as REGISTER is enqueued, before any answer; the failed
        // registration removes it again.
        assertTrue(prefs.contains("secret"));
        drain();
        assertFalse(prefs.contains("secret"));
        assertEquals(SmartLockClient.RequestStatus.INVALID_CLIENT, replies.get(0).state);

        client.enqueueRequest(SmartLockClient.RequestType.ACCESS, "00000C7C7A", callback);
        drain();
        assertEquals(SmartLockClient.RequestStatus.ERROR, replies.get(1).state);
        assertEquals("00000C7C7A", replies.get(1).payload);
        // Error answers still end each run with 0, not -1, so they count as answered.
        assertEquals(Arrays.asList(1, 0, 1, 0), notices);
    }

    @Test
    public void aReplyCutShortIsNoAnswer() throws Exception {
        // Status 200 and the start of a chunked body, then the connection ends
        ServerSocket cutting = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (!cutting.isClosed()) {
                try (Socket socket = cutting.accept()) {
                    InputStream in = socket.getInputStream();
                    // Reads the request up to the blank line that ends its headers; end counts how
                    // many of the four characters have matched in a row.
                    for (int end = 0, c; end < 4 && (c = in.read()) >= 0; ) {
                        end = "\r\n\r\n".charAt(end) == c ? end + 1 : 0;
                    }
                    // One six-byte chunk arrives, but the zero-length closing chunk never does, so
                    // the body is unfinished when output is shut down.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n2.0.1\n\r\n".getBytes());
                    socket.shutdownOutput();
                    // Keeps the connection open until the client closes its side.
                    while (in.read() >= 0) {
                        // until the client gives up on the body
                    }
                } catch (IOException e) {
                    // accept fails once cutting is closed after the test, which ends this thread.
                    return;
                }
            }
        });
        serving.start();
        client.baseUrl = "http://127.0.0.1:" + cutting.getLocalPort() + "/";
        client.enqueueRequest(SmartLockClient.RequestType.VERSION, "", callback);
        drain();
        cutting.close();
        assertTrue(replies.isEmpty());
        // The cut reply counts as no answer: retries run out and observers get -1.
        assertEquals(Arrays.asList(1, -1), notices);
    }
}
