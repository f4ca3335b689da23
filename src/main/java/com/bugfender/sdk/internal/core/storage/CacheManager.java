/*
 * The constructor picks the next free session id, writes that session's session.json and opens its
 * log and message stores, which it keeps for the life of the instance. The other methods read or
 * rewrite session.json of any session folder, open stores on another session's folder, or delete a
 * folder with everything in it. Each session.json is written whole on every save.
 */
package com.bugfender.sdk.internal.core.storage;

import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.serialization.json.JsonSerializers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SDK's cache folder: one sub folder per session, named by its id, holding the session's
 * start and server id (session.json) and its stores (logs, messages, keyvalues). Each
 * CacheManager starts a new current session; the other folders are sessions of earlier runs.
 */
public final class CacheManager {
    /**
     * Holds {"startDate":ms,"serverId":n}; the session id is the folder name, not a field.
     */
    private static final String SESSION_FILE = "session.json";
    private final File folder;
    /**
     * serverId stays 0 until updateCurrentSessionId runs.
     */
    private final Session currentSession;
    private final MessageStore<LogEntry> logStore;
    private final MessageStore<TypedMessage> typedMessageStore;

    public CacheManager(File folder) {
        this.folder = folder;
        long id = 1;
        // Folders "3" and "7" give id 8; an empty or missing cache folder gives 1.
        for (long oldId : sessionIds()) {
            id = Math.max(id, oldId + 1);
        }
        currentSession = new Session(id, new Date(), 0);
        // Writing now creates the folder, so the next run lists this session even if nothing was
        // logged.
        save(currentSession);
        // Kept as single instances so every add goes through one MessageStore and its current-file
        // state.
        logStore = getSessionLogStore(currentSession);
        typedMessageStore = getSessionTypedMessageStore(currentSession);
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public MessageStore<LogEntry> getLogStore() {
        return logStore;
    }

    public MessageStore<TypedMessage> getTypedMessageStore() {
        return typedMessageStore;
    }

    /**
     * Saves the current session with the given server id.
     */
    public void updateCurrentSessionId(long serverId) {
        // Changes the shared Session object, so anyone holding getCurrentSession sees the new id.
        currentSession.serverId = serverId;
        save(currentSession);
    }

    public void updateSessionId(long id, long serverId) {
        // load never fails: for an unreadable or missing file it gives start 0, which save then
        // writes back alongside the new server id; for an id with no folder, save creates one.
        Session session = load(id);
        session.serverId = serverId;
        save(session);
    }

    /**
     * Sessions of earlier runs; one whose start cannot be read gets the start of the epoch.
     */
    public List<Session> getOldSessions() {
        List<Session> sessions = new ArrayList<>();
        for (long id : sessionIds()) {
            // Leaves out only the folder with the current session's id.
            if (id != currentSession.id) {
                sessions.add(load(id));
            }
        }
        return sessions;
    }

    public void deleteSession(long id) {
        delete(sessionFolder(id));
    }

    public MessageStore<LogEntry> getSessionLogStore(Session session) {
        // Each call makes a new MessageStore on the folder; it shares no current-file or lastRead
        // state with the instance from getLogStore.
        return new MessageStore<>(new File(sessionFolder(session.id), "logs"), JsonSerializers.LogEntrySerializer.INSTANCE);
    }

    public MessageStore<TypedMessage> getSessionTypedMessageStore(Session session) {
        return new MessageStore<>(new File(sessionFolder(session.id), "messages"), JsonSerializers.TypedMessageSerializer.INSTANCE);
    }

    public MessageStore<String> getSessionKeyValueStore(Session session) {
        return new MessageStore<>(new File(sessionFolder(session.id), "keyvalues"), JsonSerializers.TextSerializer.INSTANCE);
    }

    private File sessionFolder(long id) {
        return new File(folder, String.valueOf(id));
    }

    private List<Long> sessionIds() {
        List<Long> ids = new ArrayList<>();
        // listFiles gives null when the folder does not exist, which yields no ids.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each entry name in the cache folder is parsed as a long.
                ids.add(Long.parseLong(file.getName()));
            }
        }
        return ids;
    }

    private Session load(long id) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(sessionFolder(id), SESSION_FILE).toPath()), StandardCharsets.UTF_8));
            return new Session(id, new Date(json.getLong("startDate")), json.getLong("serverId"));
        } catch (IOException | JSONException ex) {
            // Start of the epoch and server id 0, the values of a session the server has not
            // created.
            return new Session(id, new Date(0), 0);
        }
    }

    private void save(Session session) {
        File sessionFolder = sessionFolder(session.id);
        // A failed mkdirs is not checked; the FileOutputStream below then fails and is caught.
        sessionFolder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(sessionFolder, SESSION_FILE))) {
            JSONObject json = new JSONObject().put("startDate", session.startDate.getTime()).put("serverId", session.serverId);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            // The session stays in memory; a later run finds it without a start and drops it.
        }
    }

    private static void delete(File file) {
        // Children go first, because File.delete removes a folder only when it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
