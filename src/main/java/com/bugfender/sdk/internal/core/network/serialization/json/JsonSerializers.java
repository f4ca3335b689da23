/*
 * Holds one stateless serializer per model, each reached through its INSTANCE. Log entries, typed
 * messages and plain text implement MessageStore.Codec, so the same JSON object is both a line in
 * the cache files and, for logs and messages, part of what RemoteLogStore posts. Sessions are only
 * written out, and key-values go out as finished strings. org.json's put drops a key whose value
 * is null, so null fields are absent from the JSON, and the readers' optString(..., null) turns
 * that absence back into null.
 */
package com.bugfender.sdk.internal.core.network.serialization.json;

import com.bugfender.sdk.internal.core.model.KeyValue;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.MessageOrigin;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.storage.MessageStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The JSON of everything the SDK stores in its cache files and sends to the log server.
 */
public final class JsonSerializers {
    private JsonSerializers() {
    }

    public static final class KeyValueSerializer {
        public static final KeyValueSerializer INSTANCE = new KeyValueSerializer();

        /**
         * The body of one key-value upload.
         */
        public String serialize(String deviceId, String appId, KeyValue<?> keyValue) {
            try {
                // The value is put as the object it is, so an Integer, Float, Boolean or String
                // keeps its JSON type in the body.
                return new JSONObject().put("deviceId", deviceId).put("appId", appId)
                        .put("key", keyValue.key).put("value", keyValue.value).toString();
            } catch (JSONException ex) {
                // Only a NaN or infinite number gets here.
                throw new IllegalArgumentException(ex);
            }
        }
    }

    public static final class SessionSerializer {
        public static final SessionSerializer INSTANCE = new SessionSerializer();

        public JSONObject toJson(Session session) throws JSONException {
            // Sends the cache folder id as localId and the start as epoch milliseconds; serverId
            // is not part of the body.
            return new JSONObject().put("localId", session.id).put("startDate", session.startDate.getTime());
        }
    }

    public static final class LogEntrySerializer implements MessageStore.Codec<LogEntry> {
        public static final LogEntrySerializer INSTANCE = new LogEntrySerializer();

        @Override
        public JSONObject toJson(LogEntry entry) throws JSONException {
            // Both times are epoch milliseconds, and a null string field is left out of the
            // object.
            return new JSONObject().put("text", entry.text).put("fileName", entry.fileName)
                    .put("lineNumber", entry.lineNumber).put("className", entry.className)
                    .put("methodName", entry.methodName).put("threadName", entry.threadName)
                    .put("tag", entry.tag).put("level", entry.level)
                    .put("absoluteTime", entry.absoluteTime).put("date", entry.date.getTime());
        }

        @Override
        public LogEntry fromJson(JSONObject json) throws JSONException {
            LogEntry.Builder builder = new LogEntry.Builder();
            // Gives null back for a field that toJson left out because it was null.
            builder.text = json.optString("text", null);
            builder.fileName = json.optString("fileName", null);
            // lineNumber, level, absoluteTime and date are required: getInt or getLong throws
            // JSONException when one is missing, and MessageStore then skips that line.
            builder.lineNumber = json.getInt("lineNumber");
            builder.className = json.optString("className", null);
            builder.methodName = json.optString("methodName", null);
            builder.threadName = json.optString("threadName", null);
            builder.tag = json.optString("tag", null);
            builder.level = json.getInt("level");
            builder.absoluteTime = json.getLong("absoluteTime");
            builder.date = new Date(json.getLong("date"));
            return builder.build();
        }
    }

    public static final class TypedMessageSerializer implements MessageStore.Codec<TypedMessage> {
        public static final TypedMessageSerializer INSTANCE = new TypedMessageSerializer();

        @Override
        public JSONObject toJson(TypedMessage message) throws JSONException {
            return new JSONObject().put("text", message.text)
                    .put("origin", message.origin == null ? null : message.origin.appKey)
                    .put("date", message.date.getTime()).put("extras", message.extras)
                    .put("title", message.title).put("type", message.type).put("id", message.id)
                    .put("sessionId", message.sessionId);
        }

        @Override
        public TypedMessage fromJson(JSONObject json) throws JSONException {
            TypedMessage.Builder builder = TypedMessage.builder();
            builder.text = json.optString("text", null);
            // has() guards against getString throwing for a message that had no origin.
            builder.origin = json.has("origin") ? new MessageOrigin(json.getString("origin")) : null;
            builder.date = new Date(json.getLong("date"));
            builder.extras = json.optString("extras", null);
            builder.title = json.optString("title", null);
            builder.type = json.optString("type", null);
            builder.id = json.optString("id", null);
            TypedMessage message = builder.build();
            // sessionId is not a Builder field, so it is set after build; a line without it throws
            // and is skipped.
            message.setSessionId(json.getLong("sessionId"));
            return message;
        }
    }

    /**
     * Plain text items, such as the key-value bodies a session could not upload.
     */
    public static final class TextSerializer implements MessageStore.Codec<String> {
        public static final TextSerializer INSTANCE = new TextSerializer();

        @Override
        public JSONObject toJson(String text) throws JSONException {
            // Wrapped as {"text": ...} because each store line must be a JSON object.
            return new JSONObject().put("text", text);
        }

        @Override
        public String fromJson(JSONObject json) throws JSONException {
            // getString throws when "text" is absent, which MessageStore treats as an unreadable
            // line.
            return json.getString("text");
        }
    }
}
