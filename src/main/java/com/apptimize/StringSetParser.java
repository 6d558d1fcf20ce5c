/*
 * Response parser that reads a whole response body, decodes it with the charset named in STRINGS,
 * and collects the strings of a top-level JSON array into a set. Malformed JSON is logged and
 * returns null, while reading and decoding failures are rethrown unchanged.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetParser extends ResponseParser<Set<String>> {
    final ApiClient apiClient;
    private static final String[] STRINGS;

    public StringSetParser(ApiClient apiClient, String url) {
        super(apiClient, null);
        this.apiClient = apiClient;
        this.url = url;
        name = STRINGS[2];
    }

    @Override
    public Set<String> parse(InputStream stream) {
        try {
            int n = ApiClient.requestCount;
            try {
                // Codec.readAll collects the full stream into bytes before decoding, so the body
                // must fit in memory.
                JSONArray array = new JSONArray(new String(Codec.readAll(stream), STRINGS[1]));
                // A HashSet drops repeats, so ["a","a","b"] gives two entries and order is lost.
                HashSet<String> strings = new HashSet<>();
                if (array != null) {
                    int i = 0;
                    do {
                        // Elements are added by index until i reaches the array length, so an
                        // empty array returns an empty set.
                        if (i == array.length()) {
                            return strings;
                        }
                        strings.add(array.getString(i));
                        i++;
                    } while (n == 0);
                }
                return strings;
            } catch (JSONException error) {
                ApptimizeLog.logWarning(ApiClient.TAG, STRINGS[0]);
                // Callers get null, not an empty set, when the body is not a JSON array.
                return null;
            }
        } catch (Throwable error) {
            // Checked exceptions from reading or decoding the body escape undeclared and
            // unchanged.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns; the RuntimeException return type only lets the caller use it in a throw
        // statement.
        throw (T) thrown;
    }

    static {
        String[] encoded = {"", "", ""};
        String[] strings = new String[encoded.length];
        // XOR-decodes each string with a repeating five-value key
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int xorKey = 0;
            while (xorKey < chars.length) {
                int xorConstant;
                switch (xorKey % 5) {
                    case 0:
                        xorConstant = 4;
                        break;
                    case 1:
                        xorConstant = 119;
                        break;
                    case 2:
                        xorConstant = 104;
                        break;
                    case 3:
                        xorConstant = '(';
                        break;
                    default:
                        xorConstant = 20;
                }
                chars[xorKey] = (char)(chars[xorKey] ^ xorConstant);
                xorKey++;
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

}
