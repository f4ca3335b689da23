/*
 * Sends one POST per call over HttpURLConnection, writing the body as UTF-8 JSON and reading the
 * whole answer back as UTF-8 text. Failures come out as HttpException: the status code for a
 * non-2xx answer, 0 when no answer arrived.
 */
package com.bugfender.sdk.internal.core.network.http;

import com.bugfender.sdk.internal.core.network.http.errors.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the log server, whose base address ends in "/".
 */
public final class HttpClient {
    /**
     * Applies to connecting and to each read separately, so a slow answer can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private final String baseUrl;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Posts body to baseUrl + path and returns the answer's body; a status other than 2xx or no
     * answer throws.
     */
    public String post(String path, String body) throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and waits for the status line.
            int status = connection.getResponseCode();
            // Integer division by 100: 204 gives 2 and passes, while 301 gives 3 and throws with
            // status 301.
            if (status / 100 != 2) {
                // HttpException is not an IOException, so the catch below lets it through with its
                // status intact.
                throw new HttpException(status, "POST " + path + " answered " + status, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } catch (IOException ex) {
            // Status 0 marks a missing answer, which ErrorMapper treats as recoverable.
            throw new HttpException(0, "POST " + path + " failed: " + ex, ex);
        } finally {
            if (connection != null) {
                // Runs on success and on every exception once a connection exists.
                connection.disconnect();
            }
        }
    }
}
