/*
 * Logs a fixed debug message under ExperimentConfigManager's tag and then runs the supplied
 * completion callback, in that order.
 */
package com.apptimize;

class CompletionLoggingTask implements Runnable
{
    final ExperimentConfigManager experimentConfigManager;
    final Runnable completionCallback;
    private static final String logMessage = decode("");

    CompletionLoggingTask(ExperimentConfigManager experimentConfigManager,
                          Runnable completionCallback) {
        this.experimentConfigManager = experimentConfigManager;
        this.completionCallback = completionCallback;
    }

    // The message is stored XOR-encoded and decoded once when the class loads
    private static String decode(String encoded)
    {
        // Each char is XORed with a key chosen by its position mod 5 (22, 25, 56, 95, 25);
        // position 7 gives 7 % 5 = 2 and uses key 56, so the string is decoded in place one char
        // at a time.
        char[] chars = encoded.toCharArray();

        for (int position = 0; position < chars.length; position++) {
            int key;

            switch (position % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 25;
                    break;
            }

            chars[position] = (char) (chars[position] ^ key);
        }

        // Interning makes the decoded message share one canonical String instance with any equal
        // interned string.
        return new String(chars).intern();
    }

        @Override
        public void run()
        {
            ApptimizeLog.logDebug(ExperimentConfigManager.LOGTAG, logMessage);
            // The callback runs only after the log call returns, so if logging throws, the
            // callback is skipped.
            completionCallback.run();
        }
}
