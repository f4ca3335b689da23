// A stand-in for the lock maker's HTTP service (the server SmartLockClient talks to): in memory, on loopback.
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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers the paths that SmartLockClient.prepareRequest builds, from what it was sent: client ids
 * and their secrets, locks with their names, conf times, keys and events. The secret registered
 * at {@code register} must come back as the Authorization header on every {@code client/<id>/...}
 * call. Configuration goes through the app's relay as /work/notes/conf-frames.md says.
 * <p>
 * Seed: {@code --lock <deviceId>:<name>:<key>} (repeatable; an empty name means unnamed; the key
 * is the lock's first, admin key), {@code --events <deviceId>:<count>} (that many events by the
 * lock's first key, a minute apart up to now, opens and locks in turn; after its --lock),
 * {@code --version <v>} (default "2"), {@code --port <n>} (main only, default 18080).
 */
public final class LockServer {

    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PAGE = 10;

    /** One key of a lock; once applied it is held by an app client under its own clientId. */
    private static final class Key {
        String code;
        JSONObject fields = new JSONObject();
        long created;
        String holder;
        String clientId;
        String clientKey;
        int sentStamp = -1;
    }

    private static final class Lock {
        String id;
        String name;
        int confTime;
        final List<Key> keys = new ArrayList<>();
        final List<Object[]> events = new ArrayList<>(); // {Long seconds, Key, Boolean action}
    }

    private final HttpServer http;
    private final String version;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean verbose;

    private LockServer(int port, String[] seedArgs) throws IOException {
        String v = "2";
        for (int i = 0; i + 1 < seedArgs.length; i += 2) {
            String value = seedArgs[i + 1];
            if (seedArgs[i].equals("--version")) {
                v = value;
            } else if (seedArgs[i].equals("--lock")) {
                int first = value.indexOf(':');
                int last = value.lastIndexOf(':');
                if (first < 0 || last == first) {
                    throw new IllegalArgumentException("--lock <deviceId>:<name>:<key>, got " + value);
                }
                Lock lock = new Lock();
                lock.id = value.substring(0, first);
                String name = value.substring(first + 1, last);
                lock.name = name.isEmpty() ? null : name;
                lock.confTime = now();
                Key key = new Key();
                key.code = value.substring(last + 1);
                key.created = now();
                put(key.fields, "allowEdit", true);
                lock.keys.add(key);
                locks.put(lock.id, lock);
            } else if (seedArgs[i].equals("--events")) {
                Lock lock = locks.get(value.substring(0, value.indexOf(':')));
                for (int n = Integer.parseInt(value.substring(value.indexOf(':') + 1)); n > 0; n--) {
                    lock.events.add(new Object[]{now() - 60L * n, lock.keys.get(0), n % 2 == 0});
                }
            }
        }
        version = v;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static LockServer start(int port, String... seedArgs) throws IOException {
        return new LockServer(port, seedArgs);
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        LockServer server = start(port, args);
        server.verbose = true;
        System.out.println("LockServer on " + server.baseUrl() + " locks " + server.locks.keySet()
                + " version " + server.version);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for SmartLockClient.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** How many requests reached an endpoint, named as in the path ("access", "register", ...). */
    public synchronized int hits(String endpoint) {
        Integer n = hits.get(endpoint);
        return n == null ? 0 : n;
    }

    /**
     * A copy of one lock's state: {"name", "time", "events" (count), "keys": [key JSON as KEYS
     * lists it plus "clientId"/"clientKey" when applied]}, or null for an unknown lock.
     */
    public synchronized JSONObject lockState(String deviceId) {
        Lock lock = locks.get(deviceId);
        if (lock == null) {
            return null;
        }
        JSONObject state = new JSONObject();
        JSONArray keys = new JSONArray();
        for (Key key : lock.keys) {
            JSONObject k = keyJson(key);
            put(k, "clientId", key.clientId == null ? JSONObject.NULL : key.clientId);
            put(k, "clientKey", key.clientKey == null ? JSONObject.NULL : key.clientKey);
            keys.put(k);
        }
        put(state, "name", lock.name == null ? JSONObject.NULL : lock.name);
        put(state, "time", lock.confTime);
        put(state, "events", lock.events.size());
        put(state, "keys", keys);
        return state;
    }

    /** The lock's owner, elsewhere, deletes every key an app client holds; those clients no longer see the lock. */
    public synchronized void takeBackKeys(String deviceId) {
        locks.get(deviceId).keys.removeIf(k -> k.holder != null);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String body = readBody(exchange.getRequestBody());
            boolean post = exchange.getRequestMethod().equals("POST");
            String endpoint = path.length == 3 && path[0].equals("client") ? path[2] : path[0];
            hits.put(endpoint, hits(endpoint) + 1);
            String[] answer;
            if (path.length == 1) {
                answer = open(endpoint, post);
            } else if (path.length == 3 && path[0].equals("client")) {
                answer = client(path[1], endpoint, post, body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } else {
                answer = new String[]{"404", "no such path"};
            }
            status = Integer.parseInt(answer[0]);
            reply = answer[1];
        } catch (RuntimeException | JSONException e) {
            status = 400;
            reply = "bad request: " + e;
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** generated-client-id, time and version need no secret. */
    private String[] open(String endpoint, boolean post) {
        if (post) {
            return new String[]{"405", "GET only"};
        }
        switch (endpoint) {
            case "generated-client-id":
                String id = newId();
                secrets.put(id, null);
                return ok(id);
            case "time":
                return ok(String.valueOf(System.currentTimeMillis() / 1000));
            case "version":
                return ok(version);
            default:
                return new String[]{"404", "no such path"};
        }
    }

    private String[] client(String id, String endpoint, boolean post, String body, String auth)
            throws JSONException {
        if (!secrets.containsKey(id)) {
            return new String[]{"404", "unknown client"};
        }
        if (post == endpoint.equals("conf_info")) {
            return new String[]{"405", post ? "GET only" : "POST only"};
        }
        if (endpoint.equals("register")) {
            // A retried registration with the same secret is accepted again.
            String secret = secrets.get(id);
            if (secret != null && !secret.equals(body)) {
                return new String[]{"409", "already registered"};
            }
            secrets.put(id, body);
            return ok("OK");
        }
        if (secrets.get(id) == null || !secrets.get(id).equals(auth)) {
            return new String[]{"401", "wrong secret"};
        }
        switch (endpoint) {
            case "access":
                return access(id, body);
            case "apply_key":
                return applyKey(id, body);
            case "cmd":
                return cmd(id, body);
            case "conf_info":
                return ok(confInfo(id).toString());
            case "setlockname":
                return setLockName(id, body);
            case "keys":
            case "loginfo":
            case "getloginfo":
            case "edit_key":
            case "delete_key":
                return withOwnKey(id, endpoint, body);
            default:
                return new String[]{"404", "no such path"};
        }
    }

    /** key_required until the client holds a key of the lock; then one conf frame. */
    private String[] access(String client, String deviceId) throws JSONException {
        Lock lock = locks.get(deviceId);
        if (lock == null) {
            return new String[]{"404", "unknown lock"};
        }
        Key key = heldKey(lock, client);
        JSONObject reply = new JSONObject();
        if (key == null) {
            reply.put("command", "key_required");
            reply.put("lockId", deviceId);
            return ok(reply.toString());
        }
        key.sentStamp = lock.confTime;
        JSONObject frame = new JSONObject();
        frame.put("command", "CONF_SET");
        frame.put("lockId", lock.id);
        frame.put("clientId", key.clientId);
        frame.put("clientKey", key.clientKey);
        frame.put("confStamp", lock.confTime);
        byte[] text = frame.toString().getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(text.length + 15) / 16 * 16];
        System.arraycopy(text, 0, padded, 0, text.length);
        reply.put("command", "update_confs");
        reply.put("data", new JSONArray().put(toHex(padded)));
        return ok(reply.toString());
    }

    /**
     * Body: device id + key code. A free key, or one this client already holds, is applied; any
     * other code is refused with "applied": false (the following ACCESS then asks for a key again).
     */
    private String[] applyKey(String client, String body) throws JSONException {
        Lock lock = lockByPrefix(body);
        Key key = null;
        if (lock != null) {
            String code = body.substring(lock.id.length());
            for (Key k : lock.keys) {
                if (k.code.equals(code) && (k.holder == null || k.holder.equals(client))) {
                    key = k;
                }
            }
        }
        if (key != null && key.holder == null) {
            key.holder = client;
            key.clientId = newId();
            byte[] aes = new byte[16];
            random.nextBytes(aes);
            key.clientKey = toHex(aes);
            lock.confTime = Math.max(now(), lock.confTime + 1);
        }
        return ok(new JSONObject().put("applied", key != null).toString());
    }

    /** Body: device id + hex of what the lock relayed; a matching CONF_SET_RESP gives conf_ready. */
    private String[] cmd(String client, String body) throws JSONException {
        Lock lock = lockByPrefix(body);
        Key key = lock == null ? null : heldKey(lock, client);
        if (key == null) {
            return new String[]{"400", "no configuration for this lock"};
        }
        byte[] data = fromHex(body.substring(lock.id.length()));
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        JSONObject resp = new JSONObject(new String(data, 0, end, StandardCharsets.UTF_8));
        if (!resp.optString("command").equals("CONF_SET_RESP") || !key.clientId.equals(resp.optString("clientId"))
                || resp.optInt("confStamp", -2) != key.sentStamp) {
            return new String[]{"400", "unexpected lock answer"};
        }
        JSONObject reply = new JSONObject();
        reply.put("command", "conf_ready");
        reply.put("clientId", key.clientId);
        reply.put("clientKey", key.clientKey);
        return ok(reply.toString());
    }

    /** {deviceId: {"time", "lockName" (JSON null when unnamed)}} for each lock the client holds a key of. */
    private JSONObject confInfo(String client) throws JSONException {
        JSONObject info = new JSONObject();
        for (Lock lock : locks.values()) {
            if (heldKey(lock, client) != null) {
                JSONObject entry = new JSONObject();
                entry.put("time", lock.confTime);
                entry.put("lockName", lock.name == null ? JSONObject.NULL : lock.name);
                info.put(lock.id, entry);
            }
        }
        return info;
    }

    /** Body: device id + name; needs an allowEdit key; answers conf_info. */
    private String[] setLockName(String client, String body) throws JSONException {
        Lock lock = lockByPrefix(body);
        Key key = lock == null ? null : heldKey(lock, client);
        if (key == null) {
            return new String[]{"404", "no key for this lock"};
        }
        if (!key.fields.optBoolean("allowEdit")) {
            return new String[]{"403", "not an admin key"};
        }
        lock.name = body.substring(lock.id.length());
        return ok(confInfo(client).toString());
    }

    /**
     * keys: body own_key. loginfo: {"own_key","action"}. getloginfo: {"own_key","offset"}.
     * edit_key: key JSON + "own_key". delete_key: own_key (10) + key code, or own_key twice.
     */
    private String[] withOwnKey(String client, String endpoint, String body) throws JSONException {
        JSONObject json = null;
        String ownId;
        if (endpoint.equals("keys")) {
            ownId = body;
        } else if (endpoint.equals("delete_key")) {
            ownId = body.substring(0, Math.min(10, body.length()));
        } else {
            json = new JSONObject(body);
            ownId = json.getString("own_key");
        }
        Lock lock = null;
        Key own = null;
        for (Lock l : locks.values()) {
            for (Key k : l.keys) {
                if (ownId.equals(k.clientId) && client.equals(k.holder)) {
                    lock = l;
                    own = k;
                }
            }
        }
        if (own == null) {
            return new String[]{"404", "unknown own_key"};
        }
        boolean admin = own.fields.optBoolean("allowEdit");
        switch (endpoint) {
            case "loginfo":
                lock.events.add(new Object[]{(long) now(), own, json.getBoolean("action")});
                return ok(new JSONObject().put("own_key", keyJson(own)).toString());
            case "getloginfo":
                return ok(logPage(lock, own, admin, json.optInt("offset")).toString());
            case "edit_key":
                if (!admin) {
                    return new String[]{"403", "not an admin key"};
                }
                return editKey(lock, own, json);
            case "delete_key":
                String target = body.substring(ownId.length());
                if (target.equals(ownId)) {
                    // Removing the lock from a phone gives its key back; the code can be applied again.
                    own.holder = null;
                    own.clientId = null;
                    own.clientKey = null;
                    return ok("{}");
                }
                if (!admin) {
                    return new String[]{"403", "not an admin key"};
                }
                Iterator<Key> it = lock.keys.iterator();
                boolean found = false;
                while (it.hasNext()) {
                    if (it.next().code.equals(target)) {
                        it.remove();
                        found = true;
                    }
                }
                if (!found) {
                    return new String[]{"404", "unknown key"};
                }
                return ok(keysJson(lock, own, true).toString());
            default:
                return ok(keysJson(lock, own, admin).toString());
        }
    }

    /** With "key": that key's fields are replaced by the ones sent; without: a new key is made. */
    private String[] editKey(Lock lock, Key own, JSONObject json) throws JSONException {
        Key target = null;
        if (json.has("key")) {
            for (Key k : lock.keys) {
                if (k.code.equals(json.getString("key"))) {
                    target = k;
                }
            }
            if (target == null) {
                return new String[]{"404", "unknown key"};
            }
        } else {
            target = new Key();
            target.created = now();
            target.code = newCode(lock);
            lock.keys.add(target);
        }
        JSONObject fields = new JSONObject(json.toString());
        fields.remove("own_key");
        fields.remove("key");
        fields.remove("inUse");
        target.fields = fields;
        return ok(keysJson(lock, own, true).toString());
    }

    /** {"own_key": {...}, "other_keys": [...]}; other keys are listed to admins only. */
    private JSONObject keysJson(Lock lock, Key own, boolean admin) throws JSONException {
        JSONArray others = new JSONArray();
        for (Key k : lock.keys) {
            if (admin && k != own) {
                others.put(keyJson(k));
            }
        }
        return new JSONObject().put("own_key", keyJson(own)).put("other_keys", others);
    }

    /** Stored fields plus "key" and "inUse"; "start" defaults to creation, "stop" to 0 (always). */
    private static JSONObject keyJson(Key key) {
        try {
            JSONObject json = new JSONObject(key.fields.toString());
            json.put("key", key.code);
            json.put("inUse", key.holder != null);
            if (!json.has("start")) {
                json.put("start", key.created);
            }
            if (!json.has("stop")) {
                json.put("stop", 0);
            }
            if (!json.has("allowEdit")) {
                json.put("allowEdit", false);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Newest first, ten a page from offset. Rows: {"datetime" (UTC "yyyy-MM-dd HH:mm:ss"),
     * "action", "username" (null for the asker's own key, else the key's "user" or its code),
     * "permissiond": "1"}. A non-admin key gets one row {"permissiond": "0"}.
     */
    private JSONArray logPage(Lock lock, Key own, boolean admin, int offset) throws JSONException {
        JSONArray rows = new JSONArray();
        if (!admin) {
            return rows.put(new JSONObject().put("permissiond", "0"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = lock.events.size() - 1 - offset; i >= 0 && rows.length() < PAGE; i--) {
            Object[] event = lock.events.get(i);
            Key key = (Key) event[1];
            String user = key.fields.optString("user");
            JSONObject row = new JSONObject();
            row.put("datetime", format.format(new Date((Long) event[0] * 1000L)));
            row.put("action", event[2]);
            row.put("username", key == own ? JSONObject.NULL : user.isEmpty() ? key.code : user);
            row.put("permissiond", "1");
            rows.put(row);
        }
        return rows;
    }

    private static Key heldKey(Lock lock, String client) {
        for (Key k : lock.keys) {
            if (client.equals(k.holder)) {
                return k;
            }
        }
        return null;
    }

    /** The lock whose device id starts the payload (the longest such id). */
    private Lock lockByPrefix(String payload) {
        Lock found = null;
        for (Lock lock : locks.values()) {
            if (payload.startsWith(lock.id) && (found == null || lock.id.length() > found.id.length())) {
                found = lock;
            }
        }
        return found;
    }

    /** Ten characters, a letter first, unused by any client or key. */
    private String newId() {
        while (true) {
            StringBuilder id = new StringBuilder().append(ID_CHARS.charAt(10 + random.nextInt(26)));
            for (int i = 1; i < 10; i++) {
                id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            String s = id.toString();
            boolean used = secrets.containsKey(s);
            for (Lock lock : locks.values()) {
                for (Key k : lock.keys) {
                    used |= s.equals(k.clientId);
                }
            }
            if (!used) {
                return s;
            }
        }
    }

    private String newCode(Lock lock) {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            boolean used = false;
            for (Key k : lock.keys) {
                used |= k.code.equals(code.toString());
            }
            if (!used) {
                return code.toString();
            }
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String[] ok(String body) {
        return new String[]{"200", body};
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
