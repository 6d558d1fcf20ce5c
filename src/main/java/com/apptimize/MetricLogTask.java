/*
 * Records one named double value with the core object when run, under the global Apptimize lock.
 * run() makes three checks in order: a verbose log through the state store, a missing core, and a
 * null metric name. Each failing check ends the call, the last two after a remote warning. Only a
 * run that passes all three reaches recordValue.
 */
package com.apptimize;

final class MetricLogTask implements Runnable {
    final String metricName;
    final double value;

    MetricLogTask(final String metricName, final double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // The flag is true only when stateStore exists and its log call returns true; a null
            // stateStore lets the task go on.
            final boolean inInternalCode = Apptimize.stateStore != null
                    && Apptimize.stateStore.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, MetricLogTask.strings[1]);

            if (inInternalCode) {
                return;
            }
            if (Apptimize.core == null) {
                ApptimizeLog.logWarningRemote(Apptimize.TAG, MetricLogTask.strings[2]);
                return;
            }
            if (metricName == null) {
                ApptimizeLog.logWarningRemote(Apptimize.TAG, MetricLogTask.strings[0]);
                return;
            }
            Apptimize.core.recordValue(metricName, value);
        }
    }
    /**
     * Filled once at class load: each char is XORed with a key picked by its position modulo 5,
     * then the result is interned.
     */
    private static final String[] strings;
    static {
        final String[] array = new String[] { "", "", "" };
        // Each string is XOR-encoded with a repeating five-value key
        for (int n = 0; n < array.length; n++) {
            final char[] chars = array[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                final int key;
                switch (k % 5) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 103;
                        break;
                    case 3:
                        key = 53;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
    }
}
