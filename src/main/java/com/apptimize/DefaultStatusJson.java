/*
 * A JSONObject that starts with two entries whose keys come from a decoded string table, set to 0
 * and 1. If put fails, a remote warning is logged and the object keeps whatever was added before
 * the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultStatusJson extends JSONObject
{
    // Strings are stored XOR-encoded and decoded once when the class loads
    private static final String[] strings = new String[3];

    static {
        String[] encoded = { "", "", "" };

        // Every entry is decoded once, at class load, and keeps its index, so the constructor's
        // strings[1] and strings[2] refer to the same slots.
        for (int index = 0; index < encoded.length; index++)
            strings[index] = decode(encoded[index]);
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        // Position mod 5 selects the XOR key (46, 120, 70, 103, 108); position 5, for example,
        // wraps back to key 46.
        for (int position = 0; position < chars.length; position++) {
            int key;

            switch (position % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 108;
                    break;
            }

            chars[position] = (char) (chars[position] ^ key);
        }

        return new String(chars).intern();
    }

    DefaultStatusJson()
    {
        try {
            // If the first put throws, the second put is skipped, so the object can be left
            // holding one entry or none.
            put(strings[1], 0);
            put(strings[2], 1);
        } catch (JSONException e) {
            ApptimizeLog.logWarningRemote(StatusLog.TAG, strings[0], e);
        }
    }
}
