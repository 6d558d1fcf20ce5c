/*
 * Flusher whose flush writes one informational log entry built from two strings decoded once at
 * class load; it reads and changes no other state.
 */
package com.apptimize;

public class LogFlusher implements Flusher {
    public static int count = 0;
    /**
     * The static block fills this before any instance exists, so flush can index it directly.
     */
    private static final String[] strings;

    static {
        // Each string constant is XOR-masked with a repeating five-value key
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            // Interning lets equal decoded values share a single instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    @Override
    public void flush() {
        // The two decoded strings are passed in the reverse of their order in the array.
        ApptimizeLog.logInfo(strings[1], strings[0]);
    }
}
