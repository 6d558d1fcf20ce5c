/*
 * Response parser that builds a request URL from a prefix, the client's API key and a random
 * number, and turns the response body into a JSONObject through the client's settings. Parse
 * errors surface as exceptions rather than as a null result.
 */
package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonObjectParser extends ResponseParser<JSONObject> {
    final ApiClient apiClient;
    private static final String[] STRINGS;

    public JsonObjectParser(ApiClient apiClient, String urlPrefix, String etag) {
        super(apiClient, null);
        this.apiClient = apiClient;
        int n = ApiClient.requestCount;
        // Casting to long before Math.abs keeps the number non-negative even for
        // Integer.MIN_VALUE, giving 2147483648 instead of a negative value.
        this.url = urlPrefix + apiClient.apiKey + STRINGS[0] + Math.abs((long) apiClient.random.nextInt());
        this.etag = etag;
        this.name = STRINGS[1];
        // The shared request counter advances only when remote logging is on.
        if (!ApptimizeLog.remoteEnabled) return;
        ApiClient.requestCount = n + 1;
    }

    @Override
    public JSONObject parse(InputStream stream) {
        try {
            try {
                return this.apiClient.settings.readJson(stream);
            }
            catch (org.json.JSONException error) {
                // Above Froyo the JSON error is wrapped by ErrorWrapper; on older releases a bare
                // IOException is thrown without the cause.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    throw ErrorWrapper.wrap(error);
                }
                throw new IOException();
            }
        } catch (Throwable error) {
            // Rethrows whatever was thrown unchanged, letting the checked IOException leave a
            // method that declares none.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so nothing is converted; the return type only lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

    static {
        String[] encoded = {"", ""};
        String[] strings = new String[encoded.length];
        // XOR-decodes each string with a repeating five-value key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int xorKey = 0;
            while (xorKey < chars.length) {
                int xorConstant;
                switch (xorKey % 5) {
                    case 0:
                        xorConstant = 56;
                        break;
                    case 1:
                        xorConstant = 97;
                        break;
                    case 2:
                        xorConstant = 103;
                        break;
                    case 3:
                        xorConstant = 63;
                        break;
                    default:
                        xorConstant = 91;
                }
                chars[xorKey] = (char)(chars[xorKey] ^ xorConstant);
                xorKey++;
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

}
