// Stand-in for the remote log service behind the SDK's RemoteLogStore (a server that can't be had): HTTP on loopback, keeps sessions, logs, typed messages and key-values in memory and hands them back.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes POST session (answers {"id": n}), log/batch ({"sessionId", "logs": [...]}, each log kept
 * with its sessionId), message and device/keyvalue; GET sessions, logs, messages and keyvalues
 * answer a JSON array of what was kept.
 */
public final class LogServer {
    private final HttpServer server;
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> keyValues = new ArrayList<>();
    /** When not 0, every POST is answered with this status and nothing is kept. */
    private int failStatus;

    private LogServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes any free port.
     */
    public static LogServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LogServer logServer = new LogServer(http);
        http.createContext("/", logServer::handle);
        http.start();
        return logServer;
    }

    public static void main(String[] args) throws IOException {
        LogServer logServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("Log server on http://127.0.0.1:" + logServer.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers every later POST with status (0 serves normally again).
     */
    public synchronized void failWith(int status) {
        failStatus = status;
    }

    public synchronized List<JSONObject> sessions() {
        return new ArrayList<>(sessions);
    }

    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<JSONObject> keyValues() {
        return new ArrayList<>(keyValues);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                List<JSONObject> kept = "/sessions".equals(path) ? sessions : "/logs".equals(path) ? logs
                        : "/messages".equals(path) ? messages : "/keyvalues".equals(path) ? keyValues : null;
                if (kept == null) {
                    status = 404;
                    reply = "{\"error\":\"not found\"}";
                } else {
                    reply = new JSONArray(kept).toString();
                }
            } else if (failStatus != 0) {
                status = failStatus;
                reply = "{\"error\":\"failing on purpose\"}";
            } else {
                JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                reply = "{}";
                switch (path) {
                    case "/session":
                        body.put("id", sessions.size() + 1);
                        sessions.add(body);
                        reply = new JSONObject().put("id", sessions.size()).toString();
                        break;
                    case "/log/batch":
                        JSONArray batch = body.getJSONArray("logs");
                        for (int i = 0; i < batch.length(); i++) {
                            logs.add(batch.getJSONObject(i).put("sessionId", body.getLong("sessionId")));
                        }
                        break;
                    case "/message":
                        messages.add(body);
                        break;
                    case "/device/keyvalue":
                        keyValues.add(body);
                        break;
                    default:
                        status = 404;
                        reply = "{\"error\":\"not found\"}";
                }
            }
        } catch (JSONException ex) {
            status = 400;
            reply = "{\"error\":\"bad JSON\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
