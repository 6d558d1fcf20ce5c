/*
 * Sends HTTP requests to the service and hands each outcome to a callback. The four public request
 * methods wrap a path, with an optional body or etag, in a parser object and pass it with a
 * callback to executeRequest. That method checks offline state, opens the connection, sets
 * headers, writes a compressed body when there is one, and then dispatches on the status code to
 * onNotModified, onSuccess or onFailure. Every request method is synchronized on the client, so
 * one instance runs one request at a time. Header names, values and log texts come from the
 * strings table that the static initializer fills.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    private final DeviceSnapshot deviceInfo;
    /**
     * Used in this class only for the isOffline check that starts each request.
     */
    private final SettingsStorage connectivity;
    private final ClientEnvironment environment;

    final NetworkFactory settings;

    final String apiKey;

    final Random random;

    /**
     * Shared by every ApiClient and writable from anywhere. executeRequest reads it after a 304 or
     * 200 response to decide whether to return or carry on.
     */
    public static int requestCount = 0;

    public ApiClient(
            NetworkFactory settings,
            Random random,
            DeviceSnapshot deviceInfo,
            String apiKey,
            ClientEnvironment environment,
            SettingsStorage connectivity) {
        this.settings = settings;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.apiKey = apiKey;
        this.environment = environment;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream into a String using the charset named by strings[0], then parses it.
     * Malformed JSON is logged at debug level and yields null. Read failures, including an unknown
     * charset, escape unchecked through sneakyThrow.
     */
    private JSONObject parseJson(InputStream inputStream) {
        try {
            return new JSONObject(new String(Codec.readAll(inputStream), strings[0]));
        } catch (JSONException e) {
            ApptimizeLog.logDebug(TAG, strings[1], e);
            return null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The user agent joins two table strings, the device name and ErrorFormatter.describe(). Four
     * headers are set on every request, and a fifth only when the parser carries an etag.
     */
    private void applyHeaders(HttpURLConnection connection, String etag) {
        String userAgent =
            strings[10]
            + deviceInfo.name
            + strings[9]
            + ErrorFormatter.describe();

        connection.setRequestProperty(strings[2], userAgent);
        connection.setRequestProperty(strings[3], apiKey);
        connection.setRequestProperty(strings[4], strings[7]);
        connection.setRequestProperty(strings[6], strings[8]);

        if (etag != null) {
            connection.setRequestProperty(strings[5], etag);
        }
    }

    /**
     * A URL whose connection is not an HttpURLConnection fails the cast with ClassCastException.
     * An IOException is rethrown without being declared.
     */
    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private synchronized <T> void executeRequest(ResponseParser<T> responseParser, ResponseCallback<T> responseCallback) {
        // When offline, no connection is opened and nothing is logged; only onOffline is called.
        if (connectivity.isOffline()) {
            responseCallback.onOffline();
            return;
        }
        ApptimizeLog.logVerboseRemote(TAG, strings[11] + responseParser.name + strings[20] + responseParser.url);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(responseParser.url));

            applyHeaders(connection, responseParser.etag);

            // A default method is set first, and it is replaced below only when the parser has a
            // body.
            connection.setRequestMethod(strings[17]);

            if (responseParser.body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(strings[18]);
                connection.setRequestProperty(strings[21], strings[15]);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                // The body is compressed before it is written. A zero-length result is still sent,
                // but it is also reported to the tracker.
                byte[] bodyData = Codec.compress(responseParser.body);
                if (bodyData.length == 0) {
                    // report when body is empty
                    environment.getTracker().track(DiagnosticCode.EMPTY_BODY);
                }

                outputStream.write(bodyData);
                outputStream.flush();
                outputStream.close();
            }

            int responseCode = connection.getResponseCode();

            // while requestCount is non-zero, handled responses fall through to the failure path
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                ApptimizeLog.logDebugRemote(TAG, strings[23] + responseParser.name);
                responseCallback.onNotModified();
                if (requestCount == 0) {
                    return;
                }
            }
            // With requestCount at 0, a 304 has already returned above. Any status other than 304
            // or 200 goes on to the warning and onFailure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                T response = responseParser.parse(inputStream);

                responseCallback.onSuccess(response, connection);
                if (requestCount == 0) {
                    return;
                }
            }
            ApptimizeLog.logWarningRemote(TAG, strings[19] + responseParser.name + strings[13] + responseCode);
            responseCallback.onFailure();
        } catch (MalformedURLException e) {
            ApptimizeLog.logError(TAG, strings[12] + responseParser.name + strings[16], e);
            responseCallback.onFailure();
        } catch (IOException e) {
            ApptimizeLog.logError(TAG, strings[22] + responseParser.name + strings[14], e);
            responseCallback.onFailure();
        } finally {
            // This runs on every exit, including the early returns. A callback that is given the
            // connection in onSuccess must finish with it before returning.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns whatever the ResponseHolder put into the reference during the call, or null if it
     * set nothing, for example when offline.
     */
    public synchronized HttpURLConnection sendRequest(String path, String body) {
        AtomicReference<HttpURLConnection> ret = new AtomicReference<>();
        executeRequest(new ConfigRequest(this, path, body), new ResponseHolder(this, ret));
        return ret.get();
    }

    public synchronized void fetchIds(String path, ResponseCallback<Set<String>> responseCallback) {
        executeRequest(new StringSetParser(this, path), responseCallback);
    }

    public synchronized void fetchJson(String path, String etag, ResponseCallback<JSONObject> responseCallback) {
        executeRequest(new JsonObjectParser(this, path, etag), responseCallback);
    }

    public synchronized void postJson(String path, String body, ResponseCallback<JSONObject> responseCallback) {
        executeRequest(new PostRequest(this, path, body), responseCallback);
    }

    /**
     * Gives classes in the package a way to call the private parseJson.
     */
    static JSONObject access$500(ApiClient client, InputStream stream) {
        return client.parseJson(stream);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at call sites, so callers can write throw
        // sneakyThrow(e). The method never returns normally.
        throw (E) thrown;
    }

    /**
     * Each of its 24 entries is read somewhere in this class, by index.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        strings = decoded;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5. For example, index 6 gives 6
     * % 5 = 1 and uses 91. Applying it twice restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int xorValue;
            switch (index % 5) {
                case 0:
                    xorValue = 57;
                    break;
                case 1:
                    xorValue = 91;
                    break;
                case 2:
                    xorValue = 23;
                    break;
                case 3:
                    xorValue = 112;
                    break;
                default:
                    xorValue = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ xorValue);
            index++;
        }
        return new String(chars).intern();
    }
}
