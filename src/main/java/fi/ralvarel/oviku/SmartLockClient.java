/*
 * Queues HTTP calls to a lock service and reports their outcome through per-request callbacks and
 * Observable notifications. enqueueRequest checks connectivity and duplicates, and prepareRequest
 * builds the call from the stored client id and secret. A RequestTask then runs the call on the
 * thread pool and handles the result on the UI thread. The requests list holds every request in
 * flight: observers get 1 when it goes from empty to busy, 0 when it empties after an answer, and
 * -1 when there is no network or the last request gives up. A successful GENERATE_ID answer stores
 * the client id and chains a REGISTER call, which sets the secret used by later calls.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Observable;

final class SmartLockClient extends Observable {
    /**
     * A request stays here from enqueue until it is answered, cancelled or out of retries. A retry
     * keeps the same Request in the list.
     */
    public final ArrayList<Request> requests = new ArrayList<>();
    /**
     * Each path is appended to this with no separator, so a non-empty value needs its own trailing
     * slash.
     */
    String baseUrl = "";
    private HttpRequestFactory requestFactory;
    private ConnectivityManager connectivityManager;
    private final SharedPreferences prefs;

    /**
     * Runs one Request's HTTP call off the UI thread, then in onPostExecute updates the request,
     * the stored credentials and the observers. resultCode stays -1 unless a status is known.
     */
    private final class RequestTask extends AsyncTask {
        private Request request = null;
        private int resultCode = -1;

        private RequestTask(Request request) {
            this.request = request;
        }

        RequestTask(Request request, byte b) {
            this(request);
        }

        /**
         * Returns the body as text with every line ended by a newline. It returns null when no
         * call was built or the transport failed, so onPostExecute can tell a retryable failure
         * from an answer.
         */
        private String fetchResponse() {
            String result = null;
            HttpRequest call = this.request.apiCall;
            if (call == null) {
                return null;
            }
            HttpResponse response;
            try {
                response = call.execute();
            } catch (HttpResponseException e) {
                this.resultCode = e.getStatusCode();
                return e.getMessage();
            } catch (EOFException e) {
                response = null;
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
            if (response != null) {
                try {
                    InputStream stream = response.getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            stringBuilder.append(readLine);
                            stringBuilder.append('\n');
                        }
                    } catch (IOException e) {
                        // A body cut short is no answer.
                        e.printStackTrace();
                        return null;
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    result = stringBuilder.toString();
                    // Set only after the whole body was read, so a failed read leaves -1.
                    this.resultCode = response.getStatusCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchResponse();
        }

        @Override
        protected final void onCancelled() {
            // A cancelled task drops its request without notifying observers.
            SmartLockClient.this.requests.remove(this.request);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String response = (String) result;
            SmartLockClient.this.setChanged();
            // A non-null response means the server answered. Null means a transport failure, which
            // the retry code below handles.
            if (response != null) {
                String trimmed;
                SmartLockClient.this.requests.remove(this.request);
                if (this.resultCode == 200) {
                    // Trimming removes the newline that fetchResponse adds after the last line.
                    trimmed = response != null ? response.trim() : "";
                    Message message = new Message();
                    message.obj = this.request;
                    Handler.Callback callback = this.request.callback;
                    switch (this.request.type) {
                        case RequestType.GENERATE_ID /*1*/:
                            // An id of one character or fewer counts as invalid. A valid id is
                            // stored and followed by a REGISTER request, which sends a fresh
                            // secret for that id.
                            if (trimmed.length() > 1) {
                                SharedPreferences.Editor edit = SmartLockClient.this.prefs.edit();
                                edit.putString("client_id", trimmed);
                                edit.apply();
                                SmartLockClient.this.enqueueRequest(RequestType.REGISTER, "", null);
                                break;
                            }
                            this.request.state = RequestStatus.INVALID_CLIENT;
                            break;
                        case RequestType.REGISTER /*2*/:
                            this.request.state = RequestStatus.SUCCESS;
                            break;
                        default:
                            // For every other type, the trimmed body replaces the payload, so
                            // callbacks read the answer from request.payload; state is left as it
                            // was.
                            this.request.payload = trimmed;
                            break;
                    }
                    // The callback receives a Message whose obj is the request itself.
                    if (callback != null) {
                        callback.handleMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.obj = this.request;
                    Handler.Callback callback = this.request.callback;
                    switch (this.request.type) {
                        case RequestType.GENERATE_ID /*1*/:
                            if (callback != null) {
                                callback.handleMessage(message);
                                break;
                            }
                            break;
                        case RequestType.REGISTER /*2*/:
                            // A failed REGISTER drops the secret that prepareRequest stored before
                            // sending and marks the client invalid.
                            SharedPreferences.Editor edit = SmartLockClient.this.prefs.edit();
                            edit.remove("secret");
                            edit.apply();
                            this.request.state = RequestStatus.INVALID_CLIENT;
                            if (callback != null) {
                                callback.handleMessage(message);
                                break;
                            }
                            break;
                        default:
                            if (callback != null) {
                                // Other types are marked ERROR only when a callback exists to
                                // receive the message.
                                this.request.state = RequestStatus.ERROR;
                                callback.handleMessage(message);
                                break;
                            }
                            break;
                    }
                }
                // Observers hear 0 only when this answer emptied the list; any other pending
                // request keeps the client busy.
                if (SmartLockClient.this.requests.size() == 0) {
                    SmartLockClient.this.setChanged();
                    SmartLockClient.this.notifyObservers(Integer.valueOf(0));
                    return;
                }
                return;
            }
            Request retryRequest;
            // retriesLeft starts at 5 and drops by one per retry, so a request gets up to six
            // attempts. After that it is removed and, if nothing else is pending, observers get
            // -1.
            if (this.request.retriesLeft <= 0) {
                SmartLockClient.this.requests.remove(this.request);
                if (SmartLockClient.this.requests.size() == 0) {
                    SmartLockClient.this.setChanged();
                    SmartLockClient.this.notifyObservers(Integer.valueOf(-1));
                    return;
                }
                return;
            }
            retryRequest = this.request;
            retryRequest.retriesLeft--;
            // The same Request, still in the list, runs in a new task, because an AsyncTask can
            // execute only once.
            new RequestTask(this.request, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * One queued call. payload is the request body going out and, for most types, the answer
     * coming back. state takes a RequestStatus value, and apiCall is built by prepareRequest.
     */
    public final class Request {
        HttpRequest apiCall;
        Handler.Callback callback = null;
        String payload;
        int retriesLeft = 5;
        int state;
        final int type;

        private Request(int type) {
            this.type = type;
        }

        Request(int type, byte b) {
            this(type);
        }
    }

    /**
     * Codes matched in prepareRequest and onPostExecute. A code with no case there, such as SPARE,
     * builds no call and is never queued.
     */
    static final class RequestType {
        public static final int ACCESS = 4;
        public static final int APPLY_KEY = 5;
        public static final int CMD = 3;
        public static final int CONF_INFO = 8;
        public static final int CONF_INFO_SECONDARY = 15;
        public static final int DELETE_KEY = 7;
        public static final int EDIT_KEY = 9;
        public static final int GENERATE_ID = 1;
        public static final int GET_LOGINFO = 12;
        public static final int KEYS = 6;
        public static final int LOGINFO = 11;
        public static final int REGISTER = 2;
        public static final int SET_LOCK_NAME = 14;
        public static final int SPARE = 16;
        public static final int TIME = 10;
        public static final int VERSION = 13;
    }

    /**
     * Values of Request.state. A request whose state was never set holds 0.
     */
    public static final class RequestStatus {
        public static final int ERROR = 3;
        public static final int INVALID_CLIENT = 2;
        public static final int SUCCESS = 1;
    }

    SmartLockClient(Context context) {
        HttpTransport transport = new NetHttpTransport();
        this.requestFactory = transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public final void initialize(HttpRequest httpRequest) {
                // Both timeouts are in milliseconds, so connecting and each read may take up to
                // ten seconds.
                httpRequest.setConnectTimeout(10000);
                httpRequest.setReadTimeout(10000);
            }
        });
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // client_id and secret are kept in these private preferences between runs.
        this.prefs = context.getSharedPreferences("BellaPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a 10-character secret from characters with codes 48 to 121, that is '0' through 'y'.
     * This range includes the punctuation between the digits and the letters.
     */
    private static String generateSecret() {
        StringBuilder stringBuilder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 10; i++) {
            stringBuilder.append((char) (random.nextInt(74) + 48));
        }
        return stringBuilder.toString();
    }

    final void enqueueRequest(int type, String payload, Handler.Callback callback) {
        // With no connected network, nothing is queued and observers get -1 at once; the callback
        // is not called.
        NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || activeNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
            setChanged();
            notifyObservers(Integer.valueOf(-1));
            return;
        }
        // If a request of the same type with an equal, non-null payload is already pending, this
        // call does nothing. payload must be non-null whenever such a request exists, since equals
        // is called on it.
        for (int index = 0; index < this.requests.size(); index++) {
            Request request = this.requests.get(index);
            if (request.payload != null && type == request.type && payload.equals(request.payload)) {
                return;
            }
        }
        Request newRequest = new Request(type, (byte) 0);
        newRequest.payload = payload;
        newRequest.callback = callback;
        // A request whose call cannot be built, for example REGISTER before a client id exists, is
        // dropped without any notice.
        if (prepareRequest(newRequest)) {
            // Notifying 1 before adding means observers see it only when the list goes from empty
            // to busy.
            if (this.requests.size() == 0) {
                setChanged();
                notifyObservers(Integer.valueOf(1));
            }
            this.requests.add(newRequest);
            new RequestTask(newRequest, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public final boolean isIdle() {
        return this.requests.size() == 0;
    }

    private boolean prepareRequest(Request request) {
        HttpRequest apiCall;
        // Missing preferences read as empty strings.
        String clientId = "";
        String secret = "";
        String newSecret = "";
        try {
            clientId = this.prefs.getString("client_id", clientId);
            secret = this.prefs.getString("secret", secret);
            GenericUrl url;
            ByteArrayContent body;
            switch (request.type) {
                case RequestType.GENERATE_ID /*1*/:
                    url = new GenericUrl(this.baseUrl + "generated-client-id");
                    apiCall = this.requestFactory.buildGetRequest(url);
                    break;
                case RequestType.REGISTER /*2*/:
                    // The new secret is saved before the server has accepted it, and onPostExecute
                    // removes it if registration fails.
                    newSecret = generateSecret();
                    // Without a stored client id, no REGISTER call is made and the request is
                    // rejected.
                    if (!clientId.equals("")) {
                        url = new GenericUrl(this.baseUrl + "client/" + clientId + "/register");
                        body = ByteArrayContent.fromString("text/plain", newSecret);
                        apiCall = this.requestFactory.buildPostRequest(url, body);
                        SharedPreferences.Editor edit = this.prefs.edit();
                        edit.putString("secret", newSecret);
                        edit.apply();
                        break;
                    }
                    apiCall = null;
                    break;
                case RequestType.CMD /*3*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/cmd");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.ACCESS /*4*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/access");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.APPLY_KEY /*5*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/apply_key");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.KEYS /*6*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/keys");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.DELETE_KEY /*7*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/delete_key");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.CONF_INFO /*8*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/conf_info");
                    apiCall = this.requestFactory.buildGetRequest(url);
                    break;
                case RequestType.EDIT_KEY /*9*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/edit_key");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.TIME /*10*/:
                    url = new GenericUrl(this.baseUrl + "time");
                    apiCall = this.requestFactory.buildGetRequest(url);
                    break;
                case RequestType.LOGINFO /*11*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/loginfo");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.GET_LOGINFO /*12*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/getloginfo");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.VERSION /*13*/:
                    url = new GenericUrl(this.baseUrl + "version");
                    apiCall = this.requestFactory.buildGetRequest(url);
                    break;
                case RequestType.SET_LOCK_NAME /*14*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/setlockname");
                    body = ByteArrayContent.fromString("text/plain", request.payload);
                    apiCall = this.requestFactory.buildPostRequest(url, body);
                    break;
                case RequestType.CONF_INFO_SECONDARY /*15*/:
                    url = new GenericUrl(this.baseUrl + "client/" + clientId + "/conf_info");
                    apiCall = this.requestFactory.buildGetRequest(url);
                    break;
                default:
                    apiCall = null;
                    break;
            }
            if (apiCall == null) {
                return false;
            }
            // Every type except GENERATE_ID and REGISTER sends the stored secret as the whole
            // Authorization header. This includes TIME and VERSION, whose URLs carry no client id.
            if (!(request.type == RequestType.GENERATE_ID || request.type == RequestType.REGISTER)) {
                apiCall.getHeaders().setAuthorization(secret);
            }
            request.apiCall = apiCall;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
