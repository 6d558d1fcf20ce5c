/*
 * Builds a BaseMessage whose text is a fixed, masked prefix followed by the drawable's string
 * form.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class DrawableMessage extends BaseMessage {
    public DrawableMessage(Drawable drawable) {
        // The prefix is a static field, so it is decoded before any constructor runs; a null
        // drawable appends "null" by string concatenation.
        super(prefix + drawable);
    }

    /**
     * Decoded at class initialisation with this class's own key sequence, which differs from the
     * other classes' keys.
     */
    private static final String prefix = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
