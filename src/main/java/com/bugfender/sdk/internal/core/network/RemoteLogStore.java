/*
 * Each method turns a model into JSON through JsonSerializers and sends it through post(), which
 * wraps httpClient. Any HttpException is passed through errorMapper, logged as a warning and
 * rethrown, so callers get it already logged. createSession also reads the server's id for the
 * session back from the answer.
 */
package com.bugfender.sdk.internal.core.network;

import android.util.Log;

import com.bugfender.sdk.internal.core.common.exceptions.SdkException;
import com.bugfender.sdk.internal.core.model.LogEntry;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.TypedMessage;
import com.bugfender.sdk.internal.core.network.http.HttpClient;
import com.bugfender.sdk.internal.core.network.http.errors.ErrorMapper;
import com.bugfender.sdk.internal.core.network.http.errors.HttpException;
import com.bugfender.sdk.internal.core.network.serialization.json.JsonSerializers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The log server: creates sessions and takes logs and typed messages (key-values go through
 * httpClient directly). Every failure comes out as an SdkException, the recoverable kind where a
 * later try may pass.
 */
public final class RemoteLogStore {
    /**
     * Public so KeyValueSender can post key-value bodies to the same base address.
     */
    public final HttpClient httpClient;
    /**
     * Shared with KeyValueSender so both sorts of upload classify failures the same way.
     */
    public final ErrorMapper errorMapper = new ErrorMapper();

    /**
     * @param baseUrl the log server's address, ending in "/"
     */
    public RemoteLogStore(String baseUrl) {
        httpClient = new HttpClient(baseUrl);
    }

    /**
     * Creates the session on the server and returns the server's id for it.
     */
    public long createSession(Session session) throws SdkException {
        try {
            // A 2xx answer that is not a JSON object with a numeric "id" ends as a plain,
            // non-recoverable SdkException.
            return new JSONObject(post("session", JsonSerializers.SessionSerializer.INSTANCE.toJson(session))).getLong("id");
        } catch (JSONException ex) {
            throw new SdkException("Bad session exchange with the log server", ex);
        }
    }

    /**
     * Each element is cast to LogEntry. The body looks like {"sessionId":42,"logs":[...]}; an
     * empty list still posts an empty "logs" array, and the answer is ignored.
     */
    public void sendLogs(long sessionId, List items) throws SdkException {
        try {
            JSONArray logs = new JSONArray();
            for (Object item : items) {
                logs.put(JsonSerializers.LogEntrySerializer.INSTANCE.toJson((LogEntry) item));
            }
            post("log/batch", new JSONObject().put("sessionId", sessionId).put("logs", logs));
        } catch (JSONException ex) {
            throw new SdkException("Logs could not be written as JSON", ex);
        }
    }

    public void sendTypedMessage(TypedMessage message) throws SdkException {
        try {
            post("message", JsonSerializers.TypedMessageSerializer.INSTANCE.toJson(message));
        } catch (JSONException ex) {
            throw new SdkException("Message could not be written as JSON", ex);
        }
    }

    /**
     * Only writes a warning; static so KeyValueSender can report its failures the same way.
     */
    public static void onError(SdkException ex) {
        Log.w("Bugfender SDK", "Log server request failed: " + ex.getMessage());
    }

    private String post(String path, JSONObject body) throws SdkException {
        try {
            return httpClient.post(path, body.toString());
        } catch (HttpException httpException) {
            // The mapped exception is logged here once before it reaches the caller.
            SdkException mapped = errorMapper.map(httpException);
            onError(mapped);
            throw mapped;
        }
    }
}
